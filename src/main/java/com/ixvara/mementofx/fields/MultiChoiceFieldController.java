/*
 * Multi-choice field type: an entry's value is stored as comma-separated integer choice codes in
 * the field's string content, e.g. "3,7". getSelectedItemCodes parses that string, and the display
 * text, script value, table cells, labels and depend values map those codes back to the template's
 * ChoiceItems. Card-edit saves, the CSV parser, menu toggles, table edit commits and defaults all
 * join codes with commas. The card editor is an HBox whose first child is a CheckComboBox, and
 * getCheckComboBox relies on that layout. The delimiter kept in the JSON options affects only the
 * joined display string.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MultiChoiceFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.MultiChoiceFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.MultiChoiceTableCell;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.CheckComboBox;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class MultiChoiceFieldController extends ChoiceFieldControllerBase implements IMultipleValuesFieldType {

	@Override
	public String getTitle() {
		return"field.type.multichoice";
	}

	@Override
	public String getCode() {
		return"ft_multy_str_list";
	}

	@Override
	public String getStringValue(EntryField field) {
		// Uses the template's JSON option delimiter, which falls back to ", " when unset.
		return getStringValue(field, getMultiJsonOptions(field.getTemplate()).getDelimiter());
	}

	public String getStringValue(EntryField field, String delimiter) {
		List<ChoiceItem> selectedItems = listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field));
		// Selected items are joined through their toString with the given delimiter.
		return StringUtils.join(selectedItems, delimiter);
	}

	@Override
	public boolean isEmptyValue(EntryField field) {
		// Only an empty stored string counts as empty; content holding only unparsable codes does
		// not.
		return StringUtils.isEmpty(field.getContent().getStringContent());
	}

	@Override
	public int compare(EntryField field1, EntryField field2) {
		// Every pair compares equal, so multi-choice values impose no order, consistent with
		// isSorted returning false.
		return 0;
	}

	public Set<Integer> getSelectedItemCodes(EntryField field) {
		String stringContent = field.getContent().getStringContent();
		if(StringUtils.isEmpty(stringContent)){
			return Collections.emptySet();
		}
		// Each part is trimmed and parsed. Unparsable parts become -1, and duplicates collapse in
		// the set, e.g. "3, 7,x,3" gives {3, 7, -1}.
		return Arrays.stream(stringContent.split(","))
			.map(c->NumberUtils.toInt(c.trim(), -1))
			.collect(Collectors.toSet());
	}

	@Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
		ChoiceItems choiceItems = listItems(field.getTemplate());
		List<ChoiceFieldControllerBase.ChoiceItem> selectedItems = choiceItems.getByCodes(getSelectedItemCodes(field));
		CheckComboBox<ChoiceFieldControllerBase.ChoiceItem> comboBox =
			new CheckComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
		// Items are checked only after the combo holds the full item list.
		selectedItems.forEach(i->comboBox.getCheckModel().check(i));
		hBox.getChildren().add(comboBox);
		comboBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(comboBox, Priority.ALWAYS);
		// Returns the combo's live item list, so items added to it show up in the editor.
		return comboBox.getItems();
	}

	@Override
    public void saveCardEdit(Node node, EntryField field) {
		// Checked codes are joined in check order; with nothing checked the stored string is
		// empty, which isEmptyValue reports as empty.
		field.getContent().setStringContent(
			getCheckedItemCodes(node).collect(Collectors.joining(",")));
	}

	protected Stream<String> getCheckedItemCodes(Node node) {
		CheckComboBox<ChoiceItem> choiceBox = getCheckComboBox(node);
		return choiceBox.getCheckModel().getCheckedItems().stream().map(i->String.valueOf(i.code));
	}

	@Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
		// The validator stays true only while at least one item is checked.
		property.bind(Bindings.size(getCheckComboBox(node).getCheckModel().getCheckedItems()).isNotEqualTo(0));
		return true;
	}


	@Override
	public FieldContent createDefaultEmptyContent(FieldTemplate template) {
		FieldContent content = new FieldContent();
		// Items flagged defaultValue are preselected, e.g. default items 1 and 4 give "1,4".
		content.setStringContent(listItems(template).list().stream()
			.filter(c -> c.defaultValue)
			.map(c-> String.valueOf(c.code))
			.collect(Collectors.joining(",")));
		return content;
	}

	@Override
	public boolean isSorted() {
		return false;
	}

	@Override
	public IFieldFilter getFilter() {
		return new MultiChoiceFieldFilter();
	}

	@Override
	public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
		// Edit and view master values are both code strings, so dependent fields compare them
		// alike.
		return getCheckedItemCodes(editView).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getViewDependMasterValues(EntryField field) {
		return getSelectedItemCodes(field).stream().map(String::valueOf).collect(Collectors.toSet());
	}

	@Override
	public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
		// The listener fires on every change to the checked list and always receives the same
		// field.
		getCheckComboBox(editView).getCheckModel().getCheckedItems()
			.addListener((ListChangeListener<Object>) observable -> listener.call(field));
	}

	@Override
	public Object getJavaScriptValue(EntryField field, Scriptable scope) {
		// Scripts receive the selected items' toString texts, not their codes.
		return new ScriptableList(scope, listItems(field.getTemplate())
			.getByCodes(getSelectedItemCodes(field)).stream()
			.map(ChoiceItem::toString)
			.collect(Collectors.toList()));
	}

	@Override
	public IFieldParser getFieldParser() {
		// The parser runs in multi-value mode, and the parsed items are stored back as
		// comma-joined codes.
		return new ChoiceFieldParser(true, (field1, choiceItems) ->
			field1.getContent().setStringContent(choiceItems.stream()
				.map(i->String.valueOf(i.code))
				.collect(Collectors.joining(","))));
	}

	@Override
	public IFieldExporter getExporter() {
		return new MultiChoiceFieldExporter();
	}

	@Override
	protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions(){
		return new ChoiceItemsListController.ChoiceItemsListOptions(true, true, true);
	}

	@Override
	protected List<MenuItem> createChoiceItemMenuItems(final Entry entry, final EntryField field, MenuButton menuButton) {
		// Snapshot used only for the initial check marks; the listener re-reads the stored codes
		// on each toggle.
		final Set<Integer> selectedItems = getSelectedItemCodes(field);
		return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list())
			.map(choiceItem -> {
				CheckMenuItem menuItem = new CheckMenuItem(choiceItem.title);
				menuItem.setUserData(choiceItem.code);
				menuItem.setMnemonicParsing(false);
				menuItem.setSelected(selectedItems.contains(choiceItem.code));
				menuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
					Set<Integer> currentCodes = getSelectedItemCodes(field);
					// Returns early when the stored value already matches the new check state. The
					// final callback below re-checks menu items from the codes read before this
					// change, and those re-checks also stop here when they match.
					if((newValue && currentCodes.contains(choiceItem.code)) ||
						(!newValue && !currentCodes.contains(choiceItem.code))) return;
					// A new set is built rather than changing the stored selection, so
					// currentCodes keeps the pre-change codes for the final callback.
					Set<Integer> codes = new HashSet<>(currentCodes);
					if(newValue){
						codes.add(choiceItem.code);
					} else {
						codes.remove(choiceItem.code);
					}
					// The edit goes through entry.editField with the library found by the
					// template's library UUID, and the setter writes the new code set joined by
					// commas. The final callback casts each menu item to CheckMenuItem with
					// Integer user data, which holds because every item is built here.
					entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, newValue,
						(b, inst)->inst.getContent().setStringContent(
							codes.stream().map(String::valueOf).collect(Collectors.joining(","))),
						()->menuButton.getItems().forEach((i)-> ((CheckMenuItem)i)
							.setSelected(currentCodes.contains(((Integer)i.getUserData()))))
							);
				});
				return menuItem;
			}).collect(Collectors.toList());
	}

	@Override
	public void setCardEditValue(final EntryField field, Node node, Object value) {
		// Checks are cleared first, so a null value leaves nothing checked.
		getCheckComboBox(node).getCheckModel().clearChecks();
		if(value == null) return;
		try {
			// The value is parsed as comma-separated text in multi-value mode. Items the parser
			// adds are appended to the combo through the add listener before being checked. A
			// parse failure is printed and does not propagate.
			new ChoiceFieldParser(true, (field1, choiceItems) -> {
					choiceItems.forEach(c->getCheckComboBox(node).getCheckModel().check(c));
				})
				.setItemAddListener((item)->getCheckComboBox(node).getItems().add(item))
				.parse(field, value.toString(),
					new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
		} catch (IFieldParser.FieldParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<String> getStringValues(EntryField field){
		return listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field)).stream()
			.map(ChoiceItem::toString)
			.collect(Collectors.toList());
	}

	public static class MultyFieldJsonOptions extends FieldJsonOptionBase {
		public MultyFieldJsonOptions(){
		}

		public String delimiter;

		public String getDelimiter() {
			// An unset delimiter defaults to ", ".
			return delimiter != null ? delimiter : ", ";
		}

		public MultyFieldJsonOptions setDelimiter(String delimiter) {
			this.delimiter = delimiter;
			return this;
		}
	}

	@Override
	public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
		return MultyFieldJsonOptions.class;
	}

	public MultyFieldJsonOptions getMultiJsonOptions(FieldTemplate template) {
		// The cast holds because getJsonOptionsClass reports MultyFieldJsonOptions.
		return (MultyFieldJsonOptions) getJsonOptions(template);
	}

	@Override
	protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller) {
		// On change, the options are read again from the template, given the new delimiter, and
		// saved.
		return super.fieldPropertiesBuilder(template, controller)
			.add("delimiter", String.class, getMultiJsonOptions(template).getDelimiter(),
				(s) -> saveJsonOptions(template, getMultiJsonOptions(template).setDelimiter(s)));
	}

	@Override
	public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
		// Inner export values are accepted only from multi-choice fields, including subclasses.
		return type instanceof MultiChoiceFieldController;
	}

	@Override
	public String getIconId() {
		return "mdoal-fact_check";
	}

	private CheckComboBox<ChoiceItem> getCheckComboBox(Node node) {
		HBox hBox = (HBox) node;
		// Assumes the HBox layout built by addUIControlsToCardEdit, with the CheckComboBox as
		// child 0.
		return (CheckComboBox<ChoiceItem>) hBox.getChildren().get(0);
	}

	@Override
	protected void addItemToCardEdit(Node node, ChoiceFieldControllerBase.ChoiceItem item, FieldTemplate template) {
		CheckComboBox<ChoiceItem> checkComboBox = getCheckComboBox(node);
		// The checked items are copied before the new item is added. Afterwards every copied item
		// plus the new one is checked again, so the new item ends up selected alongside the
		// earlier ones.
		List<ChoiceItem> selected = new ArrayList<>(checkComboBox.getCheckModel().getCheckedItems());
		checkComboBox.getItems().add(item);
		selected.add(item);
		selected.forEach(checkComboBox.getCheckModel()::check);
	}

	@Override
	public IFieldGroupBuilder getGroupBuilder() {
		return new MultipleValuesGroupBuilder();
	}

	@Override
	public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
		FieldTableColumn<ObservableList<ChoiceItem>> column = new FieldTableColumn<>(field);
		final ChoiceItems choiceItems = listItems(field);
		// Each row's cell value is an observable list of the selected items of the field matching
		// this template's UUID.
		column.setCellFactory(param -> new MultiChoiceTableCell(choiceItems.list()));
		column.setCellValueFactory(param ->{
			return new SimpleObjectProperty(FXCollections.observableArrayList(
				choiceItems.getByCodes(getSelectedItemCodes(param.getValue().getField(field.getUuid())))));
		});
		// An edit commit stores the edited items' codes joined by commas.
		column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,
			(val, inst)->inst.getContent().setStringContent(val.stream().map(i->String.valueOf(i.code))
				.collect(Collectors.joining(",")))
		));
		return column;
	}

	@Override
	protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item) {
		// The auto tab filter matches entries containing this single item code.
		return new LibraryFilter.FilterItem(template.getUuid(), new MultiChoiceFieldFilter.MultiChoiceFieldFilterRule().addCode(item.code));
	}

	@Override
	public Node createListStatusView(EntryField field) {
		@NotNull TextFlow textFlow = createItemsTextFlow(field, "-fx-font-size:12;");
		textFlow.setTextAlignment(TextAlignment.RIGHT);
		return textFlow;
	}

	@Override
	public int getFieldValueDefaultColor(EntryField field) {
		// Uses the color of the first selected item in template order. No selection, or a null
		// color, falls back to the base default.
		return getSelectedItems(field).stream().findFirst().map(i->i.color).orElse(super.getFieldValueDefaultColor(field));
	}

	@Override
	public Node createCardView(EntryField field, Pane parent) {
		return createItemsTextFlow(field,"-fx-font-size:14;");
	}

	protected List<ChoiceItem> getAllItems(FieldTemplate template) {
		return listItems(template).list();
	}

	private List<ChoiceItem> getSelectedItems(EntryField field) {
		Set<Integer> selected = getSelectedItemCodes(field);
		// Keeps template item order and drops codes with no item, such as -1 from unparsable
		// parts.
		return getAllItems(field.getTemplate()).stream()
			.filter(i -> selected.contains(i.code))
			.toList();
	}

	private TextFlow createItemsTextFlow(EntryField field, String font) {
		return createItemsTextFlow(field, font, choiceItem -> choiceItem.title);
	}

	@NotNull
	protected TextFlow createItemsTextFlow(EntryField field, String font, Function<ChoiceItem, String> titleFormatter) {
		FieldValueColorize colorize = getFieldValueColorize(field.getTemplate());
		// With background coloring, labels are separated by a single space; otherwise by a comma
		// and space.
		String separator = colorize.getColorTarget() == FieldValueColorize.COLOR_TARGET_BACKGROUND ? " " : ", ";
		// The labels are then interleaved with separators, so n labels give 2n-1 nodes. For
		// example, 3 labels become A, sep, B, sep, C. With no selected items the range is (0, -1),
		// which is empty, so the flow is empty.
		List<Label> labels = createColorizedLabels(colorize,
			field.getTemplate(), font, getSelectedItems(field), titleFormatter);
		// item labels at even positions, separator labels between them
		List<Label> finalLabels = IntStream.range(0, labels.size() * 2 - 1)
			.mapToObj(i -> (i % 2 == 0) ? labels.get(i / 2) : new Label(separator))
			.toList();
		return new TextFlow(finalLabels.toArray(new Label[0]));
	}

	public static List<Label> createColorizedLabels(FieldValueColorize colorize,
	                                                 FieldTemplate template, String font,
	                                                 List<MultiChoiceFieldController.ChoiceItem> items,
	                                                 Function<ChoiceItem, String> titleFunction) {
		return items.stream()
			.map(item -> {
				// Each item is wrapped in a temporary EntryField holding only its own code, so the
				// colorize rules see it as a single value.
				FieldContent itemContent = new FieldContent();
				itemContent.setStringContent(Integer.toString(item.code));
				Label label = new Label(titleFunction.apply(item));
				if(font != null){
					label.setStyle(font);
				}
				if(colorize.isEnabled()){
					colorize.setColor(new EntryField(template, itemContent), label);
				} else if(item.useColorForText && item.color != null){
					label.setTextFill(ColorUtils.colorFromInt(item.color));
					label.getStyleClass().remove("label");
				}
				if(item.isHaveIcon()){
					// Item icons are shown at size 16.
					label.setGraphic(new ImageView(item.getIcon(16)));
				}
				return label;
			}).toList();
	}
}
