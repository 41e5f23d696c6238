/*
 * Gives checkbox fields their own content dependency code, reusing the choice content rules.
 */
package com.ixvara.mementofx.depends;

/**
 * Content dependency of a checkboxes field.
 */
public class CheckBoxesContentDependType extends ChoiceContentDependType {
    @Override
    public String getCode() {
        return "checkboxes_content";
    }
}
