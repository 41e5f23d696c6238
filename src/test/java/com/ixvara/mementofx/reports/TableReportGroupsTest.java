/*
 * Prints table reports to PDF and reads the first page back as text to check group headings and
 * subtotals. Each test makes a library through LibraryFixture, stores its field templates and a
 * few entries, and configures a TableReportTemplate with its columns, group fields and
 * aggregations. pdfText then builds the report, its data source and the PDF in memory. The checks
 * scan the extracted text with regular expressions, so they rely on group names and subtotals
 * landing where the patterns can find them.
 */
package com.ixvara.mementofx.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

import org.junit.jupiter.api.Test;

/** A table report grouped by a field prints each group once. */
class TableReportGroupsTest {

    @Test
    void eachGroupIsPrintedOnce() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Things");
        LibraryFixture.save(library, LibraryFixture.field(library, 1, "Name", "ft_string"),
                LibraryFixture.field(library, 2, "Category", "ft_string"));
        List<Entry> entries = new ArrayList<>();
        // The two Book rows are apart in the input yet must be printed under one heading. Headings
        // must come out sorted by name: Book, Food, Tool.
        String[][] rows = {{"apple", "Food"}, {"dune", "Book"}, {"saw", "Tool"}, {"emma", "Book"}};
        for (String[] row : rows) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setStringContent(row[0]);
            e.getField(2).getContent().setStringContent(row[1]);
            entries.add(e);
        }
        // Only field 1 is a column and field 2 serves just as the group. The shown names contain
        // none of the category words, so every match of the pattern below is a heading.
        TableReportTemplate template = new TableReportTemplate("Grouped", true, List.of(1));
        template.getGroupsFields().add(2);

        String text = pdfText(template, library, entries);
        List<String> groups = new ArrayList<>();
        Matcher m = Pattern.compile("Food|Book|Tool").matcher(text);
        while (m.find()) groups.add(m.group());
        assertEquals(List.of("Book", "Food", "Tool"), groups, text);
    }

    @Test
    void lastGroupFooterSumsEachInnerGroup() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Purchases");
        LibraryFixture.save(library, LibraryFixture.field(library, 1, "Item", "ft_string"),
                LibraryFixture.field(library, 2, "Shop", "ft_string"), LibraryFixture.field(library, 3, "Aisle", "ft_string"),
                LibraryFixture.field(library, 4, "Price", "ft_int"));
        List<Entry> entries = new ArrayList<>();
        // The groups are Corner/Fruit 2+3=5, Corner/Tools 20+1=21 and Market/Fruit 4+6=10, which
        // are the three subtotals expected in page order.
        Object[][] rows = {{"apple", "Corner", "Fruit", 2}, {"pear", "Corner", "Fruit", 3}, {"saw", "Corner", "Tools", 20},
                {"nail", "Corner", "Tools", 1}, {"plum", "Market", "Fruit", 4}, {"fig", "Market", "Fruit", 6}};
        for (Object[] row : rows) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setStringContent((String) row[0]);
            e.getField(2).getContent().setStringContent((String) row[1]);
            e.getField(3).getContent().setStringContent((String) row[2]);
            e.getField(4).getContent().setIntContent((Integer) row[3]);
            entries.add(e);
        }
        TableReportTemplate template = new TableReportTemplate("Subtotals", true, List.of(1, 4));
        template.getGroupsFields().addAll(List.of(2, 3));
        // The sum over field 4 is printed in the footer of the last group added, Aisle, so each
        // shop-and-aisle pair gets one total.
        template.getAggregationItems().add(new TableReportTemplate.AggregationItem(4, "Sum", Calculation.SUM, SubtotalPosition.LAST_GROUP_FOOTER));

        String text = pdfText(template, library, entries);
        List<String> subtotals = new ArrayList<>();
        // Multiline mode lets ^ and $ match at each line, so only lines made of a bare number are
        // collected, in page order.
        Matcher m = Pattern.compile("(?m)^\\s*(\\d+)$").matcher(text);
        while (m.find()) subtotals.add(m.group(1));
        assertEquals(List.of("5", "21", "10"), subtotals, text);
    }

    /** The text of the first page of the report, printed to PDF. */
    private static String pdfText(TableReportTemplate template, LocalLibrary library, List<Entry> entries) throws Exception {
        // Sets up the shared report style defaults before any builder is made from the template.
        ReportStyleHelper.initDefaults();
        JasperReportBuilder report = template.createReportBuilder(library, entries);
        // The data source is built from the library's report fields and the same entries, so its
        // rows match the fields the builder lays out.
        report.setDataSource(template.createDataSource(template.getReportFieldStream(library).collect(Collectors.toList()), entries));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        report.toPdf(pdf);
        // Only page 1 is read, so each test's data must fit on a single page.
        return new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
    }
}
