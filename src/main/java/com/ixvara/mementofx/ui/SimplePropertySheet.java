/*
 * A ControlsFX PropertySheet preset to list its items by name, with no search box or mode
 * switcher, editing them through FieldsPropertyEditorFactory.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;

import org.controlsfx.control.PropertySheet;

/**
 * Property sheet without search box and mode switcher, listing its items by name.
 */
public class SimplePropertySheet extends PropertySheet {

    public SimplePropertySheet() {
        setSearchBoxVisible(false);
        setModeSwitcherVisible(false);
        setMode(Mode.NAME);
        setPropertyEditorFactory(new FieldsPropertyEditorFactory());
    }
}
