/*
 * Dialog body for picking an autofill data source, the text field it fills and any settings the
 * source needs. init fills both choice boxes and selects the first source. Every source change
 * rebuilds the settings area and links configDisableProperty to the new settings node. The add
 * button stays disabled until a source and a field are chosen and the settings do not report
 * themselves incomplete, and getResult returns the chosen pair.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillDataSourceController implements Initializable {
    public ChoiceBox<DesktopAutoFillSourceBase> dataSource;
    public ChoiceBox<FieldTemplate> inputField;
    public Button addSourceButton;

    public VBox configContainer;

    /**
     * Handed to the current source's config node, which may set it or bind it to block adding;
     * reset to false whenever the source changes.
     */
    public SimpleBooleanProperty configDisableProperty = new SimpleBooleanProperty(false);

    public void init(List<FieldTemplate> templates) {
        dataSource.setItems(FXCollections.observableArrayList(DesktopAutoFillSourceBase.listSources()));
        dataSource.setConverter(TextUtils.creteStringConverter(s -> s.getFullTitle(" / ")));
        // Only fields with a StringFieldController and no autofill rules yet are offered.
        inputField.setItems(FXCollections.observableArrayList(
                templates.stream()
                    .filter(t -> t.getController() instanceof StringFieldController)
                    .filter(t -> ((StringFieldController)t.getController()).getAutofillRules(t) == null)
                    .collect(Collectors.toList())));

        inputField.setConverter(new TitledObjectStringConverter<>());

        addSourceButton.disableProperty().bind(getDisableBinding());

        dataSource.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            configContainer.getChildren().clear();
            // Unbinding comes first because setting a bound property throws, and the previous
            // config node may have bound it.
            configDisableProperty.unbind();
            configDisableProperty.set(false);
            IAddAutofillDataSourceConfig configBuilder = newValue.getDataSourceConfigBuilder();
            if (configBuilder != null) {
                Node configNode = configBuilder.createConfigNode(configDisableProperty);
                if (configNode != null) {
                    configContainer.getChildren().add(configNode);
                }
            }
        }));
        // Selected after the listener is attached, so the first source's config node is built too.
        dataSource.getSelectionModel().select(0);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The settings area shows only when a source supplied a config node, and managed follows
        // visible, so an empty area takes no layout space.
        configContainer.visibleProperty().bind(Bindings.isNotEmpty(configContainer.getChildren()));
        configContainer.managedProperty().bind(configContainer.visibleProperty());
    }

    public BooleanBinding getDisableBinding() {
        return Bindings.or(dataSource.valueProperty().isNull(),
                Bindings.or(inputField.valueProperty().isNull(), configDisableProperty));
    }

    public Pair<DesktopAutoFillSourceBase, FieldTemplate> getResult() {
        return new Pair<>(dataSource.getValue(), inputField.getValue());
    }

    public Button getAddSourceButton() {
        return addSourceButton;
    }

    /**
     * Returns the current source's config node, or null when the source had none.
     */
    public Node getConfigNode() {
        return configContainer.getChildren().size() > 0 ? configContainer.getChildren().get(0) : null;
    }
}
