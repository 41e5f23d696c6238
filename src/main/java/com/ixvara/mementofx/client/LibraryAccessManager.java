/*
 * Answers permission questions for the current user on one library: reading, creating, editing,
 * deleting, copying structure, and which fields are visible or editable. The owner, or a user
 * whose rights grant management, gets true from every binding. Other users are judged from a
 * replaceable rights property. The edit and delete bindings also depend on an entry list and
 * require that every entry is the user's own or meets a user-field condition. isOwner is checked
 * once when each binding is built, so a later setRight only affects bindings built on the
 * non-owner branch.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.math.NumberUtils;

public class LibraryAccessManager {

    /**
     * Held in a property so non-owner bindings recompute when setRight replaces the model.
     */
    private SimpleObjectProperty<LibraryRightModel3> right;
    private String owner;
    private String user;
    private ObservableList<Entry> entries;

    public LibraryAccessManager(String libUUID) {
        // A UUID missing from the database gives a null library, which fails in the next
        // constructor when its owner is read.
        this(Database.DB.libraries().get(libUUID));
    }

    public LibraryAccessManager(LocalLibrary library) {
        // With an empty list, canEdit and canDelete can grant only through level 1, because levels
        // 2 and 3 require at least one entry.
        this(library, FXCollections.<Entry>emptyObservableList());
    }

    public LibraryAccessManager(LocalLibrary library, ObservableList<Entry> entries) {
        this.owner = library.getOwner();
        this.right = new SimpleObjectProperty<LibraryRightModel3>(library.getRight());
        // The user name is read once here; later log-ins do not update this manager.
        this.user = MementoAPI.GET.getUserName();
        this.entries = entries;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right.setValue(right);
    }

    public boolean isOwner() {
        // True for the owner by name, or for anyone whose rights model grants management.
        return owner.equals(user) || (right.getValue() != null && right.getValue().isManagement());
    }

    public BooleanBinding canRead() {
        // The owner branch has no dependencies, so its binding never invalidates and stays true.
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> (right.getValue() != null && right.getValue().mRead != 0), right);
    }

    public BooleanBinding canCreate() {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> (right.getValue() != null && right.getValue().mCreate), right);
    }

    public BooleanBinding canEditAny() {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> (right.getValue() != null && right.getValue().mWrite == 1), right);
    }

    public BooleanBinding canCopyStructure() {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> (right.getValue() != null && right.getValue().isCanCopyStructure()), right);
    }


    public BooleanBinding canEdit() {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> {
                if (right.getValue() != null) {
                    if (right.getValue().mWrite == 1) {
                        return true;
                    }
                    if (right.getValue().mWrite == 2 && entries.size() > 0 && isMyItems()) {
                        return true;
                    }
                    if (right.getValue().mWrite == 3 && entries.size() > 0 && isConditionTrue("write")) {
                        return true;
                    }
                }
                return false;
            }, right, entries);
    }

    private boolean isMyItems() {
        // Returns false at the first entry with a null or different author; an empty list returns
        // true, but callers check size first.
        for(Entry i : entries){
            if (i.getAuthor() != null && i.getAuthor().equals(user))
                continue;
            else
                return false;
        }
        return true;
    }

    public BooleanBinding canDelete()
    {
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> {
                if (right.getValue() != null) {
                    if (right.getValue().mDelete == 1) {
                        return true;
                    }
                    if (right.getValue().mDelete == 2 && entries.size() > 0 && isMyItems()) {
                        return true;
                    }
                    if (right.getValue().mDelete == 3 && entries.size() > 0 && isConditionTrue("delete")) {
                        return true;
                    }
                }
                return false;
            }, right, entries);
    }

    public boolean isFieldVisible(FieldTemplate field) {
        return isFieldVisible(field, false);
    }

    public boolean isFieldVisible(FieldTemplate field, boolean displayHidden) {
        // Hidden fields are excluded unless displayHidden is set, even for the owner.
        if (displayHidden == false && field.isHidden())
            return false;

        if (this.isOwner() == false && right.getValue() != null) {
            // For non-owners, a field with no field-rights entry, or with right 1, is visible; any
            // other value hides it.
            FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
            if (fieldPemission == null || fieldPemission.getRight() == 1)
                return true;
            else
                return false;
        } else
            return true;
    }

    public boolean isFieldVisible(EntryField field) {
        return isFieldVisible(field.getTemplate());
    }


    public boolean isFieldEditable(FieldTemplate field) {
        // Hidden fields are never editable, whoever the user is.
        if (field.isHidden())
            return false;

        if (this.isOwner() == false && right.getValue() != null) {
            // Stricter than visibility: for non-owners with a rights model, any field-rights
            // entry, even one with right 1, makes the field read-only.
            return right.getValue().findFieldByNumber(field.getNumber()) == null;
        } else
            return true;
    }


    public boolean isFieldEditable(EntryField field) {
        return isFieldEditable(field.getTemplate());
    }

    public static LibraryAccessManager get(String libUUID) {
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        return new LibraryAccessManager(library);
    }

    public Collection<FieldTemplate> visibleFields(Collection<FieldTemplate> fields, boolean displayHidden) {
        return fields.stream().filter(f -> isFieldVisible(f, displayHidden)).collect(Collectors.toList());
    }

    public Map<String, FieldTemplate> visibleFields(Map<String, FieldTemplate> fields) {
        // Collects into a new map built by Collectors.toMap, which makes no promise to keep the
        // input's order.
        return fields.entrySet().stream().filter(f -> isFieldVisible(f.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private boolean isConditionTrue(String rightType) {
        // Every entry must meet at least one condition; an empty condition list makes the first
        // entry fail, while an empty entry list returns true.
        for(Entry item : entries){
            boolean haveTrueCondition = false;
            for (RightConditionModel3 c : right.getValue().getConditionsByRight(rightType)){
                if (isConditionTrue(c,item)) {
                    haveTrueCondition = true;
                    break;
                }
            }
            if (!haveTrueCondition)
                return false;
        }
        return true;
    }

    private boolean isConditionTrue(RightConditionModel3 c, Entry item) {
        // A non-numeric condition becomes field number -1. A missing or empty field fails, and
        // only a user-type field containing the current user passes.
        EntryField field = item.getField(NumberUtils.toInt(c.getCondition(), -1));
        if ( field == null || field.isEmptyValue() )
            return false;
        return (field.getController() instanceof UserFieldController) && ((UserFieldController) field.getController()).isContainsUser(field, user);
    }

    public static boolean isEditable(Entry entry, FieldTemplate fieldTemplate) {
        // Builds a manager over a one-entry list, so the author and condition rules are checked
        // against this entry alone.
        LibraryAccessManager lam = new LibraryAccessManager(Database.DB.libraries().get(entry.getLibUUID()),
                                                            FXCollections.observableArrayList(entry));
        // The binding is read once here, combined with the field's own editability.
        return lam.canEdit().get() && lam.isFieldEditable(fieldTemplate);
    }
}
