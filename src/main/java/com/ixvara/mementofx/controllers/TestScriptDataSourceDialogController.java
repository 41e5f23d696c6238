/*
 * Tests an autofill data source from a dialog. init looks up the source for the given rules,
 * builds an execution context for the library with the given UUID, and binds query completion on
 * queryField. Each batch of suggestions and each chosen completion is written to outputList,
 * newest at the top. init also attaches a handler to the trigger-script logger so script log
 * records appear in the same list; removeLogHandler detaches it and clearOutput empties the list.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.AutofillSuggestionProvider;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;

import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.AutoCompletionBinding;

public class TestScriptDataSourceDialogController extends VBox {
    public CustomTextField queryField;
    public ListView<String> outputList;

    /**
     * Backs outputList. Every writer inserts at index 0, so the newest entry is shown first.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    private DesktopAutoFillSourceBase source;
    private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
    private AutofillCompletionTextBinding binding;

    /**
     * Call once with the rules under test and a library UUID. The UUID must name a local library,
     * because the lookup result is cast to LocalLibrary.
     */
    public void init(AutofillRules autofillRules, String libUUID) {
        this.source = DesktopAutoFillSourceBase.getSource(autofillRules);
        this.executionContext = source.createExecutionContext(autofillRules,
                (LocalLibrary) Database.DB.libraries().get(libUUID));

        binding = new AutofillCompletionTextBinding(queryField, source,
                new SuggestionProvider(source,executionContext));

        binding.setOnAutoCompleted(this::onCompletion);

        outputList.setItems(logs);

        // The handler stays on the shared logger until removeLogHandler is called, so whoever
        // closes the dialog must call it to stop log records reaching this list.
        TriggerScriptScope.log.addHandler(logHandler);
    }

    /**
     * Wraps the base provider only to log each result batch; the batch is returned unchanged to
     * the completion binding.
     */
    private class SuggestionProvider extends AutofillSuggestionProvider {
        SuggestionProvider(DesktopAutoFillSourceBase aSourceScope, DesktopAutoFillSourceBase.SourceExecutionContext aExecutionContext) {
            super(aSourceScope, aExecutionContext, "text");
        }

        @Override
        public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
            final Collection<SourceProduct> result = super.call(param);
            // The list change is posted to the FX application thread because logs backs a visible
            // ListView and ControlsFX runs suggestion requests on a background thread.
            Platform.runLater(() -> printProducts(result));
            return result;
        }
    }

    /**
     * When the source needs a second request for the chosen item, the service runs it and the same
     * completion object is printed once it succeeds; if the request fails, nothing is printed.
     * Otherwise the completion is printed at once.
     */
    private void onCompletion(AutoCompletionTextBinding2.AutoCompletionEvent<SourceProduct> event) {
        if (source.isHaveExtraRequest(executionContext)) {
            final AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getCompletion(), executionContext);
            extraRequest.setOnSucceeded(e -> printProduct(event.getCompletion()));
            extraRequest.start();
        } else {
            printProduct(event.getCompletion());
        }
    }

    /**
     * Writes one entry for the whole batch, with one bracketed line per product. For example,
     * products with values {title=A} and {title=B, pages=10} give "Received:\n[title:A]\n[title:B,
     * pages:10]\n". Pair order follows the map's iteration order, and an empty batch gives
     * "Received: empty".
     */
    private void printProducts(Collection<SourceProduct> products) {
        if (products.size() == 0) {
            logs.add(0, "Received: empty");
        } else {
            StringBuilder str = new StringBuilder("Received:\n");
            for (SourceProduct p : products) {
                str.append("[").append(p.getValues().entrySet()
                        .stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(", ")))
                        .append("]");
                str.append("\n");
            }
            logs.add(0, str.toString());
        }
    }

    /**
     * Uses the same key:value format as printProducts, but for a single product prefixed with
     * "Selected: ".
     */
    private void printProduct(SourceProduct p) {
        StringBuilder str = new StringBuilder("Selected: ");
            str.append("[")
                    .append(p.getValues().entrySet()
                            .stream()
                            .map(e -> e.getKey() + ":" + e.getValue())
                            .collect(Collectors.joining(", ")))
                    .append("]");
        logs.add(0, str.toString());
    }

    public void clearOutput() {
        logs.clear();
    }

    /**
     * Detaches the handler added in init; after this, script log records no longer reach the list.
     */
    public void removeLogHandler() {
        TriggerScriptScope.log.removeHandler(logHandler);
    }

    /**
     * Formats each record with the triggers log formatter and inserts it on the FX thread, because
     * publish runs on whichever thread logged the record. flush and close do nothing, since
     * records go straight into the list.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(() -> logs.add(0, TriggersController.logFormatter.format(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };
}
