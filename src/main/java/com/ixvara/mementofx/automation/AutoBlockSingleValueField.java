/*
 * Holds one picked expression in a read-only field that can be changed only through the values
 * popup. The bound property follows an internal expression property rather than the displayed
 * text, so the text field can show a formatted form while the property keeps the raw expression.
 */
package com.ixvara.mementofx.automation;

import java.util.function.Supplier;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.kordamp.ikonli.javafx.FontIcon;

public class AutoBlockSingleValueField extends AutoBlockValueField {

    private final SimpleStringProperty originalValue;
    private final Supplier<IAutoBlockValuesSource> valuesSource;

    public AutoBlockSingleValueField(String name,
                                     StringProperty value,
                                     Supplier<IAutoBlockValuesSource> valuesSource) {
        super(name, value, valuesSource, true);

        // Seeded from the incoming value so the property keeps its current expression until the
        // user picks another.
        originalValue = new SimpleStringProperty(value.getValue());
        this.valuesSource = valuesSource;
        /**
         * bind lifetime is same as custom text field.
         * time magic: double bind: first call unbind & bind for parameter changes event,
         *  and second bind for this class internal changes
         */
        value.unbind();
        value.bind(originalValue);
        // Disabling the field means direct typing cannot make the display and the stored
        // expression differ.
        getCustomTextField().setDisable(true);
        getInsertButton().setGraphic(new FontIcon("fth-edit"));

        // Uses the values source as a formatter when it also implements the formatter interface,
        // and identity otherwise.
        IAutoBlockValuesFormatter formatter = (valuesSource.get() instanceof IAutoBlockValuesFormatter f) ? f : s -> s;
        getCustomTextField().setText(formatter.format(value.getValue()));
    }

    @Override
    protected void onSelectValue(AutoBlockValueItem valueItem) {
        originalValue.set(valueItem.getExpression());

        IAutoBlockValuesFormatter formatter = (valuesSource.get() instanceof IAutoBlockValuesFormatter f) ? f : s -> s;
        getCustomTextField().setText(formatter.format(valueItem.getExpression()));
    }

}
