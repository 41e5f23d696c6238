/*
 * Represents a field that holds no value and appears in the entry card as a collapsible section
 * heading. The heading uses the template title, and a non-empty hint is shown as wrapped grey text
 * inside the pane. A collapsed-by-default flag is stored as the int 1 in the template's first
 * content and is exposed in the field properties next to the hint. The other overrides report no
 * value and turn off sorting, grouping, uniqueness, readonly, description, export and shadow type.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

/**
 * Subheader field, shown as a collapsible titled pane.
 */
public class SubheaderFieldController extends FieldControllerBase {

    @Override
    public String getCode() {
        return "ft_subheader";
    }

    @Override
    public String getStringValue(EntryField field) {
        // Returns the template title, so every entry yields the same string.
        return field.getTemplate().getTitle();
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Always reports a non-empty value, even though the field stores nothing.
        return false;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        TitledPane titledPane = new TitledPane();
        titledPane.setText(field.getTemplate().getTitle());

        VBox content = new VBox(5);
        // The hint label is only added when a hint exists; otherwise the pane's content is an
        // empty VBox.
        if (StringUtils.isNotEmpty(field.getTemplate().getHint())) {
            Label hintLabel = new Label(field.getTemplate().getHint());
            hintLabel.setAlignment(Pos.BASELINE_LEFT);
            hintLabel.setWrapText(true);
            hintLabel.setStyle("-fx-font-size:12; -fx-text-fill: #777777");
            hintLabel.setPadding(new Insets(0,0,5,0));
            content.getChildren().add(hintLabel);
        }
        titledPane.setContent(content);
        titledPane.setCollapsible(true);
        titledPane.setMaxWidth(Double.MAX_VALUE);
        // The pane starts expanded unless the template's flag is set.
        titledPane.setExpanded(!isCollapsedByDefault(field.getTemplate()));
        return titledPane;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Every pair compares equal, since the field carries no value.
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.type.subheader";
    }

    public boolean isCollapsedByDefault(FieldTemplate template) {
        // Requires the template to have at least one content; any value other than 1, including
        // null, means expanded.
        return Objects.equals(template.getContents().get(0).getIntContent(), Integer.valueOf(1));
    }

    public void setCollapsedByDefault(FieldTemplate template, boolean value) {
        // Writes 1 for collapsed and 0 for expanded into the first content.
        template.getContents().get(0).setIntContent(value ? 1 : 0);
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.NONE;
    }

    @Override
    public FieldUsage[] listRoles() {
        // NOT_USAGE is the only role, so the field cannot serve any usage role.
        return new FieldUsage[] { FieldUsage.NOT_USAGE };
    }

    @Override
    public boolean isCanHaveValue() {
        return false;
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldType) {
        return false;
    }

    @Override
    public String getIconId() {
        return "mdi2s-subtitles-outline";
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        var propertiesBuilder = new FieldPropertiesBuilder();
        propertiesBuilder = propertiesBuilder.addHint(template);
        // The property editor writes straight into the template through setCollapsedByDefault.
        propertiesBuilder.add("collapsed_by_default", Boolean.class,
                isCollapsedByDefault(template), b -> setCollapsedByDefault(template, b));
        return propertiesBuilder.build();
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        // Returns no shadow type for this field.
        return null;
    }

    @Override
    public boolean isSupportDescription() {
        return false;
    }
}
