/*
 * Gives radio button fields their own content dependency code, reusing the choice rules.
 */
package com.ixvara.mementofx.depends;

/**
 * Content dependency of a radiobuttons field.
 */
public class RadioButtonsContentDependType extends ChoiceContentDependType {
    @Override
    public String getCode() {
        return "radio_content";
    }
}
