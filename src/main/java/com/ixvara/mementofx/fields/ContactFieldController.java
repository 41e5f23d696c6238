/*
 * Handles a field holding contact objects encoded as URIs whose authority is the contact
 * authority; URIs with any other authority yield no object. Each contact's name, phone and email
 * are read from the URI's keyed query parameters by GenericUrl. The base class supplies the object
 * list, which this controller turns into card views (name plus a dialable phone link), table cells
 * and a linked chain of script objects.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.ui.table.ContactTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ContactFieldController extends ObjectFieldControllerBase<ContactFieldController.ContactObject> {

    @Override
    public String getTitle() {
        return "field.type.contact";
    }

    @Override
    protected ContactObject getURIObject(URI uri) {
        // Returning null for other authorities marks the URI as not a contact.
        return isContactUri(uri) ? new ContactObject(uri) : null;
    }

    @Override
    protected Node createObjectViewNode(EntryField field, ContactObject obj, Pane parent) {
        Label title = new Label(obj.name);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);

        HyperlinkLabel phone = new HyperlinkLabel("["+obj.phone+"]");
        phone.setStyle("-fx-font-size:12;");
        // Clicking the bracketed phone link opens a "tel:" URI built from the stored number.
        phone.setOnAction(event -> URIUtils.openURI("tel:" + obj.phone));

        VBox vbox = new VBox(title, phone);
        return  vbox;
    }

    @Override
    protected URI getObjectURI(ContactObject obj) {
        return obj.toURI();
    }

    @Override
    protected ObjectsTableCell<Entry, ContactObject> createTableCell(FieldTemplate field) {
        // The handler does nothing, so interacting with a contact in the table has no effect.
        return new ContactTableCell<>((entry, contactObject, anchor) -> {
        });
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        // No node is offered for adding a new contact in the card editor.
        return null;
    }

    @Override
    public String getCode() {
        return "ft_contact";
    }

    private boolean isContactUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), ContactObject.AUTHORITY);
    }

    public static class ContactObject extends GenericUrl implements ITitledObject {
        public static final String AUTHORITY = "com.ixvara.droidbase.people";
        @Key("n")
        String name;
        @Key("p")
        String phone;
        @Key("e")
        String email;

        public ContactObject(URI uri) {
            super(uri);
        }

        @Override
        public String getTitle() {
            return name;
        }

    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each script object gets the scope as its parent and that scope's object prototype before
        // it is handed to scripts.
        List<JSContacts> jsContacts = getObjects(field).stream().map(c -> new JSContacts(c.name, c.phone, c.email)).
                peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope)).
                collect(Collectors.toList());
        // chain the contacts so scripts can walk them from the first one
        for(int i=0; i<jsContacts.size()-1; i++) {
            jsContacts.get(i).setNext(jsContacts.get(i+1));
        }
        // With three contacts the loop links 0 to 1 and 1 to 2 and the first is returned; with
        // none the loop bound is -1, the loop is skipped and null is returned.
        return jsContacts.size() > 0 ? jsContacts.get(0) : null;
    }

    @Override
    public String getIconId() {
        return "mdi2c-contacts-outline";
    }
}
