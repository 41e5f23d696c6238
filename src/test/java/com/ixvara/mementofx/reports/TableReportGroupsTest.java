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
        String[][] rows = {{"apple", "Food"}, {"dune", "Book"}, {"saw", "Tool"}, {"emma", "Book"}};
        for (String[] row : rows) {
            Entry e = LibraryFixture.entry(library);
            e.getField(1).getContent().setStringContent(row[0]);
            e.getField(2).getContent().setStringContent(row[1]);
            entries.add(e);
        }
        TableReportTemplate template = new TableReportTemplate("Grouped", true, List.of(1));
        template.getGroupsFields().add(2);

        ReportStyleHelper.initDefaults();
        JasperReportBuilder report = template.createReportBuilder(library, entries);
        report.setDataSource(template.createDataSource(template.getReportFieldStream(library).collect(Collectors.toList()), entries));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        report.toPdf(pdf);
        String text = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
        List<String> groups = new ArrayList<>();
        Matcher m = Pattern.compile("Food|Book|Tool").matcher(text);
        while (m.find()) groups.add(m.group());
        assertEquals(List.of("Book", "Food", "Tool"), groups, text);
    }
}
