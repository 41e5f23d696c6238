/*
 * Persists four Media entries with a Kind choice and a Price, then asks the pie builder for its
 * data table twice: first summing Price per choice, then counting entries per choice. slices turns
 * the table's JSON form into a label-to-number map, so the assertions ignore row order.
 */
package com.ixvara.mementofx.charts;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.charts.google.GoogleChartEngine;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The data table of a pie chart that groups entries by a choice field. */
class PieChartDataTest {

    /**
     * Each row's first cell is read as the slice label and its second as the number; rows with the
     * same label would overwrite each other in the map.
     */
    private static Map<String, Double> slices(ChartDataTable table) {
        Map<String, Double> result = new HashMap<>();
        JSONArray rows = new JSONObject(table.toString()).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray c = rows.getJSONObject(i).getJSONArray("c");
            result.put(c.getJSONObject(0).getString("v"), c.getJSONObject(1).getDouble("v"));
        }
        return result;
    }

    @Test
    void entriesAreGroupedByChoice() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Media");
        List<FieldTemplate> fields = LibraryFixture.save(library,
                LibraryFixture.choiceField(library, 1, "Kind", "ft_str_list", "Book", "Film"),
                LibraryFixture.field(library, 2, "Price", "ft_real"));
        List<Entry> entries = new ArrayList<>();
        // Each row is a choice index and a price: 0 is Book, 1 is Film, null leaves Kind unset.
        // Book sums to 10 + 2.5 = 12.5, Film to 5, and the entry with no choice gets no slice.
        Object[][] rows = {{0, 10.0}, {1, 5.0}, {0, 2.5}, {null, 7.0}};
        for (Object[] row : rows) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setIntContent((Integer) row[0]);
            e.getField(2).getContent().setRealContent((Double) row[1]);
            entries.add(e);
        }
        ModelUtils.batchPersist(library.getUuid(), entries);

        PieChartOptionsBuilder builder = (PieChartOptionsBuilder) ChartTypes.PIE.builder();
        PieChartOptionsBuilder.PieChartOptions options = builder.createChartOptionsInstance();
        options._catFieldId = fields.get(0).getUuid();
        options._valFieldId = fields.get(1).getUuid();
        ChartDataTable sums = (ChartDataTable) builder.loadDataForChart(GoogleChartEngine.INSTANCE, fields, options.toJson(), library.getUuid(), null);
        assertEquals(Map.of("Book", 12.5, "Film", 5.0), slices(sums));
        // One color is expected for each of the two slices.
        assertEquals(2, sums.getColors().size());

        // With the COUNT pseudo-field the test expects entry counts, Book 2 and Film 1, even
        // though the value function is set to "max".
        options._valFieldId = CustomChartFields.COUNT.name();
        options._valFieldFunction = "max";
        ChartDataTable counts = (ChartDataTable) builder.loadDataForChart(GoogleChartEngine.INSTANCE, fields, options.toJson(), library.getUuid(), null);
        assertEquals(Map.of("Book", 2.0, "Film", 1.0), slices(counts));
    }
}
