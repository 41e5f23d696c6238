/*
 * Lets a window that holds an entry edit form receive autofill results. autofill looks up the
 * source for the event's rules and, if that source needs an extra request, waits for
 * AutofillExtraRequestService to succeed before filling. fillAutofillValues then walks the rule
 * map and writes each product value into the matching field editor of the form.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Map;
import java.util.logging.Logger;

import javafx.scene.Node;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A window holding an entry edit form, so field editors can reach the form's other fields, and
 * autofill can write a chosen product's values into them.
 */
public interface IEditEntryLayoutBuilderStage {
    Logger log = Logger.getLogger(IEditEntryLayoutBuilderStage.class.getName());

    EntryLayoutBuilder getEntryLayoutBuilder();

    /**
     * Fills the form's fields mapped by the event's rules with the product's values, after the
     * source's extra request where it needs one. Fields the form lacks are left alone.
     */
    default void autofill(AutoFillEvent event, Entry entry) {
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(event.getRules());
        if (source != null && source.isHaveExtraRequest(event.getExecutionContext())) {
            AutofillExtraRequestService service = new AutofillExtraRequestService(source, event.getProduct(), event.getExecutionContext());
            // Filling runs only on success, so a failed extra request fills nothing.
            service.setOnSucceeded(e -> fillAutofillValues(event, entry));
            service.start();
        } else {
            fillAutofillValues(event, entry);
        }
    }

    private void fillAutofillValues(AutoFillEvent event, Entry entry) {
        Map<String, String> values = event.getProduct().getValues();
        event.getRules().getAutofillMap().forEach((sourceField, fieldNumber) -> {
            // Product values are keyed by the field code extracted from the rule's source field
            // name.
            String value = values.get(AutoFillSourceBase.extractFieldCode(sourceField));
            // The target field number is kept as text; a non-numeric number becomes -1.
            EntryField field = entry.getFieldOptional(NumberUtils.toInt(fieldNumber, -1)).orElse(null);
            Node node = field != null ? getEntryLayoutBuilder().getFieldNode(field) : null;
            // Missing product values and fields without an editor node are skipped, which leaves
            // the form unchanged for them.
            if (value != null && node != null) {
                field.getController().setCardEditValue(field, node, value);
            }
        });
    }
}
