/*
 * Wraps one contact of a contact field for scripts as a chain: each object holds a name, phone and
 * email and links to the next contact, so a script walks the field with hasNext and next.
 */
package com.ixvara.mementofx.triggers.objects;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * One contact of a contact field, as scripts see it; next() walks to the field's next contact.
 */
public class JSContacts extends ScriptableObject {
    private String name;
    private String phone;
    private String email;
    private JSContacts next;

    public JSContacts() {
    }

    public JSContacts(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public String getClassName() {
        return "Contact";
    }

    @JSGetter
    public String fullName() {
        return name;
    }

    @JSGetter
    public String phone() {
        return phone;
    }

    @JSGetter
    public String email() {
        return email;
    }

    public void setNext(JSContacts next) {
        this.next = next;
    }

    @JSGetter
    public JSContacts next() {
        return next;
    }

    @JSGetter
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        // Whatever the hint, the contact converts to its name, so string use in a script shows the
        // full name.
        return name;
    }
}
