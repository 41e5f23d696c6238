/*
 * Runs a source's extra request for one chosen product as a JavaFX service, so the details load
 * off the UI thread.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Fetches the details of a chosen product in the background (the source's extra request).
 */
public class AutofillExtraRequestService extends Service<SourceProduct> {
    /**
     * The source, product and context are fixed at construction, so each restart repeats the
     * request for the same product.
     */
    private final DesktopAutoFillSourceBase source;
    private final SourceProduct product;
    private final DesktopAutoFillSourceBase.SourceExecutionContext executionContext;

    public AutofillExtraRequestService(DesktopAutoFillSourceBase source, SourceProduct product, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        this.source = source;
        this.product = product;
        this.executionContext = executionContext;
    }

    @Override
    protected Task<SourceProduct> createTask() {
        return new Task<>() {
            @Override
            protected SourceProduct call() throws Exception {
                // The extra request adds its values to this product object, so the task returns
                // the same instance, now filled.
                source.executeExtraRequest(product, executionContext);
                // Failures thrown above end the task in the failed state instead of returning.
                return product;
            }
        };
    }
}
