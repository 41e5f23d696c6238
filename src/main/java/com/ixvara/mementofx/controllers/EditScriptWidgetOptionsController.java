/*
 * Edits a trigger's script and the list of JavaScript libraries attached to it. init must be
 * called first: it keeps the trigger, sets up line numbers, highlighting and a context menu on the
 * code area, loads the script text, and builds a menu that inserts field references. Both library
 * buttons open the same selection dialog; a confirmed choice replaces the trigger's list and
 * redraws the library labels.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.triggers.JavaHighlighting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.kordamp.ikonli.javafx.FontIcon;

public class EditScriptWidgetOptionsController extends VBox {

    public MenuButton addFieldButton;
    public CodeArea script;
    public Button addJavaScriptLibrary;
    public Button editJavaScriptLibrary;
    public FlowPane javaScriptLibraries;

    private Trigger trigger;

    public void init(List<FieldTemplate> fields, Trigger trigger) {
        this.trigger = trigger;

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        // Style-only changes have equal inserted and removed content; skipping them stops
        // setStyleSpans from feeding back into this subscription.
        script.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                    script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
                });
        script.setContextMenu(new CodeAreaContextMenu(script));

        editJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);
        addJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);
        // The pane always holds the two buttons; more children means library labels are present
        editJavaScriptLibrary.visibleProperty().bind(Bindings.size(javaScriptLibraries.getChildren()).greaterThan(2));
        editJavaScriptLibrary.managedProperty().bind(editJavaScriptLibrary.visibleProperty());
        // The add button shows exactly when the edit button is hidden, so only one of them is ever
        // visible.
        addJavaScriptLibrary.visibleProperty().bind(editJavaScriptLibrary.visibleProperty().not());
        addJavaScriptLibrary.managedProperty().bind(addJavaScriptLibrary.visibleProperty());

        // A null script becomes an empty string, and surrounding whitespace is trimmed.
        script.replaceText(StringUtils.trimToEmpty(trigger.getScript()));
        addFieldButton.getItems().setAll(fields.stream().map(t -> {
            MenuItem menuItem = new MenuItem(t.getTitle());
            menuItem.setGraphic(new FontIcon(t.getController().getIconId()));
            menuItem.setOnAction(event -> addField(t));
            return menuItem;
        }).collect(Collectors.toList()));

        setJavaScriptLibraries(trigger);
    }

    private void addField(FieldTemplate t) {
        // Replaces the selection, or inserts at the caret. For a template titled Price this
        // inserts field('Price').
        script.replaceSelection("field('" + t.getTitle() + "')");
    }

    private void onEditJavaScriptLibraries(ActionEvent actionEvent) {
        // When the dialog is cancelled, the Optional is empty and the trigger keeps its current
        // list.
        new SelectJSLibrariesDialog(trigger.getJsLibs())
                .showAndWait()
                .ifPresent(libs -> {
                    trigger.setJsLibs(new ArrayList<>(libs));
                    setJavaScriptLibraries(trigger);
                });
    }

    private void setJavaScriptLibraries(Trigger trigger) {
        // Only Label nodes are removed, so the two buttons stay. Each library is then shown by the
        // file-name part of its path.
        javaScriptLibraries.getChildren().removeIf(n -> n instanceof Label);

        trigger.getJsLibs().stream()
                .map(l -> new Label(FilenameUtils.getName(l)))
                .forEach(l -> javaScriptLibraries.getChildren().add(l));
        // The pane's user data holds the trigger's current library list.
        javaScriptLibraries.setUserData(trigger.getJsLibs());
    }
}
