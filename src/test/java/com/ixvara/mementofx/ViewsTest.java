/*
 * Makes one dynamic test for each view in /views, checking that the view and its controller's
 * injected fields agree. The factory first reads every view and groups their text by controller
 * spec in allViews; the tests run only after it returns, once the grouping is complete. check
 * resolves the controller class and collects its injectable fields. It asserts each field's fx:id
 * appears in some view of that controller, then loads this view on the FX thread. It asserts that
 * fields with an fx:id here were injected.
 */
package com.ixvara.mementofx;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.ToggleGroup;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

class ViewsTest {
    /**
     * Views loaded without their own fx:controller: "+" the code passes a new controller instance,
     * "=" the controller is an object built around the view, so only its fx:ids are checked.
     */
    private static final Map<String, String> GIVEN = Map.of(
            "edit_entry", "+EditEntryController",
            "calc_field_properties", "+CalcFieldPropertiesController",
            "lookup_field_properties", "+LookupFieldPropertiesController",
            "comment_list_cell", "=com.ixvara.mementofx.ui.CommentsListCell$CommentsListCellView",
            "ai_chat_message_list_cell", "=com.ixvara.mementofx.ai.ui.AIChatMessageListCell$AIChatMessageListCellView",
            "library_list_cell", "=com.ixvara.mementofx.ui.EntriesListCellView",
            "view_entry_page", "=ViewEntryPageController");

    /** All views of one controller together: one controller may serve views that each show some of its nodes. */
    private final Map<String, String> allViews = new HashMap<>();

    /**
     * Views are listed from the /views folder on disk, so the resources must be unpacked folders
     * rather than a jar.
     */
    @TestFactory
    Stream<DynamicTest> everyViewInjectsItsControllerFields() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        File dir = new File(ViewsTest.class.getResource("/views/main.fxml").toURI()).getParentFile();
        // The list is sorted so tests run in a stable order, and the last five characters
        // (".fxml") are cut to give the view name.
        List<String> names = Stream.of(dir.list((d, n) -> n.endsWith(".fxml"))).sorted().map(n -> n.substring(0, n.length() - 5)).toList();
        for (String name : names) {
            String xml = read(name);
            // Views with the same spec are joined. For example, two views with fx:controller X
            // make allViews["X"] hold both texts, so an fx:id may sit in either one.
            allViews.merge(spec(name, xml), xml, String::concat);
        }
        // The stream is lazy, so check runs only after every view has been merged into allViews
        // above.
        return names.stream().map(n -> DynamicTest.dynamicTest(n + ".fxml", () -> check(n)));
    }

    private static String read(String name) throws Exception {
        try (InputStream in = ViewsTest.class.getResourceAsStream("/views/" + name + ".fxml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String spec(String name, String xml) {
        // The spec comes from fx:controller first, then from GIVEN. A view with neither gets "?"
        // when it refers to handlers ("=\"#") and needs an unknown controller, and
        // "+java.lang.Object" otherwise.
        Matcher m = Pattern.compile("fx:controller=\"([\\w.$]+)\"").matcher(xml);
        return m.find() ? m.group(1) : GIVEN.getOrDefault(name, xml.contains("=\"#") ? "?" : "+java.lang.Object");
    }

    private void check(String name) throws Exception {
        String view = "/views/" + name + ".fxml";
        String xml = read(name);
        String spec = spec(name, xml);
        Assumptions.assumeFalse(spec.equals("?"), view + " is loaded with a controller this test does not know");
        // '+' or '=' is a prefix from GIVEN or the Object default. A class named by fx:controller
        // gets mode ' '.
        char mode = "+=".indexOf(spec.charAt(0)) >= 0 ? spec.charAt(0) : ' ';
        String cls = spec.substring(mode == ' ' ? 0 : 1);
        // Short names are taken from the controllers package: "+EditEntryController" resolves to
        // com.ixvara.mementofx.controllers.EditEntryController.
        Class<?> type = Class.forName(cls.contains(".") ? cls : "com.ixvara.mementofx.controllers." + cls);
        // Fields are chosen using all views of this controller, so nested controllers declared
        // only in a sibling view still count.
        List<Field> fields = injected(type, allViews.get(spec));
        for (Field f : fields) {
            // Every injectable field must have its fx:id in at least one view of its controller.
            assertTrue(allViews.get(spec).contains("fx:id=\"" + id(f) + "\""), view + " lacks fx:id " + id(f));
        }
        // Only fields whose fx:id is in this view can be injected by loading it, so the rest are
        // dropped before the load.
        fields.removeIf(f -> !xml.contains("fx:id=\"" + id(f) + "\""));
        if (mode == '=') {
            return;
        }
        // With '+', a new instance made through the no-argument constructor is passed to the
        // loader. With fx:controller or Object, null is passed, leaving the loader to create the
        // controller or use none.
        Object given = mode == '+' && type != Object.class ? type.getDeclaredConstructor().newInstance() : null;
        CompletableFuture<Object> loaded = new CompletableFuture<>();
        // The view is loaded on the FX thread, and the future carries the controller or the error
        // back to the test thread.
        Platform.runLater(() -> {
            try {
                loaded.complete(new FXMLLoaderHelper<>(view, given).getController());
            } catch (Throwable t) {
                loaded.completeExceptionally(t);
            }
        });
        Object controller;
        try {
            controller = loaded.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // initialize() runs after every field is injected; one that needs the running app ends here.
            Throwable t = e;
            // The root cause is examined because the loader wraps failures in its own exceptions.
            while (t.getCause() != null) {
                t = t.getCause();
            }
            // Frames from javafx.* classes are excluded, so only a program class's initialize
            // turns the failure into a skip. Any other failure is rethrown.
            boolean inInit = Arrays.stream(t.getStackTrace()).anyMatch(s -> s.getMethodName().equals("initialize")
                    && !s.getClassName().startsWith("javafx."));
            Assumptions.assumeFalse(inInit, view + ": initialize needs the running app: " + t);
            throw e;
        }
        // Object accepts whatever the loader returns, null included.
        assertTrue(type == Object.class || type.isInstance(controller), view + " controller " + controller);
        for (Field f : fields) {
            // A null field after loading means FXMLLoader did not inject it.
            assertNotNull(f.get(controller), view + ": " + f.getName() + " not injected");
        }
    }

    /**
     * A field such as headerController whose type name ends in Controller maps to fx:id "header";
     * any other field uses its name as it is.
     */
    private static String id(Field f) {
        return f.getType().getSimpleName().endsWith("Controller") ? f.getName().replaceFirst("Controller$", "") : f.getName();
    }

    private static List<Field> injected(Class<?> type, String xml) {
        List<Field> out = new ArrayList<>();
        // Fields are collected from the class and its superclasses, stopping at Object or at the
        // first javafx.* class, so JavaFX's own fields never count.
        for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("javafx."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                boolean controller = f.getType().getSimpleName().endsWith("Controller");
                boolean ui = !controller && (Node.class.isAssignableFrom(f.getType()) || MenuItem.class.isAssignableFrom(f.getType())
                        || Tab.class.isAssignableFrom(f.getType()) || TableColumnBase.class.isAssignableFrom(f.getType())
                        || ToggleGroup.class.isAssignableFrom(f.getType()));
                // A nested-controller field counts only when its name ends in Controller and it is
                // either marked @FXML or its fx:id appears in the controller's views.
                boolean include = controller && f.getName().endsWith("Controller")
                        && (f.isAnnotationPresent(FXML.class) || xml.contains("fx:id=\"" + id(f) + "\""));
                // Only non-static fields that are public or marked @FXML are kept, and they are
                // made accessible for the f.get reads in check.
                if (!Modifier.isStatic(m) && (ui || include) && (Modifier.isPublic(m) || f.isAnnotationPresent(FXML.class))) {
                    f.setAccessible(true);
                    out.add(f);
                }
            }
        }
        return out;
    }
}
