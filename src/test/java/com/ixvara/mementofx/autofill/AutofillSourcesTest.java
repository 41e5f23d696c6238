package com.ixvara.mementofx.autofill;

import static com.ixvara.mementofx.triggers.ScriptFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.search.Search;
import com.ixvara.stubs.catalog.BooksCatalogStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutofillSourcesTest {

    @BeforeAll
    static void init() throws Exception {
        // start, library and entry come from the statically imported ScriptFixture; start runs
        // once for the class, so every test works in the same fixture state.
        start();
    }

    /**
     * The options string may be null, as the books test passes, which needs no options.
     */
    private static AutofillRules rules(String code, String options) {
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = code;
        rules.setOptionsJson(options);
        return rules;
    }

    @Test
    void librarySourceFindsEntryByTitleAndFillsTwoFields() throws Exception {
        // The source library's field titles differ from the target's ("Name" against "Title"), so
        // values can only reach the target through the field numbers mapped below.
        LocalLibrary novels = library("Novels", List.of(), "Name", "Author", "Year");
        entry(novels, "Dune", "Frank Herbert", "1965");
        entry(novels, "Emma", "Jane Austen", "1815");
        // The entries are put into the search index here, before any request is made against the
        // library.
        Search.GET.index(novels.getUuid(), Database.DB.entries(novels.getUuid()).values());
        LocalLibrary reading = library("Reading", List.of(), "Title", "Writer", "Published");

        // The rules are sent through getJson and fromJson, so the source library UUID set by
        // setOptionsJson must survive serialization for the source to find its library.
        AutofillRules rules = AutofillRules.fromJson(rules("library", "{\"sourceLibUUID\":\"" + novels.getUuid() + "\"}").getJson());
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        // Source fields are matched by their displayed title: Author is mapped to target field
        // number 1 and Year to 2, each under the field's full code.
        for (AutoFillSourceField f : source.listDesktopSourceFields(rules)) {
            String title = source.getSourceFieldTitleConverter().toString(f);
            if (title.equals("Author")) rules.addAutoFillField(source.getFieldFullCode(f), 1);
            if (title.equals("Year")) rules.addAutoFillField(source.getFieldFullCode(f), 2);
        }
        DesktopAutoFillSourceBase.SourceExecutionContext context = source.createExecutionContext(rules, reading);

        // Only "Dune" is expected back for the query "Dune"; "Emma" must not match.
        List<SourceProduct> found = source.executeRequest("Dune", "text", context);
        assertEquals(List.of("Dune"), found.stream().map(SourceProduct::getTitle).toList());
        // The extra request is needed before the product's values count as fetched, and the source
        // reports that it needs one for this context.
        assertTrue(source.isHaveExtraRequest(context));
        source.executeExtraRequest(found.get(0), context);
        assertEquals(2, rules.getAutofillMap().size());
        // The map holds each number as a string, so a key mapped with 1 reads "1";
        // extractFieldCode turns the full code back into the product's value key, where Author
        // must hold "Frank Herbert" and Year "1965".
        rules.getAutofillMap().forEach((key, number) -> assertEquals(number.equals("1") ? "Frank Herbert" : "1965",
                found.get(0).getValues().get(AutoFillSourceBase.extractFieldCode(key))));
        // A query with no match gives an empty list, not an exception.
        assertTrue(source.executeRequest("Nothing", "text", context).isEmpty());
    }

    @Test
    void javaScriptSourceResultsBecomeProducts() throws Exception {
        LocalLibrary lib = library("Scripted", List.of(), "Name");
        // The script is an expression that yields an array of objects; `query` holds the request
        // text, so the first title becomes "abc one", and the numeric Year 1999 comes back as the
        // string "1999".
        String script = "[{id: '7', title: query + ' one', desc: 'first', Year: 1999}, {id: '8', title: 'two'}]";
        AutofillRules rules = rules(JavaScriptSource.CODE, new JSONObject().put("script", script).toString());
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        List<SourceProduct> products = source.executeRequest("abc", "text", source.createExecutionContext(rules, lib));
        assertEquals(2, products.size());
        assertEquals("abc one", products.get(0).getTitle());
        assertEquals("7", products.get(0).getId());
        assertEquals("1999", products.get(0).getValues().get("Year"));

        // The same source object is reused with a context built from the broken rules, so the
        // failing script comes in through the context; a script that does not parse surfaces as
        // ProductSearchException.
        AutofillRules broken = rules(JavaScriptSource.CODE, new JSONObject().put("script", "nope(").toString());
        assertThrows(AutoFillSourceBase.ProductSearchException.class,
                () -> source.executeRequest("abc", "text", source.createExecutionContext(broken, lib)));
    }

    @Test
    void booksSourceParsesStandInReply() throws Exception {
        JSONObject dune = new JSONObject().put("id", "b1").put("volumeInfo", new JSONObject()
                .put("title", "Dune").put("authors", new JSONArray().put("Frank Herbert")).put("pageCount", 412)
                .put("industryIdentifiers", new JSONArray().put(new JSONObject().put("type", "ISBN_13").put("identifier", "9780441013593"))));
        // Port 0 lets the system pick a free port; the real one is read back from
        // server.getAddress().
        HttpServer server = BooksCatalogStandIn.start(0, new JSONArray().put(dune));
        try {
            MementoApp.app.getUserConfig().setProperty("autofill_url_google_books", "http://127.0.0.1:" + server.getAddress().getPort());
            AutofillRules rules = rules("google_books", null);
            DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
            // A bare context is enough here; no rules or target library are attached.
            DesktopAutoFillSourceBase.SourceExecutionContext context = new DesktopAutoFillSourceBase.SourceExecutionContext();

            SourceProduct book = source.executeRequest("dune", "text", context).get(0);
            assertEquals("Dune", book.getTitle());
            // The authors array, pageCount 412 and the ISBN_13 identifier come back as the
            // "Authors", "Pages" and "ISBN" values, all as strings.
            assertEquals("Frank Herbert", book.getValues().get("Authors"));
            assertEquals("412", book.getValues().get("Pages"));
            assertEquals("9780441013593", book.getValues().get("ISBN"));
            // The test expects a barcode query with the ISBN to return the one book and an
            // unmatched text query to return nothing.
            assertEquals(1, source.executeRequest("9780441013593", "barcode", context).size());
            assertTrue(source.executeRequest("emma", "text", context).isEmpty());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
