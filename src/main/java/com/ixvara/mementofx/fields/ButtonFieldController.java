/*
 * Implements a field type that draws a button on the entry card instead of holding a value. The
 * card view is created disabled. When the card calls supervisorEntryFieldView, the button is
 * enabled and wired to runScript, which wraps the template's script in a Trigger, scopes it to the
 * library and the entry, and runs the resulting task on a new thread. Every capability query
 * answers no, so the field stays out of sorting, grouping, uniqueness, prefill, bulk edits,
 * expressions and type conversion.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.controlsfx.control.PropertySheet;

/**
 * A button on the entry card that runs a script (kept in the template's string content) as an
 * action on the shown entry. It holds no value.
 */
public class ButtonFieldController extends FieldControllerBase implements EntryLayoutBuilder.IEntryFieldCardSupervisor {

    @Override
    public String getCode() {
        return "ft_button";
    }

    @Override
    public String getTitle() {
        return "field.type.button";
    }

    @Override
    public String getIconId() {
        return "mdi2g-gesture-tap-button";
    }

    @Override
    public String getStringValue(EntryField field) {
        return "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Always counts as empty, and compare below returns 0 for every pair, because the field
        // holds no value.
        return true;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.NONE;
    }

    /**
     * The button gets its action once the card knows its entry (supervisorEntryFieldView).
     */
    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Button button = new Button(field.getTemplate().getTitle());
        // Stays disabled until supervisorEntryFieldView supplies the entry, so a click can never
        // run without one.
        button.setDisable(true);
        return button;
    }

    @Override
    public void supervisorEntryFieldView(Pane parent, Node fieldNode, EntryField field, Supplier<Entry> entry) {
        // Nodes of other types are ignored, and the button then stays disabled.
        if (fieldNode instanceof Button button) {
            button.setDisable(false);
            // The Supplier is read at click time, so the script gets the entry the card shows at
            // that moment, not the one shown when the card was built.
            button.setOnAction(e -> runScript(field.getTemplate(), entry.get()));
        }
    }

    private void runScript(FieldTemplate template, Entry entry) {
        // The library is looked up by the template's library UUID, and the same library is used
        // for the scope and the event below.
        LocalLibrary library = Database.DB.libraries().get(template.getLibUUID());
        Trigger action = new Trigger();
        action.setName(template.getTitle());
        // The script text comes from the template's string content, the same value the "script"
        // property edits.
        action.setScript(template.getContent().getStringContent());
        ActionScriptScope scope = new ActionScriptScope(library);
        scope.setEntry(entry);
        // The selection given to the script is only this one entry.
        scope.setSelectedEntries(Collections.singletonList(entry));
        // When no task is produced, nothing runs and no event is posted.
        TriggersManager.INSTANCE.createScriptActionTask(scope, action).ifPresent(task -> {
            // Only a successful run posts ChangeLibraryEvent with locally true; a failed task
            // posts nothing.
            task.setOnSucceeded(e -> MementoApp.postEvent(new ChangeLibraryEvent(library, true)));
            // Each click starts a new thread, so the script does not run on the thread that
            // handled the click.
            new Thread(task).start();
        });
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .add("script", String.class, template.getContent().getStringContent(), s -> template.getContent().setStringContent(s))
                .addDescription(template)
                .build();
    }

    @Override
    public FieldUsage[] listRoles() {
        // NOT_USAGE is the only role offered, so the field cannot fill any entry role.
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean isCanHaveValue() {
        return false;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportPrefill() {
        return false;
    }

    @Override
    public boolean isSupportBulkEdit() {
        return false;
    }

    @Override
    public boolean isCanBeInExpression() {
        return false;
    }

    @Override
    public boolean isSupportConversionFrom(FieldControllerBase controller) {
        return false;
    }
}
