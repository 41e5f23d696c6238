/*
 * Gives tree fields their own content dependency code, reusing the choice rules.
 */
package com.ixvara.mementofx.depends;

/**
 * Content dependency of a tree field.
 */
public class TreeContentDependType extends ChoiceContentDependType {
    @Override
    public String getCode() {
        return "tree_content";
    }
}
