/*
 * Runs one SQL editor tab: a code area with line numbers, plain-text undo, syntax highlighting
 * redrawn on every text change, and a context menu for inserting field column names. Running
 * queries and handling results come from SQLTableControllerBase. This class sets the status label
 * for running, error and success. The owning controller calls init once, then reads getCode and
 * calls run.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.sql.SQLHighlighting;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.util.UndoUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class SQLExplorerTabController extends SQLTableControllerBase {

    public CodeArea codeArea;
    public Label queryResultTitle;

    @Override
    public void init(LocalLibrary library, String sql) {
        super.init(library, sql);
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        codeArea.setUndoManager(UndoUtils.plainTextUndoManager(codeArea));
        // Changes whose inserted and removed parts are equal, such as the style-only change that
        // setStyleSpans itself makes, are filtered out so restyling cannot retrigger itself. Each
        // edit rehighlights the whole text from offset 0.
        codeArea.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                    codeArea.setStyleSpans(0, SQLHighlighting.computeHighlighting(codeArea.getText()));
                });

        // The text is appended after subscribing, so the initial SQL is highlighted by the same
        // listener.
        codeArea.appendText(sql);
        codeArea.setContextMenu(createContextMenu());
    }

    private ContextMenu createContextMenu() {
        CodeAreaContextMenu contextMenu = new CodeAreaContextMenu(codeArea);
        // Only fields whose controller returns a non-null shadow type are listed, in
        // FieldTemplate's natural order. The submenu and a separator go at indexes 0 and 1, above
        // the menu's own items.
        List<MenuItem> insertFieldItems = ModelUtils.getFieldsMap(library.getUuid()).values().stream()
                .filter(f -> f.getController().getShadowType(f) != null)
                .sorted()
                .map(t -> {
                    MenuItem menuItem = new MenuItem(t.getTitle());
                    menuItem.setGraphic(new FontIcon(t.getController().getIconId()));
                    menuItem.setOnAction(event -> {
                        insertField(t);
                    });
                    return menuItem;
                }).toList();
        Menu insertFieldMenu = new Menu(CommonStrings.getString("code.insert.field"));
        insertFieldMenu.getItems().addAll(insertFieldItems);
        contextMenu.getItems().add(0, insertFieldMenu);
        contextMenu.getItems().add(1, new SeparatorMenuItem());

        return contextMenu;
    }

    public void insertField(FieldTemplate t) {
        // With no selection, replaceSelection inserts at the caret; the shadow column title is
        // quoted so it works as an identifier.
        codeArea.replaceSelection(ShadowDatabase.quoteName(ShadowDatabase.getShadowColumnTitle(t)));
    }

    @Override
    protected void onQueryError(WorkerStateEvent workerStateEvent) {
        super.onQueryError(workerStateEvent);
        queryResultTitle.setText(CommonStrings.getString("query.result.error"));
    }

    @Override
    protected void onQueryResult(WorkerStateEvent workerStateEvent) {
        super.onQueryResult(workerStateEvent);
        // On success the label shows the row count and query time from queryService; an empty list
        // shows the empty message instead.
        queryResultTitle.setText(queryService.getValue().isEmpty() ? CommonStrings.getString("query.result.empty") :
                String.format(CommonStrings.getString("query.result.success"),
                        queryService.getValue().size(), queryService.getQueryTime()));
    }

    public String getCode() {
        return codeArea.getText();
    }

    /**
     * The label reads "running" until the base class result or error handler overwrites it.
     */
    public void run() {
        show(getCode());
        queryResultTitle.setText(CommonStrings.getString("query.running"));
    }
}
