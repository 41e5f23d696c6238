/*
 * Stores, edits and shows plain text field values, encrypting the content string whenever
 * LibraryCryptManager returns an encryptor for the template's library UUID. Reads go through
 * getDecryptedStringContent, and writes go through setTextToContent or createDefaultEmptyContent.
 * Template options live in two places: autocomplete and single-line are bits packed into the
 * template content's int value, and the input mask is kept in JSON options. createCardEdit builds
 * either a single-line field or a growing TextArea. createTableColumn builds the matching cell and
 * reloads autocomplete suggestions after each committed edit. Subclasses can switch option groups
 * off through the protected isHave… and isAllowMask hooks.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.properties.CustomTextPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.StringFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.MaskedTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.MaskedFieldTableCell;
import com.ixvara.mementofx.ui.table.MultiLineTextTableCell;
import com.ixvara.mementofx.ui.table.StringFieldTableCell;
import com.ixvara.mementofx.utils.AlphanumComparator;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TasksUtils;
import com.ixvara.resources.CommonStrings;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.kordamp.ikonli.javafx.FontIcon;

public class StringFieldController extends FieldControllerBase
        implements IIndexField, ICalcValue, IImportedField, IValidatedField {
    /**
     * Lowest row count a multi-line TextArea may start with.
     */
    private static final int DEFAULT_AREA_ROW_COUNT = 1;
    /**
     * Bit indices into the int option set read by getExOptionsBitSet; getFieldProperties writes
     * bits 0 and 1 by literal index, so these positions must not move.
     */
    private static final int OPTIONS_BIT_AUTOFILL = 0;
    private static final int OPTIONS_BIT_SINGLELINE = 1;
    private static final int OPTIONS_BIT_CAP_SENTENCES = 2;
    private static final int OPTIONS_BIT_CAP_WORDS = 3;
    private static final int OPTIONS_BIT_CAP_ALL = 4;

    @Override
    public String getTitle() {
        return "field.type.string";
    }

    @Override
    public String getCode() {
        return "ft_string";
    }

    @Override
    public String getStringValue(EntryField field) {
        return getDecryptedStringContent(field);
    }

    /**
     * When the library has no encryptor, the stored string is returned as is; otherwise it goes
     * through decryptSafe.
     */
    public String getDecryptedStringContent(EntryField field) {
        String str = field.getContent().getStringContent();
        CryptoHelper encryptor = getEncryptor(field);
        return encryptor == null ? str : encryptor.decryptSafe(str);
    }

    protected CryptoHelper getEncryptor(EntryField field) {
        return getEncryptor(field.getTemplate());
    }

    private CryptoHelper getEncryptor(FieldTemplate template) {
        return LibraryCryptManager.INSTANCE.getEncryptor(template.getLibUUID());
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Checks the stored, possibly encrypted string directly, so no decryption is done just to
        // test for emptiness.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        String value = getStringValue(field);
        // Values longer than 65 characters put the title above the value: a 66-character value
        // gives ABOVE, and a 65-character one gives LEFT.
        return value != null && value.length() > 65
                ? FieldTitlePosition.ABOVE : FieldTitlePosition.LEFT;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // The template keeps the default value unencrypted, and it is encrypted separately for
        // each new content; when default values are disabled, the content stays empty.
        if (isHaveDefaultValueOptions()) {
            String defaultValue = template.getContent().getStringContent();
            try {
                CryptoHelper encryptor = getEncryptor(template);
                content.setStringContent(encryptor == null ? defaultValue
                        : encryptor.encrypt(defaultValue));
            } catch (CryptoHelperException throwables) {
                // Encryption failures surface as unchecked exceptions, so callers creating entries
                // get no checked error to handle.
                throw new RuntimeException("Can't encrypt field", throwables);
            }
        }
        return content;
    }

    protected boolean isHaveSingleLineOptions() {
        return true;
    }

    protected boolean isHaveAutocompleteOptions() {
        return true;
    }

    protected boolean isHaveDefaultValueOptions() {
        return true;
    }

    protected String getEditFieldImage(EntryField field) {
        return null;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        var autofillRules = getAutofillRules(field.getTemplate());
        String value = getStringValue(field);
        boolean autocomplete = isWithAutocomplete(field.getTemplate());
        var options = (StringFieldJsonOptions)getJsonOptions(field.getTemplate());
        boolean haveMask = isAllowMask()
                && StringUtils.isNotEmpty(options.mask);
        TextInputControl textField;
        // Any of these four conditions forces a single-line control, because autofill,
        // autocompletion and masks are attached to a text field, not a TextArea.
        if (isSingleLine(field.getTemplate()) || autofillRules != null || autocomplete || haveMask) {
            textField = haveMask ? new MaskedTextField(options.mask)
                    : new CustomTextField();
            textField.setText(value);
            // Autofill rules take precedence over plain autocomplete; if no source matches the
            // rules, no completion is attached at all.
            if (autofillRules != null) {
                var source = DesktopAutoFillSourceBase.getSource(autofillRules);
                if (source != null) {
                    var executionContext = source.createExecutionContext(
                            autofillRules, Database.DB.libraries().get(field.getTemplate().getLibUUID()));
                    var binding = new AutofillCompletionTextBinding(
                            (CustomTextField)textField,
                            source, executionContext, getAutofillQueryFormat());

                    // Each accepted completion is posted as an AutoFillEvent carrying the field,
                    // the chosen completion, the rules, the execution context and the parent's
                    // scene.
                    binding.setOnAutoCompleted(event -> {
                        MementoApp.postEvent(new AutoFillEvent(field,
                                event.getCompletion(),
                                autofillRules,
                                executionContext,
                                parent.getScene()));
                    });
                }
            } else if (autocomplete) {
                // Suggestions come from the string contents already stored for this template, and
                // the provider removes duplicates.
                var values = ModelUtils.listStringContentByTemplate(field.getTemplate());
                TextFields.bindAutoCompletion((TextField)textField,
                        new AutoCompletionSuggestionProvider(values));
            }
            // The icon is only set when a subclass returns an icon code; this base class returns
            // null.
            String iconCode = getEditFieldImage(field);
            if (iconCode != null) {
                ((CustomTextField)textField).setLeft(new FontIcon(iconCode));
            }
        } else {
            // The starting height is one row per 65 characters plus one, and never less than
            // DEFAULT_AREA_ROW_COUNT: 140 characters give 1 + 140/65 = 3 rows.
            textField = new TextArea(value);
            ((TextArea)textField).setWrapText(true);
            ((TextArea)textField).setPrefRowCount(Math.max(DEFAULT_AREA_ROW_COUNT,
                    1 + (value != null ? value.length() : 0) / 65));
            // On every text change, the wrapped height is measured with an off-screen Text node
            // using the area's font and its width minus 2×7 and 4 more pixels; that height is
            // divided by one line's height to get the row count.
            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                Text text = new Text();
                text.setFont(textField.getFont());
                text.setWrappingWidth(textField.getWidth() - 2*7d - 4.);
                // This height is read before setText, so it is the height of an empty Text, one
                // line, and serves as the divisor: text wrapping to three lines gives a ratio of
                // 3, so 3 rows.
                var height = text.getLayoutBounds().getHeight();
                text.setText(textField.getText());
                ((TextArea)textField).setPrefRowCount((int)Math.round(text.getLayoutBounds().getHeight()/height));
            });
        }
        textField.setPromptText(field.getTemplate().getHint());

        setEditWidth(field, textField);
        return textField;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty editValidProperty) {
        // The edit counts as valid only while the text is non-empty; returning true reports that a
        // validator was bound.
        editValidProperty.bind(((TextInputControl)node).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editField, EntryField field, Callback<EntryField, Void> fieldEditedListener) {
        ((TextInputControl)editField).textProperty().addListener((observable, oldValue, newValue) -> {
            // Fires on every text change, including programmatic ones such as setCardEditValue.
            fieldEditedListener.call(field);
        });
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser();
    }

    /**
     * Suggests stored values that start with the typed text, ignoring case, minus any excluded
     * values, in natural String order.
     */
    public static class AutoCompletionSuggestionProvider
            implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> {
        private Collection<String> values;
        private Collection<String> exclude;

        public AutoCompletionSuggestionProvider(Collection<String> values) {
            //remove duplications
            this.values = new HashSet<>(values);
        }

        public AutoCompletionSuggestionProvider setValues(Collection<String> values) {
            this.values = values;
            return this;
        }

        public AutoCompletionSuggestionProvider setExclude(Collection<String> exclude) {
            this.exclude = exclude;
            return this;
        }

        @Override
        public Collection<String> call(AutoCompletionBinding.ISuggestionRequest param) {
            // Empty input yields no suggestions rather than every known value.
            if (getInputText(param).length() == 0) {
                return Collections.emptyList();
            }

            // Example: values {"Apple", "apricot", "Banana"} and input "ap" give ["Apple",
            // "apricot"]; uppercase sorts before lowercase in String order.
            return values.stream()
                    .filter(v -> StringUtils.startsWithIgnoreCase(v, getInputText(param)))
                    .filter(v -> exclude == null || !exclude.contains(v))
                    .sorted()
                    .collect(Collectors.toList());
        }

        /**
         * Subclasses can override this to match on a different part of the user's text.
         */
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest param) {
            return param.getUserText();
        }
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField dstField) {
        String text = getCardEditText(editNode);
        // The edit node must be the TextInputControl made by createCardEdit, or a node a subclass
        // reads in getCardEditText.
        setTextToContent(dstField, text);
    }

    protected void setTextToContent(EntryField field, String text) {
        // Shared by card saves and table edit commits, so both paths encrypt in the same way.
        CryptoHelper encryptor = getEncryptor(field);
        if (encryptor == null) {
            field.getContent().setStringContent(text);
        } else {
            try {
                field.getContent().setStringContent(encryptor.encrypt(text));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
    }

    protected String getCardEditText(Node editNode) {
        return ((TextInputControl)editNode).getText();
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        TextInputControl textField = (TextInputControl)editNode;
        // A null value clears the control; any other object is shown through its toString.
        textField.setText(value != null ? Objects.toString(value) : "");
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Compares decrypted text, not the stored ciphertext.
        return AlphanumComparator.instance.compare(getStringValue(field1), getStringValue(field2));
    }

    private BitSet getExOptionsBitSet(FieldTemplate fieldTemplate) {
        Integer i = fieldTemplate.getContent().getIntContent();
        // A template with no int content behaves as if every option bit is off.
        if (i == null) {
            i = 0;
        }
        return CommonUtils.integerToBitSet(i);
    }

    private void setExOptionsBitSet(FieldTemplate fieldTemplate, int index, boolean value) {
        // Read-modify-write of the packed int, so the other option bits keep their values.
        var set = getExOptionsBitSet(fieldTemplate);
        set.set(index, value);
        fieldTemplate.getContent().setIntContent(CommonUtils.bitSetToInt(set));
    }

    protected boolean isSingleLine(FieldTemplate fieldTemplate) {
        return getExOptionsBitSet(fieldTemplate).get(OPTIONS_BIT_SINGLELINE);
    }

    private boolean isWithAutocomplete(FieldTemplate fieldTemplate) {
        return getExOptionsBitSet(fieldTemplate).get(OPTIONS_BIT_AUTOFILL);
    }

    @Override
    public IFieldFilter getFilter() {
        return new StringFieldFilter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template,
            ILibraryFieldsGetter fieldsGetter) {
        var propertiesBuilder = new FieldPropertiesBuilder()
                .addHint(template);
        if (isHaveDefaultValueOptions()) {
            // The default value is written unencrypted into the template; encryption happens only
            // in createDefaultEmptyContent.
            propertiesBuilder.add("defaultValue", String.class,
                    template.getContent().getStringContent(), s->template.getContent().setStringContent(s));
        }
        if (isHaveSingleLineOptions()) {
            // The literals 1 and 0 are OPTIONS_BIT_SINGLELINE and OPTIONS_BIT_AUTOFILL.
            propertiesBuilder.add("single_line", Boolean.class,
                    isSingleLine(template), b -> setExOptionsBitSet(template, 1, b));
        }
        if (isHaveAutocompleteOptions()) {
            propertiesBuilder.add("autocomplete", Boolean.class,
                    isWithAutocomplete(template), b -> setExOptionsBitSet(template, 0, b));
        }
        propertiesBuilder.addRequired(template);
        if (isCanBeUnique()) {
            propertiesBuilder.addUnique(template);
        }
        if (isCanBeReadonly()) {
            propertiesBuilder.addReadonly(template);
        }
        addValidationProperty(propertiesBuilder, template);
        if (isAllowMask()) {
            propertiesBuilder.add(new CustomTextPropertyItem("mask", getInputMask(template),
                    s ->setInputMask(template, s), this::createInputMaskTooltip));
        }
        propertiesBuilder.addDescription(template).addColorize(template);
        return propertiesBuilder.build();
    }

    protected Node createInputMaskTooltip() {
        // A help icon whose tooltip appears with no delay and stays for up to a minute.
        FontIcon f = new FontIcon("fth-help-circle");
        f.setCursor(Cursor.HAND);
        Tooltip t = new Tooltip(CommonStrings.getString("field.property.mask.tooltip"));
        t.setShowDelay(Duration.millis(0));
        t.setShowDuration(Duration.minutes(1));
        Tooltip.install(f, t);
        return f;
    }

    protected boolean isAllowMask() {
        return true;
    }

    public String getInputMask(FieldTemplate template) {
        return ((StringFieldJsonOptions)getJsonOptions(template)).mask;
    }

    public void setInputMask(FieldTemplate template, String mask) {
        // Loads the current JSON options, changes only the mask, and saves the whole object back.
        var options = (StringFieldJsonOptions)getJsonOptions(template);
        options.mask = mask;
        saveJsonOptions(template, options);
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldType) {
        return true;
    }

    public AutofillRules getAutofillRules(FieldTemplate template) {
        // Autofill rules are stored as JSON on the template and parsed again on every call.
        return AutofillRules.fromJson(template.getAutofillJson());
    }

    public void setAutofillRules(FieldTemplate template, @Nullable AutofillRules autofillRules) {
        // Passing null clears the stored rules.
        template.setAutofillJson(autofillRules != null ? autofillRules.getJson() : null);
    }

    protected String getAutofillQueryFormat() {
        return "text";
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate template, LocalLibrary library) {
        var column = new FieldTableColumn<String>(template);
        // Each cell shows the entry field's getStringValue for this template's UUID.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(
                param.getValue().getField(template.getUuid()).getStringValue()));
        // A single provider is built per column and shared by all its cells; it is null when
        // autocomplete is off.
        var suggestionProvider = isWithAutocomplete(template) ?
                new AutoCompletionSuggestionProvider(ModelUtils.listStringContentByTemplate(template)) : null;
        column.setCellFactory(param -> createTableCell(template, suggestionProvider));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, template, (v, inst)-> {
            setTextToContent(inst, v);
            // After each commit, the value list is reloaded through TasksUtils.runLater and passed
            // to setValues, which skips the constructor's duplicate removal.
            if (suggestionProvider != null)
                TasksUtils.runLater(()->ModelUtils.listStringContentByTemplate(template),
                    suggestionProvider::setValues);
        }));
        return column;
    }

    protected TableCell<Entry, String> createTableCell(FieldTemplate template, AutoCompletionSuggestionProvider suggestionProvider) {
        var options = (StringFieldJsonOptions)getJsonOptions(template);
        // A non-empty mask takes precedence over the single-line setting; multi-line cells receive
        // no suggestions.
        if (isAllowMask() && StringUtils.isNotEmpty(options.mask)) {
            return new MaskedFieldTableCell<>(options.mask);
        }
       return isSingleLine(template) ?
                new StringFieldTableCell<>(suggestionProvider) :
                new MultiLineTextTableCell<>();
    }

    @Override
    public boolean isSupportConversionFrom(FieldControllerBase field) {
        //except file-based fields
        return !(field instanceof FilesFieldControllerBase);
    }

    @Override
    public boolean isTemplateContentCompatible(FieldControllerBase fieldType) {
        // Only string-type controllers, including subclasses, share this template content layout
        // of default string plus option bits.
        return fieldType instanceof StringFieldController;
    }

    @Override
    public String getIconId() {
        return "mdmz-text_fields";
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return StringFieldJsonOptions.class;
    }

    /**
     * JSON-stored options; a null or empty mask means no mask is applied.
     */
    public static class StringFieldJsonOptions extends FieldJsonOptionBase {
        public String mask;
    }
}
