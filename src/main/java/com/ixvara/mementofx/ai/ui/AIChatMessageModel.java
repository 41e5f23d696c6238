/*
 * Holds one AI chat message for display and storage, built either from a stored
 * AIChatMessageModelDB record or from a live AiChatMessage. When the message carries parsed XML
 * items, addItems turns each one into a new, unsaved Entry whose default fields are filled from
 * the item's tagged properties. These entries are only previews until createEntries, createEntry
 * or saveEntry writes them to the database. Only the items list goes into the serializable record,
 * so loading rebuilds the entries with fresh random UUIDs. save stores the record in the library's
 * chat-message map under id and commits.
 */
package com.ixvara.mementofx.ai.ui;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.xml.XmlEntriesParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AIChatMessageModel {

    /**
     * Random UUID for new messages; the key under which save stores the record.
     */
    public String id;
    public long time;
    public StringProperty text = new SimpleStringProperty();
    /**
     * Left null when a stored record has no items, which makes the list cell fall back to the text
     * view.
     */
    public List<Entry> entries;
    public List<XmlEntriesParser.Item> items;

    public boolean user;
    public String editedEntryId; //редактирование существующей записи
    public AiChatMessage original;

    /**
     * True means the SQL view starts in table mode. It is restored from the stored record and
     * updated by the SQL view's listener.
     */
    public boolean tableViewMode = true;

    public AIChatMessageModel(LocalLibrary library, AIChatMessageModelDB dbItem) {
        id = dbItem.id;
        text.set(dbItem.text);
        user = dbItem.user;
        time = dbItem.time;
        editedEntryId = dbItem.editedEntryId;
        original = dbItem.original;
        tableViewMode = dbItem.tableViewMode;
        if (dbItem.items != null && !dbItem.items.isEmpty()) {
            addItems(library, dbItem.items);
        }
    }

    /**
     * Only the role "user" marks a user message; any other role is shown as an AI message. The
     * time stamp is the creation moment, not the message's own time.
     */
    public AIChatMessageModel(AiChatMessage original) {
        this.id = UUID.randomUUID().toString();
        text.set(original.getContent());
        this.original = original;
        this.user = "user".equals(original.role);
        this.time = System.currentTimeMillis();
    }

    public AIChatMessageModel(AiChatMessage original, LocalLibrary library, List<XmlEntriesParser.Item> items) {
        this(original);
        addItems(library, items);
    }

    /**
     * Edit mode: the single item holds new values for the existing entry editedEntryId, which
     * saveEntry later applies.
     */
    public AIChatMessageModel(AiChatMessage original, LocalLibrary library, String editedEntryId, XmlEntriesParser.Item item) {
        this(original);
        this.editedEntryId = editedEntryId;
        addItems(library, Collections.singletonList(item));
    }

    /**
     * Field templates are fetched once and each item gets its own entry. For example, 3 items give
     * 3 entries, each with one default field per template and a new UUID, then overwritten where
     * the item has a matching XML tag.
     */
    private void addItems(LocalLibrary library, List<XmlEntriesParser.Item> items) {
        this.items = items;
        entries = new ArrayList<>();
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        for (var item : items) {
            var entry = Entry.create(UUID.randomUUID().toString(),
                    fields.stream().map(EntryField::createDefault).toList(),
                    library.getUuid());
            setFieldValues(item, entry);
            entries.add(entry);
        }
    }

    /**
     * Only fields whose template XML tag appears in the item's properties are touched. A
     * FieldParseException is ignored, so one bad value does not stop the remaining fields. The
     * same method updates an existing entry in saveEntry.
     */
    private void setFieldValues(XmlEntriesParser.Item item, Entry entry) {
        for (var f: entry.getFields()) {
            if (item.getProperties().containsKey(f.getTemplate().getXMLTag())) {
                try {
                    f.getController().parseFromAI(f, item.getProperties().get(f.getTemplate().getXMLTag()));
                } catch (IFieldParser.FieldParseException ignore) {}
            }
        }
    }

    public boolean isUser() { return user; }

    public AiChatMessage getOriginal() { return original; }

    public void save(LocalLibrary library) {
        Database.DB.aiChatMessages(library.getUuid()).put(id, toDB());
        Database.DB.commit();
    }

    /**
     * Stores items rather than entries; entries are regenerated from items when a record is
     * loaded.
     */
    public AIChatMessageModelDB toDB() {
        return new AIChatMessageModelDB(id, time, text.get(), user, items, editedEntryId, tableViewMode, original);
    }

    /**
     * Saved records are deserialized against this record, so the components and serialVersionUID
     * must stay compatible with data already stored.
     */
    public record AIChatMessageModelDB(String id, long time, String text, boolean user,
                                       List<XmlEntriesParser.Item> items,
                                       String editedEntryId,
                                       boolean tableViewMode,
                                       AiChatMessage original) implements Serializable {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Expects a non-empty entries list, since get(0) resolves the library. Each preview entry goes
     * through copy(fields), and the copy is what gets persisted and indexed. The peek side effects
     * run for every element because toList consumes the whole stream.
     */
    public void createEntries() {
        LocalLibrary library = Database.DB.libraries().get(entries.get(0).getLibUUID());
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        var createdEntries = entries.stream()
                .map(e -> e.copy(fields))
                .peek(entry -> {
                    entry.persist();
                    Search.GET.indexAsync(library.getUuid(), entry);
                }).toList();
        // A single push service starts for the whole batch instead of one push per entry.
        new PushEntriesService(library.getUuid()).start();
        // Only the last created entry is announced: with 3 entries the event carries index 2. The
        // notification counts all entries.
        MementoApp.app.getEventBus().post(new ChangeEntryEvent(createdEntries.get(createdEntries.size()-1), true)).now();
        MementoApp.app.getEventBus().post(new ShowNotificationEvent(TextUtils.plural("created_entries", entries.size()))).now();
    }

    /**
     * entryId is the UUID of the preview entry selected in the list. If no entry matches, nothing
     * is persisted or posted.
     */
    public void createEntry(String entryId) {
        LocalLibrary library = Database.DB.libraries().get(entries.get(0).getLibUUID());
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());

        var findEntry = entries.stream()
                .filter(e -> entryId.equals(e.getUUID()))
                .map(e -> e.copy(fields))
                .findFirst();
        findEntry.ifPresent(entry -> {
            entry.persistAndPush();
            Search.GET.indexAsync(library.getUuid(), entry);
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, true)).now();
        });
    }

    /**
     * Applies only the first item's properties onto the stored entry editedEntryId. If that entry
     * no longer exists, nothing happens. The event is posted with false here, while the create
     * paths pass true.
     */
    public void saveEntry() {
        LocalLibrary library = Database.DB.libraries().get(entries.get(0).getLibUUID());
        Entry entry = ModelUtils.getEntry(library.getUuid(), editedEntryId);
        if (entry != null) {
            setFieldValues(items.get(0), entry);
            entry.persistAndPush();
            Search.GET.indexAsync(library.getUuid(), entry);
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now();
        }
    }

    // Messages starting with this prefix carry an SQL query to display as a table
    public static String SQL_PREFIX = "__display_sql:";

    /**
     * isNotEmpty treats a null string as empty, so startsWith is never called on null. For
     * example, "__display_sql:SELECT 1" is an SQL message.
     */
    public boolean isSQL() {
        return text.isNotEmpty().get() && text.get().startsWith(SQL_PREFIX);
    }

    /**
     * Only valid after isSQL is true; it drops the prefix's characters, turning
     * "__display_sql:SELECT 1" into "SELECT 1".
     */
    public String getSQL() {
        return text.get().substring(SQL_PREFIX.length());
    }
}
