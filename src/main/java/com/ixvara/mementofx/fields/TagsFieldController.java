/*
 * Keeps a tags field as one stored string of tags separated by single spaces, and turns it into
 * the editor, views, table column, script value and filters. getTags splits the stored string, and
 * the views, table cells, JavaScript value and getStringValues all build on that list. Edits and
 * table commits join the tags back with one space. Clicking a tag, as a card button or in a table
 * cell, posts a quick filter for that tag built by createTagFilter. Suggestions come from
 * getExistsTags, which scans every stored value of the field's template.
 */
package com.ixvara.mementofx.fields;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TagsFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.controls.TagsInput;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.TagsTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TagsFieldController extends StringFieldController implements IMultipleValuesFieldType {
    /**
     * The same single space is used to split stored text and to join tags for saving, so a saved
     * tag cannot contain a space.
     */
    private static final String TAGS_DELIMITER = " ";
    @Override
    public String getTitle() {
        return "field.type.tags";
    }

    @Override
    public String getCode() {
        return "ft_tags";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }

    public List<String> getTags(EntryField field) {
        String str = getStringValue(field);
        // Empty text gives a new mutable list. Otherwise the list is fixed-size and backed by the
        // split array, so callers cannot add to it or remove from it. "a b" gives ["a", "b"],
        // while "a  b" gives ["a", "", "b"] because split keeps inner empty pieces.
        return CommonUtils.isEmpty(str) ? new ArrayList<>() : Arrays.asList(str.split(TAGS_DELIMITER));
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // Copied into an observable list so the input can add and remove tags, which the
        // fixed-size list from getTags would not allow.
        ObservableList<String> tags = FXCollections.observableArrayList(getTags(field));

        TagsInput tagsInput = new TagsInput(getFieldValueColorize(field.getTemplate()), field.getTemplate());
        // Matches any existing tag of the template that contains the typed text, ignoring case, so
        // typing "Wo" offers both "work" and "homework".
        tagsInput.setSuggestionProvider(request -> new ArrayList<>(getExistsTags(field.getTemplate())
                .stream()
                .filter(t -> t.toLowerCase().contains(request.getUserText().toLowerCase()))
                .toList()));
        tagsInput.setTags(tags);
        setEditWidth(field, tagsInput);
        return tagsInput;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field is valid only while at least one tag is present, and the binding follows every
        // change to the list.
        property.bind(Bindings.isNotEmpty(((TagsInput) node).getTags()));
        return true;
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        TagsInput tagInput = (TagsInput) node;
        // Cleared first so a null value leaves the input empty instead of keeping the previous
        // tags.
        tagInput.getTags().clear();
        if(value == null) {
            return;
        }
        // Incoming text is split on space, comma or period, so "a,b.c d" gives four tags. Empty
        // pieces are dropped, so "a, b" gives ["a", "b"].
        List<String> tags = Splitter.on(CharMatcher.anyOf(TAGS_DELIMITER + ",.")).omitEmptyStrings().splitToList(Objects.toString(value));
        tagInput.getTags().addAll(tags);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        FieldValueColorize colorize = getFieldValueColorize(field.getTemplate());
        // With colouring off, the parent's plain string view is used.
        if(!colorize.isEnabled()) {
            return super.createListStatusView(field);
        }
        // Each tag is wrapped in a temporary field holding only that tag, so the colour rules are
        // checked per tag and not against the whole string.
        List<Label> labels = getTags(field).stream().map(tag -> {
            FieldContent tagContent = new FieldContent();
            tagContent.setStringContent(tag);

            Label label = new Label(tag);
            colorize.setColor(new EntryField(field.getTemplate(), tagContent), label);
            return label;
        }).toList();
        // tag labels separated by space labels
        List<Label> finalLabels = IntStream.range(0, labels.size() * 2 - 1).mapToObj(i -> i % 2 == 0 ? labels.get(i / 2) : new Label(" ")).toList();
        return new TextFlow(finalLabels.toArray(new Label[0]));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        FieldValueColorize colorize = getFieldValueColorize(field.getTemplate());

        // Tags flow left to right and wrap, with 5 pixel gaps horizontally and vertically.
        FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
        getTags(field).forEach(tag -> {
            TagView tagView = new TagView(field, tag);
            flowPane.getChildren().add(tagView);

            if(colorize.isEnabled()){
                FieldContent tagContent = new FieldContent();
                tagContent.setStringContent(tag);
                colorize.setColorStyle(new EntryField(field.getTemplate(), tagContent), tagView);
            }
        });

        return flowPane;
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        return getTags(field);
    }

    /**
     * A button per tag that tab focus skips. Clicking it sets a quick filter for that tag on the
     * field's library.
     */
    private static class TagView extends Button {
        public TagView(EntryField field, String tag) {
            setText(tag);
            setFocusTraversable(false);
            setOnAction(event -> MementoApp.postEvent(new SetLibraryQuickFilterEvent(createTagFilter(field, tag), field.getLibUUID())));
        }
    }

    /**
     * Builds an AND group with a single rule matching this tag on this field's template. The
     * filter gets a fresh UUID and a title such as "#work" for the tag "work".
     */
    private static LibraryFilter createTagFilter(EntryField field, String tag) {
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND);
        group.getChilds().add(new LibraryFilter.FilterItem(field.getTemplate().getUuid(),
                new TagsFieldFilter.LibraryFilterTagsRule().addTag(tag)));
        return new LibraryFilter(MyUUIDGenerator.generate(), "#" + tag, group);
    }

    @NotNull
    public Set<String> getExistsTags(FieldTemplate template) {
        Set<String> tags = new HashSet<>();
        for(String str: ModelUtils.listStringContentByTemplate(template)) {
            if(StringUtils.isEmpty(str)){
                continue;
            }
            for(String tag: str.split(TAGS_DELIMITER)){
                tags.add(tag);
            }
        }
        return tags;
    }

    @Override
    public FieldControllerBase.FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldControllerBase.FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> onChangeCallback) {
        ((TagsInput) node).getTags().addListener((ListChangeListener<Object>) c -> onChangeCallback.call(field));
    }

    @Override
    public Control getControlForValidationDecorator(Node node) {
        return (TagsInput) node;
    }

    @Override
    protected String getCardEditText(Node node) {
        // The inverse of getTags, so ["a", "b"] is saved as "a b".
        return ((TagsInput) node).getTags().stream().collect(Collectors.joining(TAGS_DELIMITER));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TagsFieldFilter();
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable root) {
        // The raw cast lets the list of strings be passed where the script wrapper expects a list
        // of objects.
        return new ScriptableList(root, (List) getTags(field));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser(){
            @Override
            public String javaScriptObjectToString(Object value) {
                // A script value that converts to a list is joined with spaces using each
                // element's toString, so ["x", 5] becomes "x 5". Anything else falls back to the
                // plain string conversion.
                List<Object> list = ScriptUtils.toList(value);
                return list != null ? list.stream().map(Object::toString).collect(Collectors.joining(TAGS_DELIMITER)) : super.javaScriptObjectToString(value);
            }
        };
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // Existing tags are gathered once, when the column is built, so tags added afterwards are
        // not suggested until the column is created again.
        TagsCellSuggestionProvider suggestionsProvider = new TagsCellSuggestionProvider(getExistsTags(field));

        FieldTableColumn<List<String>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getTags(param.getValue().getField(field.getUuid()))));
        // Clicking a tag in a cell posts the same quick filter that a card tag button posts.
        column.setCellFactory(param -> new TagsTableCell<>((entry, s, anchor)
                        -> MementoApp.postEvent(new SetLibraryQuickFilterEvent(createTagFilter(entry.getField(field.getUuid()), s), field.getLibUUID())),
                cell -> null, suggestionsProvider));
        // On commit, the edited list is joined with a space and written as the entry's text
        // content.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst)->setTextToContent(inst, String.join(TAGS_DELIMITER, v))));
        return column;
    }

    private static class TagsCellSuggestionProvider extends AutoCompletionSuggestionProvider {

        public TagsCellSuggestionProvider(Collection<String> values) {
            super(values);
        }

        @Override
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest request) {
            // Trailing space means a new tag has been started, so there is nothing to complete
            // yet: "red " gives "".
            if (request.getUserText().length() > 0 && request.getUserText().endsWith(TAGS_DELIMITER)){
                return "";
            }
            String[] words = request.getUserText().split(TAGS_DELIMITER);
            // Completion uses only the last word, so "red gre" gives "gre". Text of nothing but
            // spaces splits to an empty array, which the length check turns into "".
            return words.length > 0 ? words[words.length - 1].trim() : "";
        }
    }

    @Override
    public String getIconId() {
        return "mdi2t-tag-text-outline";
    }

    @Override
    protected boolean isAllowMask() {
        return false;
    }
}
