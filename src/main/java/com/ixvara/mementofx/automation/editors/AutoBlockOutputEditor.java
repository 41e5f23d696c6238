/*
 * Holds a block output's alias and share flag and shows them as a labeled text field plus a check
 * box. The constructor binds the view model's properties to those controls, and createOutput later
 * snapshots their current values into a new output object.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AutoBlockOutputEditor extends VBox {

    /**
     * Implemented by block view models that produce an output variable; the share flag decides
     * whether that variable is global.
     */
    public interface IOutputVariableHost {
        AutoVariable createOutputVariable();
        boolean isGlobalOutputVariable();
    }

    public static class AutoBlockOutputViewModel {
        private final SimpleStringProperty alias;
        private final SimpleBooleanProperty share;

        public AutoBlockOutputViewModel(AutoBlockOutput output) {
            this.alias = new SimpleStringProperty(output.alias);
            this.share = new SimpleBooleanProperty(output.share);
        }

        public AutoBlockOutput createOutput() {
            return new AutoBlockOutput(alias.get(), share.get());
        }

        public SimpleBooleanProperty shareProperty() {
            return share;
        }
    }

    public AutoBlockOutputEditor(AutoBlockOutputViewModel model) {
        super(5);
        getChildren().add(new Label(CommonStrings.getString("auto.output.alias")));
        TextField aliasField = new TextField(model.alias.get());
        // Unbinding first lets this editor take over a view model that an earlier editor was bound
        // to.
        model.alias.unbind();
        model.alias.bind(aliasField.textProperty());
        getChildren().add(aliasField);
        CheckBox shareBox = new CheckBox(CommonStrings.getString("auto.output.share"));
        shareBox.setSelected(model.share.get());
        model.share.unbind();
        model.share.bind(shareBox.selectedProperty());
        getChildren().add(shareBox);
    }


}
