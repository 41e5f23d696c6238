/*
 * Builds the settings panel for a card report template on top of the shared report settings. init
 * fills property sheets for field titles, field values, images and page titles, and each item
 * writes straight back into the CardReportTemplate. It then builds the Links tab. There is one row
 * for each link field of this library that points into an existing, readable library, and one row
 * for each template in masterLinkTemplates. Each row offers "default", optional extra choices and
 * the other library's table report templates, and saves the chosen id in the template's
 * linked-report map under the field's UUID. The Links tab is removed when both lists end up empty.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FontPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.CardReportTemplate;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class SimpleReportCardConfigController extends SimpleReportConfigControllerBase {
    public PropertySheet fieldTitleProperties;
    public PropertySheet fieldValueProperties;
    public PropertySheet pageTitleProperties;
    public SimplePropertySheet linksToProperties;
    public SimplePropertySheet linksFromProperties;
    public Label linksToLabel;
    public Label linksFromLabel;
    public Separator linksFromSeparator;
    public Tab linksTab;
    public TabPane tabs;
    public Label pageTitlePropertiesTitle;
    public SimplePropertySheet fieldImageProperties;

    /**
     * Bit flags telling getLinkTemplatesAllowValues which choices to add after "default". They can
     * be OR'ed: NONE_ITEM | NAMES_ITEM is 3 and adds both.
     */
    private static final int NONE_ITEM          = 1 << 0;
    private static final int NAMES_ITEM         = 1 << 1;

    public void init(final LocalLibrary library, CardReportTemplate reportListItem, List<FieldTemplate> masterLinkTemplates) {
        // The base init runs first and sets up the name, favorites, page, title and
        // field-selection controls.
        super.init(library, reportListItem);
        fieldTitleProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        fieldValueProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        initCommonFieldsProperties(reportListItem);
        initPagesTitleProperties(library, reportListItem);

        // Each label shows only while its sheet has rows, and managed follows visible so a hidden
        // label takes no layout space. These bindings are made before the rows are added, so they
        // track the additions below.
        linksToLabel.visibleProperty().bind(Bindings.isNotEmpty(linksToProperties.getItems()));
        linksToLabel.managedProperty().bind(linksToLabel.visibleProperty());

        linksFromLabel.visibleProperty().bind(Bindings.isNotEmpty(linksFromProperties.getItems()));
        linksFromLabel.managedProperty().bind(linksFromLabel.visibleProperty());

        // The separator follows the links-to label and shows whenever there is at least one
        // outgoing link row.
        linksFromSeparator.visibleProperty().bind(linksToLabel.visibleProperty());
        linksFromProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        linksToProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // Outgoing links get a row titled "field > library". Each part is cut by abbreviate to at
        // most 16 characters, so a 20-character title becomes its first 13 characters followed by
        // "...".
        ModelUtils.getFields(library.getUuid()).stream()
              .filter(t -> t.getController() instanceof LinkToEntryFieldController)
              .forEach(t -> {
                    final LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(t));
                    if(slaveLibrary != null && new LibraryAccessManager(slaveLibrary).canRead().get()) {

                        linksToProperties.getItems().add(createLinkReportTemplateProperty(reportListItem,
                              StringUtils.abbreviate(t.getTitle(), 16) + " > " + StringUtils.abbreviate(slaveLibrary.getTitle(), 16), t, slaveLibrary, NAMES_ITEM));
                    }
              });

        // Incoming links: each template is a link field in another library, titled "library /
        // field". These rows offer "none" where outgoing rows offer "names".
        masterLinkTemplates.forEach(t -> {
            final LocalLibrary masterLibrary = Database.DB.libraries().get(t.getLibUUID());

            linksFromProperties.getItems().add(createLinkReportTemplateProperty(reportListItem,
                  StringUtils.abbreviate(masterLibrary.getTitle(), 16) + " / " + StringUtils.abbreviate(t.getTitle(), 16), t, masterLibrary, NONE_ITEM));
        });

        // With no link rows in either direction, the Links tab is dropped instead of showing
        // empty.
        if(linksFromProperties.getItems().isEmpty() && linksToProperties.getItems().isEmpty()){
            tabs.getTabs().remove(linksTab);
        }
    }

    /**
     * Font items write through setter references. The other items are bean properties found by
     * name, so each string must match a property of CardReportTemplate.
     */
    private void initCommonFieldsProperties(CardReportTemplate reportListItem) {
        fieldTitleProperties.getItems().add(new FontPropertyItem("font", reportListItem.getFieldLabelFont(), reportListItem::setFieldLabelFont));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldLabelColor", CommonStrings.getString("report.property.color")));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldTitlePosition", CommonStrings.getString("report.property.field.title.position")));

        fieldValueProperties.getItems().add(new FontPropertyItem("font", reportListItem.getFieldValueFont(), reportListItem::setFieldValueFont));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldValueColor", CommonStrings.getString("report.property.color")));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "displayEmptyFields", CommonStrings.getString("report.property.field.display.empty")));

        fieldImageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "imageResize", CommonStrings.getString("report.property.image.image_resize")));
        fieldImageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "imageMaxWidth", CommonStrings.getString("report.property.image.max_width")));
        fieldImageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "imageMaxHeight", CommonStrings.getString("report.property.image.max_height")));
    }

    private void initPagesTitleProperties(LocalLibrary library, CardReportTemplate reportListItem) {
        pageTitleProperties.getItems().add(new FontPropertyItem("font", reportListItem.getPageLabelFont(), reportListItem::setPageLabelFont));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageLabelColor", CommonStrings.getString("report.property.color")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageTitleAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageTitleUnderline", CommonStrings.getString("report.property.page.underline")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pagePosition", CommonStrings.getString("report.property.page.position")));

        // Page-title settings appear only when the library's entry pages are not a single page.
        // Visibility and managed are set once from the library options, not bound.
        pageTitleProperties.setVisible(!EntryPages.fromJson(library.getOptions().mEntryPages).isSinglePage());
        pageTitlePropertiesTitle.setVisible(pageTitleProperties.isVisible());

        pageTitleProperties.setManaged(pageTitleProperties.isVisible());
        pageTitlePropertiesTitle.setManaged(pageTitleProperties.isVisible());
    }

    /**
     * Looks up the stored choice for the field's UUID, or "default" when none is stored. If the
     * stored id is no longer among the choices, the row falls back to the first choice, which is
     * always "default". The saver writes each new choice's id back under the same UUID.
     */
    @NotNull
    private RelationDisplayPropertyItem createLinkReportTemplateProperty(CardReportTemplate reportListItem, String propertyTitle, FieldTemplate t, LocalLibrary slaveLibrary, int extraItems) {
        List<ReportTemplatesStorage.ReportTemplateRef> templateRefs = getLinkTemplatesAllowValues(slaveLibrary, extraItems);
        String selectedRefId = MapUtils.getString(reportListItem.getLinkedReportTemplates(), t.getUuid(), "default");

        ReportTemplatesStorage.ReportTemplateRef selectedRef =
              templateRefs.stream().filter(r->r.getId().equals(selectedRefId)).findFirst().orElse(templateRefs.get(0));

        return new RelationDisplayPropertyItem(propertyTitle, selectedRef, r-> reportListItem.getLinkedReportTemplates().put(t.getUuid(), r.getId()), templateRefs);
    }

    /**
     * Choices come in order: "default", then "none" and/or "names" as the flags ask, then the
     * library's stored refs whose report class is TableReportTemplate, in loadRefs order. Refs of
     * any other report class are left out.
     */
    private List<ReportTemplatesStorage.ReportTemplateRef> getLinkTemplatesAllowValues(final LocalLibrary forLibrary, int extraItems) {
        final List<ReportTemplatesStorage.ReportTemplateRef> refs = new ArrayList<>();
        refs.add(new ReportTemplatesStorage.ReportTemplateRef("default", CommonStrings.getString("report.links.template.default"), String.class));
        if((extraItems & NONE_ITEM) != 0) {
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("none", CommonStrings.getString("none"), String.class));
        }
        if((extraItems & NAMES_ITEM) != 0) {
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("names", CommonStrings.getString("report.links.template.names"), String.class));
        }

        new ReportTemplatesStorage(forLibrary.getUuid()).loadRefs().stream()
              .filter(r-> r.getReportClass().equals(TableReportTemplate.class))
              .forEach(refs::add);

        return refs;
    }

    /**
     * A single-choice property whose displayed name is the link row title given at construction.
     * Its constructor is private, so only this controller creates these items.
     */
    public static class RelationDisplayPropertyItem extends SingleChoiceFieldPropertyItem {
        private String relationName;

        private RelationDisplayPropertyItem(String name, ReportTemplatesStorage.ReportTemplateRef value, Consumer<ReportTemplatesStorage.ReportTemplateRef> saver,
                                            Collection<ReportTemplatesStorage.ReportTemplateRef> allowValues) {
            // observableArrayList copies the choices into a new observable list for the editor.
            super(name, ReportTemplatesStorage.ReportTemplateRef.class, value, saver, FXCollections.observableArrayList(allowValues), new TitledObjectStringConverter<>());
            this.relationName = name;
        }

        @Override
        public String getName() {
            return relationName;
        }
    }
}
