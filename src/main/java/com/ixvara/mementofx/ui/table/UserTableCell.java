/*
 * Object cell for user fields. Each user's text comes from its title, opening and creating users
 * go through the given opener and creator callbacks, and every user is drawn with the same person
 * icon.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.function.Function;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Cell listing a field's users by name; users are added through the creator's picker.
 */
public class UserTableCell<E extends Entry> extends ObjectsTableCell<E, UserFieldController.UserObject> {

    public UserTableCell(IObjectOpener<E, UserFieldController.UserObject> opener,
                         Function<ObjectsTableCell<E, UserFieldController.UserObject>, List<UserFieldController.UserObject>> objectCreator) {
        super(TextUtils.creteStringConverter(UserFieldController.UserObject::getTitle), opener, objectCreator);
    }

    @Override
    protected javafx.scene.Node createObjectNodeGraphics(E row, UserFieldController.UserObject obj) {
        // The icon ignores both the row and the user, so all users look alike.
        return new FontIcon("fth-user");
    }
}
