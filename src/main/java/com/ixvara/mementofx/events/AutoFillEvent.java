/*
 * Carries one autofill request to its listeners. It holds the entry field to fill, the product
 * from the source, the rules in force, the source's execution context and a scene. All five values
 * are set once in the constructor and only read afterwards, since no setters exist.
 */
package com.ixvara.mementofx.events;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.EntryField;

import javafx.scene.Scene;

public class AutoFillEvent {
    private EntryField field;
    private SourceProduct product;
    private AutofillRules rules;
    private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    private final Scene scene;

    /**
     * No argument is checked, so any getter may return null if the caller passed null.
     */
    public AutoFillEvent(EntryField field, SourceProduct product, AutofillRules rules, DesktopAutoFillSourceBase.SourceExecutionContext executionContext, Scene scene) {
        this.field = field;
        this.product = product;
        this.rules = rules;
        this.executionContext = executionContext;
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    public SourceProduct getProduct() {
        return product;
    }

    public AutofillRules getRules() {
        return rules;
    }

    public EntryField getField() {
        return field;
    }

    public DesktopAutoFillSourceBase.SourceExecutionContext getExecutionContext() {
        return executionContext;
    }
}
