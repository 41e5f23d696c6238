/*
 * Lays out an entry of three fields (string, int, date) with EntryLayoutBuilder on the FX thread
 * and checks the result four ways: a single-page view shows every title and value, two pages
 * become tabs, a step form shows one page at a time, and the edit form's valid flag follows its
 * required field. Templates and the entry are built directly, with no library behind them; pages
 * refer to fields by the numbers template gives. fx carries each job to the FX thread and waits
 * for it, and texts gathers the strings the asserts search.
 */
package com.ixvara.mementofx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntryLayoutBuilderTest {
    private static final String LIB = "lib-layout";
    /**
     * Instance fields, so JUnit's per-test instance gives every test fresh templates and the
     * required flag set in the last test cannot leak into others.
     */
    private final FieldTemplate name = template(1, "Name", new StringFieldController());
    private final FieldTemplate pages = template(2, "Pages", new IntFieldController());
    private final FieldTemplate read = template(3, "Read", new DateFieldController());

    @BeforeAll
    static void startFx() {
        // Platform.startup may run once per JVM; a second call throws IllegalStateException, which
        // is swallowed here.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    private static FieldTemplate template(int number, String title, FieldControllerBase controller) {
        // The UUID is "f" plus the number; setNumber gives the number that EntryPages lists in its
        // field indexes.
        FieldTemplate t = new FieldTemplate("f" + number, title, controller, LIB);
        t.setNumber(number);
        return t;
    }

    private Entry entry() {
        // One default field per template, then the values "Dune", 412 and the epoch date; the date
        // goes through its controller rather than the raw content.
        Entry entry = Entry.create("e1", List.of(EntryField.createDefault(name), EntryField.createDefault(pages),
                EntryField.createDefault(read)), LIB);
        entry.getField(name.getUuid()).getContent().setStringContent("Dune");
        entry.getField(pages.getUuid()).getContent().setIntContent(412);
        ((DateFieldController) read.getController()).saveDateValue(entry.getField(read.getUuid()), new Date(0));
        return entry;
    }

    private static EntryPages twoPages() {
        EntryPages result = new EntryPages();
        // The first page holds only field 1; the second, titled "More", holds fields 2 and 3.
        result.addPage(EntryPages.createDefaultPage(List.of(1)));
        EntryPages.EntryPage second = new EntryPages.EntryPage();
        second._title = "More";
        second._fieldIndexes.addAll(List.of(2, 3));
        result.addPage(second);
        return result;
    }

    /**
     * Runs the job on the FX thread and blocks up to 30 seconds; any Throwable, including a failed
     * assertion, completes the future, so get rethrows it wrapped in ExecutionException, and a
     * hang ends in TimeoutException.
     */
    private static <T> T fx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Depth-first walk adding labels' non-null texts and input texts to out; ScrollPane and
     * TabPane content is reached through getContent so it is found whether or not a skin has put
     * it among the children. A node may be visited twice, which the contains-based asserts
     * tolerate.
     */
    private static void texts(Node node, List<String> out) {
        if (node instanceof Labeled labeled && labeled.getText() != null) {
            out.add(labeled.getText());
        }
        if (node instanceof TextInputControl input) {
            out.add(input.getText());
        }
        if (node instanceof ScrollPane scroll && scroll.getContent() != null) {
            texts(scroll.getContent(), out);
        }
        if (node instanceof TabPane tabs) {
            tabs.getTabs().stream().map(Tab::getContent).forEach(n -> texts(n, out));
        }
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(n -> texts(n, out));
        }
    }

    @Test
    void viewLayoutShowsEveryFieldWithItsValue() throws Exception {
        Entry entry = entry();
        // An EntryPages with no pages added; every field is still expected in the layout.
        EntryLayoutBuilder builder = new EntryLayoutBuilder(new EntryPages(), null, new EntryLayoutBuilder.ViewEntryFieldBuilder(), "");
        Pane layout = fx(() -> builder.build(entry));
        List<String> texts = new ArrayList<>();
        texts(layout, texts);
        for (EntryField field : entry.getFields()) {
            assertTrue(texts.contains(field.getTemplate().getTitle()), texts.toString());
            // The date is compared by its own string value, so the check does not depend on the
            // date format.
            assertTrue(texts.contains(field.getStringValue()), field.getStringValue() + " in " + texts);
            assertNotNull(builder.getFieldNode(field));
        }
        // Spot check with the values set in entry().
        assertTrue(texts.contains("Dune") && texts.contains("412"), texts.toString());
    }

    @Test
    void pagesBecomeTabsAndEveryFieldNodeIsKept() throws Exception {
        Entry entry = entry();
        EntryLayoutBuilder builder = new EntryLayoutBuilder(twoPages(), null, new EntryLayoutBuilder.ViewEntryFieldBuilder(), "");
        Pane layout = fx(() -> builder.build(entry));
        // With two pages the layout's first child is a TabPane; skip(1) leaves the first tab's
        // title unchecked.
        TabPane tabs = (TabPane) layout.getChildren().get(0);
        assertEquals(List.of("More"), tabs.getTabs().stream().map(Tab::getText).skip(1).toList());
        List<String> secondPage = new ArrayList<>();
        texts(tabs.getTabs().get(1).getContent(), secondPage);
        // Fields 2 and 3 sit on the second page, so 412 appears there and field 1's "Dune" does
        // not.
        assertTrue(secondPage.contains("412") && !secondPage.contains("Dune"), secondPage.toString());
        // Nodes are kept for fields on a tab that is not showing too.
        entry.getFields().forEach(f -> assertNotNull(builder.getFieldNode(f), f.getTemplate().getTitle()));
    }

    @Test
    void stepFormShowsOnePageAtATime() throws Exception {
        EntryPages steps = twoPages();
        // Steps mode gives one child per page in the layout, with only the current page visible.
        steps.setSteps(true);
        Entry entry = entry();
        EntryLayoutBuilder builder = new EntryLayoutBuilder(steps, null, new EntryLayoutBuilder.EditEntryFieldBuilder(), "");
        Pane layout = fx(() -> builder.build(entry));
        assertSame(steps.getPages().get(0), builder.getCurrentStepPage());
        assertTrue(builder.hasNextStep());
        assertFalse(builder.hasPreviousStep());
        // Before nextStep, page 0 shows and page 1 is hidden; after it they swap.
        assertTrue(layout.getChildren().get(0).isVisible() && !layout.getChildren().get(1).isVisible());
        builder.nextStep();
        assertSame(steps.getPages().get(1), builder.getCurrentStepPage());
        assertFalse(builder.hasNextStep());
        assertTrue(!layout.getChildren().get(0).isVisible() && layout.getChildren().get(1).isVisible());
        entry.getFields().forEach(f -> assertNotNull(builder.getFieldNode(f), f.getTemplate().getTitle()));
    }

    @Test
    void editFormIsValidOnlyWhileRequiredFieldsHoldValues() throws Exception {
        // Set on this test's own template, so other tests keep Name optional.
        name.setRequired(true);
        Entry entry = entry();
        // Emptied so the form starts with its required field blank.
        entry.getField(name.getUuid()).getContent().setStringContent("");
        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        EntryLayoutBuilder builder = new EntryLayoutBuilder(new EntryPages(), null, fieldBuilder, "");
        fx(() -> builder.build(entry));
        // Validity is read after build; setting the text on the FX thread then proves it follows
        // edits to the node, not only the entry's content.
        assertFalse(fieldBuilder.validProperty().get());
        fx(() -> {
            ((TextInputControl) builder.getFieldNode(entry.getField(name.getUuid()))).setText("Dune");
            return null;
        });
        assertTrue(fieldBuilder.validProperty().get());
    }
}
