/*
 * Saves one string argument template into a Trigger through ActionScriptAttributes and reads it
 * back, checking that the template's controller returns as a StringFieldController and not as some
 * other controller type.
 */
package com.ixvara.mementofx.script;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActionScriptAttributesTest {

    @Test
    void savedArgumentsGetTheirFieldTypeBack() {
        Trigger action = new Trigger();
        new ActionScriptAttributes().setArgumentsTemplates(List.of(new FieldTemplate("a1", "Name", new StringFieldController(), "lib"))).save(action);
        assertInstanceOf(StringFieldController.class, ActionScriptAttributes.get(action).getArgumentsTemplates().get(0).getController());
    }
}
