/*
 * Checks aggregation results over entries built with LibraryFixture and kept in memory, never
 * saved. The first test drives each aggregation function's accumulator by hand and also the calc
 * text. The second checks that a time field's maximum is shown as a time of day.
 */
package com.ixvara.mementofx.aggr;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.aggr.functions.DoubleAccumulator2;
import com.ixvara.mementofx.aggr.functions.DoubleAggrFunctionBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.TimeFieldController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Sum, average, minimum, maximum and count over entries, one of which has no value. */
class AggregationTest {

    @Test
    void emptyValuesAreLeftOut() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Expenses");
        FieldTemplate price = LibraryFixture.field(library, 1, "Price", "ft_real");
        // The functions are given in this JSON order, and the items returned by getAggrItems are
        // indexed in the same order below.
        price.setAggrJson("[{\"f\":\"sum\"},{\"f\":\"avg\"},{\"f\":\"min\"},{\"f\":\"max\"},{\"f\":\"count\"},{\"f\":\"median\"}]");
        LibraryFixture.save(library, price);
        List<Entry> entries = new ArrayList<>();
        // The null value leaves one entry without a value, which every function must skip.
        for (Double value : new Double[]{2.0, null, 4.0, 9.0}) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setRealContent(value);
            entries.add(e);
        }

        List<AggrBuilder.FieldAggrItem> items = new AggrBuilder(List.of(price)).getAggrItems();
        Map<String, Double> values = items.stream().collect(Collectors.toMap(i -> i.getAggrItem().getFunction(), i -> {
            DoubleAggrFunctionBase f = (DoubleAggrFunctionBase) i.getAggrItem().getAggrFunction();
            DoubleAccumulator2 acc = f.createAccumulateObject(price);
            entries.forEach(e -> f.accumulate(acc, e.getField(1)));
            // count is read from getCount and every other function from doubleValue, so all
            // results fit one map of doubles.
            return f.getCode().equals("count") ? acc.getCount() : acc.doubleValue();
        }));
        // Over 2, 4 and 9: the sum is 15, the average is 15 / 3 = 5 rather than 15 / 4, the
        // minimum is 2, the maximum is 9 and the count is 3.
        assertEquals(Map.of("sum", 15.0, "avg", 5.0, "min", 2.0, "max", 9.0, "count", 3.0), values);
        // Item 1 is avg, and its text is "5" with no decimal part.
        assertEquals("5", items.get(1).calc(entries));
        // subList(1, 2) holds only the entry with no value, so min has nothing to work on and
        // gives empty text.
        assertEquals("", items.get(2).calc(entries.subList(1, 2)), "no value has no minimum");
    }

    @Test
    void maximumTimeOfDayIsShownAsTime() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Meetings");
        FieldTemplate start = LibraryFixture.field(library, 1, "Start", "ft_time_interval");
        start.setAggrJson("[{\"f\":\"max\"}]");
        LibraryFixture.save(library, start);
        List<Entry> entries = new ArrayList<>();
        for (String time : new String[]{"09:15", "10:30"}) {
            Entry e = LibraryFixture.entry(library);
            ((TimeFieldController) start.getController()).saveDateValue(e.getField(1), new SimpleDateFormat("HH:mm").parse(time));
            entries.add(e);
        }

        // The expected text is formatted in UTC with the default time format, the same form calc
        // is expected to produce.
        DateFormat utc = DateFormat.getTimeInstance();
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 37_800_000 ms is 10.5 hours, or 10:30, the later of the two times.
        assertEquals(utc.format(new Date(37_800_000L)), new AggrBuilder(List.of(start)).getAggrItems().get(0).calc(entries));
    }
}
