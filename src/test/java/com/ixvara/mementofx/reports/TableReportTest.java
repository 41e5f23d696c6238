/*
 * Builds a two-field library with three entries, saves a table report template with a summed Pages
 * column through ReportTemplatesStorage, loads it back and renders it to an in-memory PDF. The
 * first page's text must hold each title, the report title and the sum. The loaded copy, not the
 * template built here, drives the report, so the test also covers the save and load round trip.
 */
package com.ixvara.mementofx.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

import org.junit.jupiter.api.Test;

/** A table report of three entries, written to a PDF, and its template stored and read back. */
class TableReportTest {

    @Test
    void pdfHoldsTheEntries() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Books");
        List<FieldTemplate> fields = LibraryFixture.save(library, LibraryFixture.field(library, 1, "Title", "ft_string"),
                LibraryFixture.field(library, 2, "Pages", "ft_int"));
        List<Entry> entries = new ArrayList<>();
        String[] titles = {"Dune", "Solaris", "Neuromancer"};
        for (int i = 0; i < titles.length; i++) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setStringContent(titles[i]);
            // Pages get 100, 200 and 300 for i = 0, 1 and 2, so the SUM aggregation on field 2
            // must print 600.
            e.getField(2).getContent().setIntContent(100 * (i + 1));
            entries.add(e);
        }
        TableReportTemplate template = new TableReportTemplate("My books", true, List.of(1, 2));
        template.getAggregationItems().add(new TableReportTemplate.AggregationItem(2, "Pages", Calculation.SUM, SubtotalPosition.SUMMARY));
        new ReportTemplatesStorage(library.getUuid()).save(List.of(template));
        // A second storage object reads what the first one saved, so the field list is checked
        // after a real load rather than on the object kept in memory.
        TableReportTemplate stored = (TableReportTemplate) new ReportTemplatesStorage(library.getUuid()).load().get(0);
        assertEquals(List.of(1, 2), stored.getFields());

        ReportStyleHelper.initDefaults();
        JasperReportBuilder report = stored.createReportBuilder(library, entries);
        // The data source is built from the loaded template's report fields and the same three
        // entries, then attached to the builder that template produced.
        report.setDataSource(stored.createDataSource(stored.getReportFieldStream(library).collect(Collectors.toList()), entries));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        report.toPdf(pdf);
        PdfReader reader = new PdfReader(pdf.toByteArray());
        // Only page 1 is read, so the three rows and the summary must all fit on it; the extracted
        // text is also the failure message of each check below.
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        for (String title : titles) {
            assertTrue(text.contains(title), text);
        }
        assertTrue(text.contains("My books") && text.contains("600"), text);
    }
}
