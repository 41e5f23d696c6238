/*
 * Autofills entries from another local library by searching that library's entries by title. The
 * autofill rules hold JSON options naming the source library by UUID. createExecutionContext
 * resolves that library and collects the source fields whose mapped destination is a string field.
 * executeRequest then runs a local search limited to that library, and executeExtraRequest passes
 * the collected field codes to each chosen entry. The config builder lets the user pick the source
 * library and stores its UUID as those options. The HTTP hooks parseResult and getQueryURL are not
 * used by this source and throw.
 */
package com.ixvara.mementofx.autofill.library;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LibrarySource extends DesktopAutoFillSourceBase {
    public static final String CODE = "library";


    @Override
    public String getObjectTitleId() {
        return "tab.entries";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("field.property.library");
    }

    @Override
    public String getTitle(AutofillRules rules) {
        // Shows the source library's title in place of a fixed name. An empty UUID, or a UUID
        // whose library is no longer in the database, shows the "library missing" string instead.
        String libUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;

        LocalLibrary localLibrary = StringUtils.isNotEmpty(libUUID) ? Database.DB.libraries().get(libUUID) : null;
        return localLibrary != null ? localLibrary.getTitle() : CommonStrings.getString("library.missing");
    }


    @Override
    public String getIconId() {
        return null;
    }

    @Override
    protected List<SourceProduct> parseResult(String string) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getQueryURL(String entryTitle, String token, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SourceProduct> executeRequest(String entryTitle, String token, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        // createExecutionContext returns null when the rules name no library or the library is
        // gone, so a search then yields no results.
        if (executionContext == null) {
            return Collections.emptyList();
        }

        // The cast requires a context built by this class's createExecutionContext.
        LibrarySourceExecutionContext librarySourceExecutionContext = (LibrarySourceExecutionContext) executionContext;
        SearchService searchService = new SearchService();
        // The filter holds only the source library's UUID, so entries from other libraries never
        // appear in the results.
        searchService.setFilter(Collections.singleton(librarySourceExecutionContext.library.getUuid()));
        return searchService.searchSync(entryTitle).stream().map(EntrySourceProduct::create).collect(Collectors.toList());
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public List<AutoFillSourceField> listSourceFields(AutofillRules rules) {
        List<AutoFillSourceField> sourceFields = new ArrayList<>();
        String libUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;
        if (libUUID != null) {
            for (FieldTemplate t : ModelUtils.getFields(libUUID)) {
                Class[] supportedClasses = createListSupportedClasses(t.getController());
                if (supportedClasses.length > 0 && t.getController().isCanHaveValue()) {
                    sourceFields.add(new LibrarySourceField(t, supportedClasses));
                }
            }
        }
        return sourceFields;
    }

    /**
     * Collects the classes of all field types that accept an exported value from sourceType. These
     * become the destination types allowed for that source field.
     */
    private Class[] createListSupportedClasses(FieldControllerBase sourceType) {
        return FieldControllerBase.listTypes().stream()
                    .filter(t -> t.isSupportInnerExportValueFrom(sourceType))
                    .map(Object::getClass)
                    .toArray(Class[]::new);
    }


    /**
     * Keyed by the template's UUID, and keeps the template so that the title converter can show
     * the template's title.
     */
    public static class LibrarySourceField extends AutoFillSourceField {
        FieldTemplate template;

        public LibrarySourceField(FieldTemplate template, Class... types) {
            super(template.getUuid(), types);
            this.template = template;
        }
    }

    @Override
    public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter() {
        return TextUtils.creteStringConverter(f -> ((LibrarySourceField)f).template.getTitle());
    }


    @Override
    public DesktopAutoFillSourceBase.SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
        String libUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;
        if (libUUID == null) {
            return null;
        }

        LocalLibrary sourceLibrary = Database.DB.libraries().get(libUUID);
        if (sourceLibrary == null) {
            return null;
        }

        Set<String> sourceTemplatesToString = new HashSet<>();
        // Indexes the destination library's templates by field number. If two templates share a
        // number, the later one wins.
        Map<Integer, FieldTemplate> destTemplates = ModelUtils.getFields(library.getUuid()).stream().collect(Collectors.toMap(FieldTemplate::getNumber, t -> t, (t1, t2) -> t2));
        for (Map.Entry<String, String> e : rules.getAutofillMap().entrySet()) {
            // Autofill map values are destination field numbers stored as text. A value that
            // cannot be parsed becomes -1 and is kept only if a template actually has that number.
            int destTemplateNumber = NumberUtils.toInt(e.getValue(), -1);
            // Only mappings into a StringFieldController are recorded. For example, value "7" is
            // recorded when destination template 7 is a string field, and skipped when it is an
            // integer field.
            if (destTemplates.containsKey(destTemplateNumber) && destTemplates.get(destTemplateNumber).getController() instanceof StringFieldController) {
                String sourceId = extractFieldCode(e.getKey());
                sourceTemplatesToString.add(sourceId);
            }
        }
        return new LibrarySourceExecutionContext(sourceLibrary, sourceTemplatesToString);
    }

    /**
     * Carries the resolved source library, a copy of its field templates taken at construction,
     * and the codes of the source fields mapped to string fields.
     */
    public static class LibrarySourceExecutionContext extends DesktopAutoFillSourceBase.SourceExecutionContext {
        private LocalLibrary library;
        private List<FieldTemplate> templates;
        private Set<String> sourceTemplatesToString;

        public LibrarySourceExecutionContext(LocalLibrary library, Set<String> sourceTemplatesToString) {
            this.library = library;
            this.sourceTemplatesToString = sourceTemplatesToString;
            this.templates = new ArrayList<>(ModelUtils.getFields(library.getUuid()));
        }
    }


    @Override
    public boolean isHaveExtraRequest(Object o) {
        return true;
    }

    @Override
    public void executeExtraRequest(SourceProduct sourceProduct, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws IOException {
        LibrarySourceExecutionContext librarySourceExecutionContext = (LibrarySourceExecutionContext) executionContext;
        EntrySourceProduct entrySourceProduct = (EntrySourceProduct) sourceProduct;
        // Gives the entry the source field codes whose destinations are string fields, as
        // collected in createExecutionContext.
        entrySourceProduct.appendFields(librarySourceExecutionContext.sourceTemplatesToString);
    }

    @Override
    public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
        return new IAddAutofillDataSourceConfig() {
            @Override
            public Node createConfigNode(SimpleBooleanProperty configDisableProperty) {
                // Lists only enabled libraries. The id set below is what getOptionsJson uses to
                // find this combo box again.
                ComboBox<LocalLibrary> choiceBox = new ComboBox<>(FXCollections.observableArrayList(Database.DB.listEnabledLibraries()));
                choiceBox.setConverter(new TitledObjectStringConverter<>());
                choiceBox.setMaxWidth(Double.POSITIVE_INFINITY);
                choiceBox.setId("libraries");
                // Preselects the first library so the configuration is usable right away when any
                // library exists.
                if (choiceBox.getItems().size() > 0) {
                    choiceBox.getSelectionModel().select(0);
                }
                // Keeps the configuration disabled while no library is selected, and enables it
                // once one is selected.
                configDisableProperty.bind(choiceBox.getSelectionModel().selectedItemProperty().isNull());
                VBox.setMargin(choiceBox, new Insets(5, 0, 0, 0));
                return new VBox(new Label(CommonStrings.getString("field.property.library")), choiceBox);
            }

            @Override
            public String getOptionsJson(Node node) {
                // Expects the node returned by createConfigNode, because it finds the combo box by
                // the "libraries" id. It stores only the selected library's UUID in the options
                // JSON.
                ComboBox<LocalLibrary> choiceBox = (ComboBox)node.lookup("#libraries");
                LibraryRulesJsonOptions options = new LibraryRulesJsonOptions();
                options.sourceLibUUID = choiceBox.getSelectionModel().getSelectedItem().getUuid();
                return new Gson().toJson(options);
            }
        };
    }

}
