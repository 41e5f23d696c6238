/*
 * Entry wraps a stored EntryModel3 record with one EntryField per field template, keyed by
 * template UUID. The static create methods build the field map from a stored model, from ready
 * fields, from defaults, from a revision or through a move rule. Title and hint are built lazily
 * and cached until the next build. Saving always goes through createModel(), which copies the
 * current field values into a fresh model. Cloud commits are recorded by comparing that model with
 * the previous modelSource, so the old model must still be in place when the comparison runs.
 */
package com.ixvara.mementofx.db.models;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Entry implements AttributeSource.IAttributesHostObject, IEntryFieldsHost {

    final private static Logger log = Logger.getLogger(Entry.class.getName());

    public static final String WILD_ENTRY = "temp";

    /**
     * The last model loaded or saved; createEntryCloudCommit diffs new models against it, and it
     * supplies UUID, times, author and status.
     */
    protected EntryModel3 modelSource;
    /**
     * Keyed by template UUID. Most builders use a HashMap, whose iteration order is unspecified,
     * so "first match" lookups below depend on that order unless the map came from create(fields,
     * libUUID).
     */
    protected Map<String, EntryField> fieldMap  = new HashMap<>();
    protected String libUUID;
    /**
     * Manual sort position read from field number -2; null means fall back to the creation time.
     */
    protected Double orderTime;

    /**
     * The field map is filled before modelSource is assigned, and fillFieldMap reads only its
     * argument, not the field.
     */
    public static Entry create(EntryModel3 entry, Collection<FieldTemplate> templates, String libUUID) {
        Entry e = new Entry();
        e.fillFieldMap(entry, templates);
        e.modelSource = entry;
        e.libUUID = libUUID;
        return e;
    }

    public void fillFieldMap(EntryModel3 entry, Collection<FieldTemplate> templates){
        // Indexes stored values by field number; Collectors.toMap throws IllegalStateException if
        // two values share a number.
        Map<Integer, FieldValueModel3> values = entry.mFieldValues.stream().collect(Collectors.toMap(FieldValueModel3::getNumber, t -> t));

        templates.forEach(t -> {
            // A template with no stored value gets its controller's default empty content, so
            // every template ends up with exactly one field.
            fieldMap.put(t.getUuid(), values.containsKey(t.getNumber()) ? EntryField.create(t, values.get(t.getNumber()))
                    : EntryField.createDefault(t));
        });

        // the manual order value is stored under field number -2
        var orderField = values.get(-2);
        // A missing or non-numeric order value leaves orderTime null, for example "abc" gives null
        // and "12.5" gives 12.5.
        orderTime = orderField != null && NumberUtils.isNumber(orderField.mContent) ? NumberUtils.toDouble(orderField.mContent) : null;
    }

    public static Entry create(String uuid, Collection<EntryField> fields, String libUUID){
        Entry entry = create(fields, libUUID);
        // Creation and edit time are both set to now and status to 0.
        entry.modelSource = new EntryModel3(uuid, System.currentTimeMillis(), System.currentTimeMillis(), 0);
        return entry;
    }

    public static Entry create(Collection<EntryField> fields, String libUUID){
        Entry entry = new Entry();
        // Fields sharing a template UUID keep the later one; LinkedHashMap keeps input order.
        // modelSource is left null here, unlike the uuid overload.
        entry.fieldMap = fields.stream().collect(Collectors.toMap(f -> f.getTemplate().getUuid(), f -> f,
                (o1, o2) -> o2, LinkedHashMap::new));
        entry.libUUID = libUUID;
        return entry;
    }

    public static Entry createEmpty(Collection<FieldTemplate> templates, String libUUID){
        return createEmpty(templates, libUUID, new Date());
    }

    public static Entry createEmpty(Collection<FieldTemplate> templates, String libUUID, Date createTime){
        Entry entry = new Entry();
        // Duplicate template UUIDs make toMap throw IllegalStateException.
        entry.fieldMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getUuid, EntryField::createDefault));

        long now = createTime.getTime();
        // A fresh generated UUID; creation and edit times are both set from createTime, and status
        // is 0.
        entry.modelSource = new EntryModel3(MyUUIDGenerator.generate(), now, now, 0 );
        entry.modelSource.mAuthor = MementoAPI.GET.getUserName();
        entry.libUUID = libUUID;

        return entry;
    }

    public static Entry createByRevision(EntryRevision revision, String libUUID, Entry currentModel){
        Entry result = new Entry();
        // Starts from the revision's own field list and swaps in revision.findField's result
        // wherever it is non-null.
        result.fieldMap = revision.getEntry().getFields().stream().map(f -> {
            EntryField nf = revision.findField(f.getTemplate().getUuid());
            return nf == null ? f : nf;
        }).collect(Collectors.toMap(f -> f.getTemplate().getUuid(), f -> f));

        // Shares the current entry's model, so the result keeps its UUID, times and status and
        // differs only in field values.
        result.modelSource = currentModel.modelSource;
        result.libUUID = libUUID;
        return result;
    }

    /**
     * Builds a new empty entry in the rule's destination library and copies each mapped source
     * field into its destination field through conversion values.
     */
    public static Entry createByRule(Collection<FieldTemplate> targetTemplate, MoveRule rule, Entry fromEntry){
        Entry entry = Entry.createEmpty(targetTemplate, rule.getDestLibraryUUID());
        rule.getMatchFields().forEach((sourceField, destinationField) -> {
            EntryField sf = fromEntry.getField(sourceField);
            EntryField df = entry.getField(destinationField);

            // Pairs whose source or destination field is missing, whose destination controller is
            // not an IImportedField, or whose source is empty are skipped, so the destination
            // keeps its default.
            if (sf != null && df != null){
                FieldControllerBase dfController = df.getController();
                if (dfController instanceof IImportedField){
                    try {
                        if(!sf.isEmptyValue()) {
                            ((IImportedField)dfController).getFieldParser().parseConversionValue(df,
                                    sf.getController().getConversionValue(sf));
                        }
                    } catch (IFieldParser.FieldParseException e) {
                        // A parse failure is only logged; the destination field keeps whatever the
                        // parser left and the loop goes on.
                        log.log(Level.WARNING, "Can't parse conversion value", e);
                    }
                }
            }
        });

        return entry;
    }

    public void setAuthor(String a){
        modelSource.mAuthor = a;
    }

    public Collection<EntryField> getFields() {
        return fieldMap.values();
    }

    public List<EntryField> getSortedFields(){
        return getFieldStream().sorted().collect(Collectors.toList());
    }

    public Stream<EntryField> getFieldStream(){
        return fieldMap.values().stream();
    }

    public Stream<EntryField> getSortedFieldStream(){
        return fieldMap.values().stream().sorted();
    }


    /**
     * Returns status-flagged fields that are non-empty and visible to the current access manager,
     * in template order.
     */
    public List<EntryField> getStatusFields(){
        LibraryAccessManager lam = LibraryAccessManager.get(libUUID);
        return getSortedFieldStream()
                .filter(t -> t.getTemplate().isStatus() && !t.isEmptyValue() && lam.isFieldVisible(t))
                .collect(Collectors.toList());
    }

    /**
     * Cache flag for title and hint; buildTitle() sets it, and copyFromModel resets it so stale
     * text is rebuilt.
     */
    private boolean buildTitle = false;
    private String title;
    private String hint;

    public String getUUID() {
        return modelSource.getUUID();
    }

	public String getUuidBase64() {
		// URL-safe Base64 of the UUID string's bytes in the platform default charset, or null when
		// there is no UUID.
		return modelSource.getUUID() != null
				? Base64.encodeBase64URLSafeString(modelSource.getUUID().getBytes()) : null;
	}

    public String getTitle() {
        checkBuildTitle();
        return title;
    }

    public String getHint() {
        checkBuildTitle();
        return hint;
    }

    public String getLibUUID() {
        return libUUID;
    }

    private void checkBuildTitle(){
        if (!buildTitle){
            buildTitle();
        }
    }

    /**
     * Always rebuilds, ignoring the cache; persist() and batchPersist() call it so the cached text
     * matches what is saved.
     */
    public void buildTitle(){
        LibraryAccessManager lam = LibraryAccessManager.get(libUUID);
        buildTitle(lam);
    }

    private void buildTitle(LibraryAccessManager lam) {
        // A field shows in the title only if it is marked as a title field, non-empty, visible to
        // the access manager, and not hidden by a dependency.
        title = getFieldStringValues(t -> t.getTemplate().isTitle() && !t.isEmptyValue() && lam.isFieldVisible(t)
                                        && !isInvisibleBecauseDependence(t));

        hint = getFieldStringValues(t -> t.getTemplate().isHint() && !t.isEmptyValue() && lam.isFieldVisible(t)
                && !isInvisibleBecauseDependence(t));
        buildTitle = true;
    }

    public boolean isInvisibleBecauseDependence(EntryField field) {
        // Fields without a dependency are never hidden this way; the others ask
        // VisibleFieldDependType about this entry.
        return field.getTemplate().isHaveDepend() && !VisibleFieldDependType.isVisibleFieldOnView(this, field);
    }

    public void checkBuildTitle(LibraryAccessManager lam){
        if (!buildTitle){
            buildTitle(lam);
        }
    }

    /**
     * Returns "" when no field matches, otherwise the matching values sorted by template and
     * joined with one delimiter.
     */
    private String getFieldStringValues(Predicate<EntryField> filter){
        Collection<EntryField> values = fieldMap.values();
        EntryField firstTitleField = values.stream().filter(filter).findFirst().orElse(null);
        if (firstTitleField == null){
            return "";
        }

        // The delimiter comes from the first matching field in map iteration order, not in sorted
        // order.
        String delimeter = firstTitleField.getTemplate().
                getController().getJsonOptions(firstTitleField.getTemplate()).fieldDelimiter;

        return values.stream().filter(filter)
                .sorted().map(EntryField::getStringValue)
                .collect(Collectors.joining(StringUtils.isEmpty(delimeter) ? " " : delimeter));
    }

    public boolean isHaveThumb(){
        return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isIcon());
    }

    public boolean isHaveSecondThumb(){
        // True only when at least two icon fields exist; skip(1) drops the first one.
        return fieldMap.values().stream().filter(t -> t.getTemplate().isIcon()).skip(1).findFirst().isPresent();
    }

    public boolean isHaveColor(){
        return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isEntryColor());
    }

    public String getThumbURI(){
        EntryField thumbField = fieldMap.values().stream().filter(t -> t.getTemplate().isIcon()).findFirst().orElse(null);
        // Uses the first icon field in map order; null when there is none.
        return thumbField != null ? thumbField.getTemplate().getController().getListThumbURI(thumbField) : null;
    }

    public Optional<EntryField> getIconField(){
        return fieldMap.values().stream().filter(t -> t.getTemplate().isIcon()).findFirst();
    }

    public Optional<EntryField> getSecondIconField(){
        return fieldMap.values().stream().filter(t -> t.getTemplate().isIcon()).skip(1).findFirst();
    }


    @Override
    public EntryField getField(int number){
        // Linear scan by template number that returns the first match in map iteration order.
        for(EntryField field : fieldMap.values()){
            if (field.getTemplate().getNumber() == number){
                return field;
            }
        }
        return null;
    }

    public Optional<EntryField> getFieldOptional(int number){
        return fieldMap.values().stream().filter( f -> f.getNumber() == number).findFirst();
    }


    /**
     * Direct lookup by template UUID; null when the entry has no field for it.
     */
    public EntryField getField(String uuid){
        return fieldMap.get(uuid);
    }

    public Comparator<Entry> getFieldComparator(FieldControllerBase fc, String fieldUUID){
        return (e1, e2) -> {
            EntryField f1 = e1.getField(fieldUUID);
            EntryField f2 = e2.getField(fieldUUID);
            // Missing fields sort first: both missing gives 0, only e1 missing gives -1, only e2
            // missing gives 1, and otherwise the controller compares.
            return f1 == f2 ? 0 : (f1 == null ? -1 : (f2 == null ? 1 : fc.compare(f1, f2)));
        };
    }

    public Comparator<Entry> getCreationDateComparator() {
        return Comparator.comparingLong(e -> e.modelSource.mCreateTime);
    }

    public double getManualOrder() {
        // With no manual order, the creation time stands in, so orderTime null and mCreateTime
        // 1000 give 1000.0.
        return orderTime != null ? orderTime : modelSource.mCreateTime;
    }

    public Comparator<Entry> getManualOrderComparator() {
        return Comparator.comparingDouble(Entry::getManualOrder);
    }

    public long getCreateTime() {
        return modelSource.mCreateTime;
    }

    public long getEditeTime() {
        return modelSource.mEditTime;
    }

    /**
     * Copies modelSource, stamps the current edit time, and appends a freshly built model for
     * every field, plus the order value when one is set.
     */
    public EntryModel3 createModel(){
        EntryModel3 newModel = new EntryModel3(modelSource);
        newModel.mEditTime = (new Date()).getTime();

        fieldMap.values().stream().forEach(f ->
            newModel.mFieldValues.add(f.createModel())
        );

        if (orderTime != null) {
            newModel.addOrder(orderTime);
        }

        return newModel;
    }

    public void changeStatus(int toStatus){
        EntryModel3 newModel = createModel();
        newModel.setStatus(toStatus);
        persist(newModel);
        // Any status other than 2 also notifies the shadow database of the update.
        if (toStatus != 2) {
            ShadowDatabase.notifyUpdatedItem(this);
        }
    }

    public int getStatus(){
        return modelSource.mStatus;
    }

    public void persistAndPush(){
        persist();
        // The push service starts only after the local save has committed.
        new PushEntriesService(getLibUUID()).start();
    }

    public void persist(){
        // Script calculation runs first so computed fields are included in the rebuilt title and
        // the saved model.
        calc();
        buildTitle();
        persist(createModel());
    }

    /**
     * Unlike persist(), this runs no calc() and does no database write or commit; the caller
     * stores the models collected in the map.
     */
    public void batchPersist(Map<String, EntryModel3> batchEntriesMap) {
        buildTitle();
        EntryModel3 newModel = createModel();

        batchEntriesMap.put(getUUID(), newModel);
        // Must run before modelSource is replaced, because the diff is taken against the previous
        // model.
        createEntryCloudCommit(newModel);
        modelSource = newModel;
    }

    public void calc() {
        ScriptHelper sh =  new ScriptHelper();
        sh.calc(this);
    }

    /**
     * The order of steps matters: store the model, record the cloud commit against the old
     * modelSource, commit, invalidate the library's entry cache, and only then adopt the new
     * model.
     */
    private void persist(EntryModel3 entry) {
        Database.DB.entries(this.libUUID).put(getUUID(), entry );
        createEntryCloudCommit(entry);
        Database.DB.commit();
        ModelCache.invalidateEntriesCache(this.libUUID);
        modelSource = entry;
    }

    public Entry copy(Collection<FieldTemplate> templates) {
        return copy(templates, MyUUIDGenerator.generate());
    }

    public Entry copy(Collection<FieldTemplate> templates, String uuid) {
        // Built from the current values through createModel(), so the copy also carries the
        // source's edit time and order value.
        Entry result = Entry.create(createModel(), templates, this.libUUID);
        // The copy's field map is already built from these values, so clearing the model's list
        // leaves the fields intact while giving the copy an empty previous model to diff against.
        result.modelSource.mFieldValues.clear();
        result.modelSource.mUUID = uuid;
        result.modelSource.mCreateTime = (new Date()).getTime();
        result.modelSource.mAuthor = MementoAPI.GET.getUserName();
        return result;
    }

    /**
     * A field counts as changed when the old model has no value with its number or the values
     * differ under isTotalEqual. A commit is recorded when any field changed or the status
     * differs, for example changed fields [3] with the same status gives one commit item.
     */
    private void createEntryCloudCommit(EntryModel3 newModel) {
        Integer[] changedFields = newModel.mFieldValues.stream().filter(f -> {
            FieldValueModel3 oldField = this.modelSource.getFieldByNumber(f.mNumber);
            return oldField == null || !oldField.isTotalEqual(f);
        }).map(f -> f.mNumber).toArray(Integer[]::new);
        if (changedFields.length > 0 || newModel.getStatus() != this.modelSource.getStatus()) {
            Database.DB.putEntriesCloudCommit(this.libUUID, new EntryCommitItem(getUUID(), changedFields));
        }
    }

    public String getAuthor() {
        return modelSource.mAuthor;
    }

    public Date getCreationTime(){
        return new Date(modelSource.mCreateTime);
    }

    public Date getLastModifiedTime(){
        return new Date(modelSource.mEditTime);
    }

    public EntryField getFieldByName(String fieldName) {
        // Case-insensitive match on template title; returns the first match in map order, or null.
        return fieldMap.values().stream().filter( f -> f.getTemplate().getTitle().equalsIgnoreCase(fieldName)).findFirst().orElse(null);
    }

    public EntryField getColorField(){
        for(EntryField field : fieldMap.values()){
            // Needs both the entry-color flag and a controller that implements IColoredField, so
            // the cast in getColor holds.
            if (field.getTemplate().isEntryColor() &&
                field.getTemplate().getController() instanceof IColoredField){
                return field;
            }
        }
        return null;
    }

    public Integer getColor(){
        EntryField colorField = getColorField();
        if (colorField != null){
            return ((IColoredField)colorField.getTemplate().getController()).getColor(colorField);
        }
        else
            return null;
    }

    public void putField(EntryField currentField) {
        fieldMap.put(currentField.getTemplate().getUuid(), currentField);
    }

    public List<Integer> getFieldListEditableNumbers() {
        LibraryAccessManager lam = LibraryAccessManager.get(this.libUUID);
        // Returns an empty list when the library cannot be edited, before any field is checked.
        if (!lam.canEdit().get()){
            return Collections.emptyList();
        }

        return fieldMap.values().stream().sorted()
                .filter(field ->  field.getTemplate().getController() instanceof IFieldListEditable &&
                        ((IFieldListEditable)field.getTemplate().getController()).isEditInList(field.getTemplate()) &&
                                    lam.isFieldEditable(field)
                )
                .map(field -> field.getTemplate().getNumber()).collect(Collectors.toList());
    }

    /**
     * Adopts the other entry's model and rebuilds fields from its templates; keys with the same
     * template UUID are replaced, and any other existing keys stay.
     */
    public void copyFromModel(Entry entry) {
        this.modelSource = entry.modelSource;
        this.buildTitle = false;
        this.fillFieldMap(this.modelSource,
                entry.fieldMap.values().stream().map(EntryField::getTemplate).collect(Collectors.toList()));
    }

    public Entry setOrderTime(Double time) {
        this.orderTime = time;
        return this;
    }

    /**
     * Applies value through saver, then runs the before-save MODIFY_FIELD trigger. A false result
     * restores the copied content and calls onRollback without saving.
     */
    public <T> void editField(LocalLibrary library, EntryField field, T value, BiConsumer<T, EntryField> saver, Runnable onRollback) {
        // The copy is taken before saver mutates the field, so rollback can restore the previous
        // content.
        FieldContent oldContent = field.getContent().copy();
        saver.accept(value, field);
        TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(this, false).setField(field);

        if (!TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_FIELD, TriggerMoments.BEFORE_SAVE, scriptScope)) {
            field.rollback(oldContent);
            onRollback.run();
            return;
        }

        persistAndPush();
        if (!library.isEncrypted()) {
            // Encrypted libraries are not indexed for search.
            Search.GET.indexAsync(this.libUUID, this);
        }
        // Posts a list-refresh-only change event naming the edited field, then fires the
        // after-save trigger asynchronously with the same scope.
        MementoApp.app.getEventBus()
                .post(new ChangeEntryEvent(this, false)
                        .setOnlyRefreshList(true)
                        .setChangeField(field.getTemplate()))
                .now();
        TriggersManager.INSTANCE.eventAsync(TriggerEvents.MODIFY_FIELD, TriggerMoments.AFTER_SAVE, scriptScope.setEntry(this).setField(field));
    }

    public String obtainFieldValue(String field) {
        // field is either a list-widget sentinel or a template UUID; an empty value, the none
        // sentinel and unknown UUIDs all yield "".
        if (StringUtils.isEmpty(field) || ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_NONE.equals(field)) {
            return "";
        }
        else if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_NAME.equals(field)) {
            return this.getTitle();
        }
        else if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION.equals(field)) {
            return this.getHint();
        }
        else {
            EntryField entryField = this.getField(field);
            return entryField != null ? entryField.getStringValue() : "";
        }
    }

    public boolean isWild() {
        // An entry counts as wild when its library UUID is the WILD_ENTRY marker.
        return Entry.WILD_ENTRY.equals(libUUID);
    }
}
