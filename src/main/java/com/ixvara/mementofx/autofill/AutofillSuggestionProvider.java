/*
 * Serves suggestions for an auto-completion binding: call runs the source's request with the typed
 * text and then passes the result to an optional listener.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Asks an autofill source for products matching the typed text. Failures are logged and give no
 * suggestions; the call listener sees every result.
 */
public class AutofillSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<SourceProduct>> {
    private static final Logger log = Logger.getLogger(AutofillSuggestionProvider.class.getName());

    private final DesktopAutoFillSourceBase source;
    private final DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    /**
     * Passed unchanged to the source as the request format; the sources here treat "barcode" or
     * null specially.
     */
    private final String format;
    /**
     * Optional; null means no one is told.
     */
    private Consumer<Collection<SourceProduct>> callListener;

    public AutofillSuggestionProvider(DesktopAutoFillSourceBase source, DesktopAutoFillSourceBase.SourceExecutionContext executionContext, String format) {
        this.source = source;
        this.executionContext = executionContext;
        this.format = format;
    }

    public void setCallListener(Consumer<Collection<SourceProduct>> callListener) {
        this.callListener = callListener;
    }

    /**
     * Never throws for a failed request and never returns null, since a failure is replaced by an
     * empty list.
     */
    @Override
    public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest request) {
        Collection<SourceProduct> result;
        try {
            result = source.executeRequest(request.getUserText(), format, executionContext);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't get autofill suggestions from " + source.getCode(), e);
            result = Collections.emptyList();
        }
        // Runs on the thread that called call, after every request, including failed ones that
        // give an empty list.
        if (callListener != null) {
            callListener.accept(result);
        }
        return result;
    }
}
