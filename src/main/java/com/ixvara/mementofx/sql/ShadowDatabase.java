/*
 * Mirrors libraries of the main Database into a shared in-memory SQLite database so that SQL can
 * be run over their entries. Every query first goes through prepare, which parses the SQL with
 * JSqlParser and finds the tables and columns it uses. It builds relations_ tables for
 * many-to-many link fields, and creates, rebuilds or syncs one shadow table per library with only
 * the needed columns, checking accessChecker along the way. Shared state is the tables and
 * relationsTables maps plus per-library pending item sets; the static notify methods fill those
 * sets, and sync applies them lazily. Row ids are URL-safe Base64 of entry UUIDs, which
 * findRowEntry decodes to map result rows back to entries.
 */
package com.ixvara.mementofx.sql;

import com.google.api.client.util.Base64;
import com.google.common.collect.Multimap;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

public class ShadowDatabase {
    private static final Logger log = Logger.getLogger(ShadowDatabase.class.getName());

    /**
     * Created lazily by get(); until then the static notify methods do nothing.
     */
    private static ShadowDatabase instance;

    /**
     * The fixed columns every shadow table carries. A field whose title matches one
     * case-insensitively gets an underscore suffix from getShadowColumnTitle, e.g. a field "ID"
     * becomes column "ID_".
     */
    public static final Set<String> reservedColumnNames = new HashSet<>(Arrays.asList("id", "created_time", "updated_time", "removed"));

    /**
     * Describes one relations_ table: source_id holds entries of the source library, dest_id holds
     * the entries they link to in the destination library, and linkTemplate is the many-to-many
     * field whose refs fill it.
     */
    public static class Relation {
        private final String tableName;
        private final String sourceLibraryId;
        private final String destLibraryId;
        private final FieldTemplate linkTemplate;

        public Relation(String tableName, String sourceLibraryId, String destLibraryId, FieldTemplate linkTemplate) {
            this.tableName = tableName;
            this.sourceLibraryId = sourceLibraryId;
            this.destLibraryId = destLibraryId;
            this.linkTemplate = linkTemplate;
        }
    }

    /**
     * In-memory state for one library's shadow table. fields is keyed by shadow column title in
     * template order. dirty forces a full rebuild in prepare. updatedItems and deletedItems are
     * concurrent sets, so the unsynchronized notify methods can add ids while sync iterates and
     * removes them. entriesIds holds raw, not Base64, UUIDs of inserted rows.
     */
    public static class ShadowLibrary {
        private final String libraryId;
        private final String tableName;
        private final Map<String, FieldTemplate> fields;
        private boolean dirty;
        private final Set<String> updatedItems = ConcurrentHashMap.newKeySet();
        private final Set<String> deletedItems = ConcurrentHashMap.newKeySet();
        private final Set<String> entriesIds = new HashSet<>();

        public ShadowLibrary(String libraryId, String tableName, Map<String, FieldTemplate> fields) {
            this.libraryId = libraryId;
            this.tableName = tableName;
            this.fields = fields;
        }

        /**
         * prepare calls sync only when this is true.
         */
        public boolean isNeedSync() {
            return !updatedItems.isEmpty() || !deletedItems.isEmpty();
        }

        /**
         * prepare compares these UUIDs with the templates a new query needs and rebuilds the table
         * if any is missing.
         */
        public Set<String> getLoadedTemplatesIds() {
            return fields.values().stream().map(FieldTemplate::getUuid).collect(Collectors.toSet());
        }
    }

    /**
     * Reads one value from a cursor already positioned on the first row.
     */
    public interface IQueryPrimitiveExtractor<T> {
        T get(ResultSet cursor) throws SQLException;
    }

    /**
     * The "id" column holds the URL-safe Base64 of an entry UUID; it is decoded back and matched
     * against the entriesIds of each loaded shadow library. Returns null when the row has no
     * string "id" column (for example an aggregate result) or when no loaded library holds that
     * entry.
     */
    public Entry findRowEntry(Map<String, Object> row) {
        var itemId = row.get("id");
        if (itemId instanceof String) {
            String uuid = new String(Base64.decodeBase64((String) itemId));
            var library = findLibraryByEntryId(uuid);
            if (library != null) {
                return ModelUtils.getEntry(library.libraryId, uuid);
            }
        }
        return null;
    }

    /**
     * Applies no access restriction: the checker accepts every library id.
     */
    public List<SQLEntry> querySQLEntries(String sql) throws Exception {
        return querySQLEntries(sql, input -> true);
    }

    /**
     * Each row becomes an SQLEntry whose index is its position (0, 1, 2, … since size is read
     * before the add) and whose parent is the matching Entry or null.
     */
    public List<SQLEntry> querySQLEntries(String sql, Function<String, Boolean> accessChecker) throws Exception {
        List<Map<String, Object>> resultObjects = queryObjects(sql, accessChecker);

        if (resultObjects == null || resultObjects.isEmpty()) {
            return new ArrayList<>();
        }

        List<SQLEntry> libraryItems = new ArrayList<>();

        for (var row : resultObjects) {
            libraryItems.add(new SQLEntry(libraryItems.size(), row, findRowEntry(row)));
        }

        return libraryItems;
    }

    /**
     * Keeps only rows that map to an entry of rootLibrary. Rows from other libraries in a join,
     * and rows without an id, are dropped, while an entry appearing in several rows is kept each
     * time.
     */
    public List<Entry> queryEntries(String sql, LocalLibrary rootLibrary) throws Exception {
        return querySQLEntries(sql).stream().map(SQLEntry::getParent).filter(Objects::nonNull)
                .filter(e -> e.getLibUUID().equals(rootLibrary.getUuid())).collect(Collectors.toList());
    }

    /**
     * prepare runs first so the referenced tables exist and are current. Only the first row is
     * read, and zero rows gives null. SQL errors are logged and rethrown with the cause's message
     * when there is one.
     */
    public <T> T queryPrimitive(String sql, IQueryPrimitiveExtractor<T> extractor, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        prepare(sql, accessChecker);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet cursor = pstmt.executeQuery()) {
                if (cursor.next()) {
                    return extractor.get(cursor);
                }
        } catch (SQLException e) {
            log.log(Level.WARNING, "execute sql error", e);
            throw new ShadowDatabaseException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        }
        return null;
    }

    /**
     * The value comes from column 1 of the first row through getLong, so the result is a Long.
     */
    public Long queryInt(String sql, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        return queryPrimitive(sql, resultSet -> resultSet.getLong(1), accessChecker);
    }

    public Double queryDouble(String sql, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        return queryPrimitive(sql, resultSet -> resultSet.getDouble(1), accessChecker);
    }

    public String queryString(String sql, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        return queryPrimitive(sql, resultSet -> resultSet.getString(1), accessChecker);
    }

    /**
     * Each row becomes a LinkedHashMap in column order, keyed by getColumnName. If two columns
     * share a name, as two tables' id columns can in a join, the later value replaces the earlier
     * one.
     */
    public List<Map<String, Object>> queryObjects(String sql, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        prepare(sql, accessChecker);

        List<Map<String, Object>> list = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet cursor = pstmt.executeQuery()) {

            ResultSetMetaData rsmd = cursor.getMetaData();
            int columnCount = rsmd.getColumnCount();

            while (cursor.next()) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String name = rsmd.getColumnName(i);
                    Object value = cursor.getObject(i);
                    map.put(name, value);
                }
                list.add(map);
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "execute sql error", e);
            throw new ShadowDatabaseException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        }
        return list;
    }

    // Makes sure every table referenced by the query exists in the shadow database with the needed columns and is up to date
    private synchronized void prepare(String sql, Function<String, Boolean> accessChecker) throws ShadowDatabaseException {
        // Synchronized, so parsing, table building and syncing for one query finish before another
        // query changes the tables.
        try {
            log.info("sql: prepare " + sql);
            Statement statement = CCJSqlParserUtil.parse(sql);

            TableAndColumnFinder finder = new TableAndColumnFinder();
            // Column names are lowercased and unquoted so they can be compared with the lowercased
            // shadow titles in listTemplatesByColumns.
            List<String> tablesInQuery = new ArrayList<>(finder.getTableList(statement).stream()
                    .map(ShadowDatabase::unQuoteName).toList());
            Set<String> columnsInQuery = finder.getColumnNames().stream().map(String::toLowerCase).map(ShadowDatabase::unQuoteName).collect(Collectors.toSet());
            // A name here that is not itself a query table is resolved through the alias map; a
            // name with no mapping becomes null and is dropped. Tables in this set get all of
            // their shadowable fields as columns.
            Set<String> allColumnsTablesInQuery = finder.getTablesWithAllColumns().stream()
                    .map(ShadowDatabase::unQuoteName)
                    .map(t -> tablesInQuery.contains(t) ? t : unQuoteName(finder.getTableAliasMap().get(t))).filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Relation tables are built first and removed from the list, so the next loop sees
            // only library tables. Reading a relation table needs access to both its source and
            // its destination library.
            for (Iterator<String> tablesIterator = tablesInQuery.iterator();tablesIterator.hasNext();) {
                String relationTableName = tablesIterator.next();
                if (initRelations(relationTableName)) {
                    for (var relation : relationsTables.values()) {
                        if (relation.tableName.equals(relationTableName) &&
                                (!accessChecker.apply(relation.sourceLibraryId) || !accessChecker.apply(relation.destLibraryId))) {
                            throw new ShadowDatabaseException("table " + relationTableName + " access denied");
                        }
                    }
                    tablesIterator.remove();
                }
            }

            // Tables are matched to libraries by title, and the first match wins.
            for (String tableName : tablesInQuery) {
                ShadowLibrary shadowLibrary = tables.get(tableName);
                boolean allColumns = allColumnsTablesInQuery.contains(tableName);

                // A missing or dirty table is rebuilt in full, with only the templates this query
                // needs.
                if (shadowLibrary == null || shadowLibrary.dirty) {
                    var tableLibrary = Database.DB.libraries().values().stream().filter(l -> l.getTitle().equals(tableName)).findFirst()
                            .orElseThrow(() -> new ShadowDatabaseException("table " + tableName + " not found"));
                    if (!accessChecker.apply(tableLibrary.getUuid())) {
                        throw new ShadowDatabaseException("table " + tableName + " access denied");
                    }
                    init(tableLibrary, listTemplatesByColumns(tableLibrary.getUuid(), columnsInQuery, allColumns));
                } else {
                    if (!accessChecker.apply(shadowLibrary.libraryId)) {
                        throw new ShadowDatabaseException("table " + tableName + " access denied");
                    }
                    var loadedTemplates = shadowLibrary.getLoadedTemplatesIds();
                    log.info("sql: columns in query " + String.join(", ", columnsInQuery));
                    var sqlTemplates = listTemplatesByColumns(shadowLibrary.libraryId, columnsInQuery, allColumns);
                    if (!sqlTemplates.stream().map(FieldTemplate::getUuid).allMatch(loadedTemplates::contains)) {
                        init(Database.DB.libraries().get(shadowLibrary.libraryId), sqlTemplates);
                    } else {
                        if (shadowLibrary.isNeedSync()) {
                            sync(shadowLibrary);
                        }
                    }
                }
            }
        } catch (JSQLParserException e) {
            log.log(Level.WARNING, "parse sql error", e);
            throw new ShadowDatabaseException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        } catch (SQLException e) {
            log.log(Level.WARNING, "execute sql error", e);
            throw new ShadowDatabaseException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        }
    }

    /**
     * Deletions run first, then updates, so an id in both sets is removed and then reinserted if
     * its entry still exists in Database.DB. Each item gets its own connection from the
     * one-connection pool.
     */
    private void sync(ShadowLibrary shadowLibrary) throws SQLException {
        var templates = new ArrayList<>(shadowLibrary.fields.values());
        long start = System.currentTimeMillis();
        for (var deletedItems = shadowLibrary.deletedItems.iterator();deletedItems.hasNext();) {
            String itemId = deletedItems.next();
            try (Connection conn = dataSource.getConnection()) {
                var deleteStatement = conn.prepareStatement("DELETE FROM " + quoteName(shadowLibrary.tableName) + " WHERE id = ?");
                deleteStatement.setString(1, encodeId(itemId));
                deleteStatement.execute();
                deleteStatement.close();
            }
            // Relation rows on either side of the deleted entry go with it.
            deleteRelations(shadowLibrary, itemId);
            deletedItems.remove();
            shadowLibrary.entriesIds.remove(itemId);
        }

        // Each updated entry is reread, its row is deleted and reinserted with the current
        // templates, and its outgoing relation rows are refreshed. An id whose entry no longer
        // exists is just dropped from the pending set.
        for (var updatedItems = shadowLibrary.updatedItems.iterator();updatedItems.hasNext();) {
            String itemId = updatedItems.next();
            var entryModel = Database.DB.entries(shadowLibrary.libraryId).get(itemId);
            if (entryModel != null) {
                Entry entry = Entry.create(entryModel, templates, shadowLibrary.libraryId);
                try (Connection conn = dataSource.getConnection()) {
                    var deleteStatement = conn.prepareStatement("DELETE FROM " + quoteName(shadowLibrary.tableName) + " WHERE id = ?");
                    deleteStatement.setString(1, encodeId(itemId));
                    deleteStatement.execute();
                    deleteStatement.close();
                    insertEntry(conn, entry, shadowLibrary);
                }
                updateRelations(shadowLibrary, entry);
            }
            updatedItems.remove();
        }
        log.info("sql: sync shadow library " + shadowLibrary.libraryId + " for " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Only relations whose source is this library are touched. All rows with this entry as
     * source_id are replaced by the current refs of its link field, and no refs leaves no rows.
     */
    private void updateRelations(ShadowLibrary shadowLibrary, Entry entry) throws SQLException {
        var relations = getDirectRelations(shadowLibrary);
        if (relations.isEmpty()) {
            return;
        }
        for (var relation: relations) {
            try (Connection connection = dataSource.getConnection()) {
                var pstmt = connection.prepareStatement("DELETE FROM " + quoteName(relation.tableName) + " WHERE source_id = ?");
                pstmt.setString(1, entry.getUuidBase64());
                pstmt.execute();
                pstmt.close();
                pstmt = connection.prepareStatement("insert into " + quoteName(relation.tableName) + " (source_id, dest_id) values (?, ?)");
                // The entry built for the shadow columns need not carry the link field, so it is
                // loaded again with only the link template. requireNonNull throws if that load
                // returns null.
                EntryField linkField = Objects.requireNonNull(ModelUtils.getEntry(shadowLibrary.libraryId, entry.getUUID(), Collections.singletonList(relation.linkTemplate))).
                        getField(relation.linkTemplate.getUuid());
                for (String slaveItem : linkField.getContent().getRefs()) {
                    pstmt.setString(1, entry.getUuidBase64());
                    pstmt.setString(2, encodeId(slaveItem));
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                pstmt.close();
            }
        }
    }

    /**
     * Covers relations where the library is either source or destination, because a deleted entry
     * can sit on either side of a link.
     */
    private void deleteRelations(ShadowLibrary shadowLibrary, String itemId) throws SQLException {
        var relations = getRelations(shadowLibrary);
        for (var relation: relations) {
            try (Connection connection = dataSource.getConnection();
                 var pstmt = connection.prepareStatement("DELETE FROM " + quoteName(relation.tableName) + " WHERE source_id = ? or dest_id = ?")) {
                pstmt.setString(1, encodeId(itemId));
                pstmt.setString(2, encodeId(itemId));
                pstmt.execute();
            }
        }
    }

    /**
     * Relations whose source is this library, as used by updateRelations.
     */
    private List<Relation> getDirectRelations(ShadowLibrary shadowLibrary) {
        return relationsTables.values().stream().filter(r -> r.sourceLibraryId.equals(shadowLibrary.libraryId)).toList();
    }

    /**
     * Relations where this library is source or destination, as used by deleteRelations.
     */
    private List<Relation> getRelations(ShadowLibrary shadowLibrary) {
        return relationsTables.values().stream().filter(r -> r.sourceLibraryId.equals(shadowLibrary.libraryId) || r.destLibraryId.equals(shadowLibrary.libraryId)).toList();
    }

    /**
     * Keyed by library title, which is the table name used in SQL.
     */
    private final Map<String, ShadowLibrary> tables = new HashMap<>();

    /**
     * Keyed by link template UUID, so each many-to-many field's table is built once per instance.
     */
    private final Map<String, Relation> relationsTables = new HashMap<>();

    // Tables named relations_<library>_<field> expose many-to-many link fields; returns true if such a table was handled
    private boolean initRelations(String tableName) throws SQLException {
        // Group 1 is the source library title and group 2 the link field title; neither may
        // contain an underscore. Example: "relations_Books_Authors" gives library "Books" and
        // field "Authors". When false is returned, the name stays in the query's table list and
        // prepare then reports it as not found.
        String regex = "^relations_([^_]+)_([^_]+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tableName);
        if (matcher.matches()) {
            String sourceTableName = matcher.group(1);
            var sourceTable = Database.DB.libraries().values().stream().filter(l -> l.getTitle().equals(sourceTableName)).findFirst().orElse(null);
            if (sourceTable == null) {
                return false;
            }
            var linkTemplate = ModelUtils.getFields(sourceTable.getUuid()).stream().filter(LinkToEntryFieldController::isManyToMany)
                    .filter(t -> t.getTitle().equals(matcher.group(2))).findFirst().orElse(null);
            if (linkTemplate == null) {
                return false;
            }
            // An existing relation is not rebuilt; later changes reach it through updateRelations
            // and deleteRelations in sync.
            if (relationsTables.containsKey(linkTemplate.getUuid())) {
                return true;
            }
            var destTable = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(linkTemplate));
            if (destTable == null) {
                return false;
            }
            // Source to destination UUID pairs; each pair becomes one batched row with both ids
            // Base64-encoded like the shadow tables' id column.
            Multimap<String, String> relations = LinkToEntryFieldController.mapRelations(linkTemplate);
            try (Connection connection = dataSource.getConnection()) {
                // The foreign keys point at shadow tables named by library title.
                connection.prepareStatement("drop table if exists " + quoteName(tableName)).execute();
                var createTableSQL = "create table if not exists " + quoteName(tableName) + " (" +
                        "source_id TEXT NOT NULL, " +
                        "dest_id TEXT NOT NULL, " +
                        "FOREIGN KEY (source_id) REFERENCES " + quoteName(sourceTable.getTitle()) + " (id), " +
                        "FOREIGN KEY (dest_id) REFERENCES " + quoteName(destTable.getTitle()) + " (id)" +
                        ");";
                connection.prepareStatement(createTableSQL).execute();
                log.info("sql\n" + createTableSQL);
                var pstmt = connection.prepareStatement("insert into " + quoteName(tableName) + " (source_id, dest_id) values (?, ?)");
                for (var e: relations.entries()) {
                    pstmt.setString(1, encodeId(e.getKey()));
                    pstmt.setString(2, encodeId(e.getValue()));
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                relationsTables.put(linkTemplate.getUuid(), new Relation(tableName, sourceTable.getUuid(), destTable.getUuid(), linkTemplate));
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps fields with a shadow type whose lowercased shadow title appears among the query
     * columns, or every such field when allColumns is set. Example: field "ID" maps to "ID_", so
     * the query must name id_ to include it.
     */
    private List<FieldTemplate> listTemplatesByColumns(String libraryId, Set<String> columns, boolean allColumns) {
        return ModelUtils.getFields(libraryId).stream().filter(t -> t.getController().getShadowType(t) != null &&
                (allColumns || columns.contains(getShadowColumnTitle(t).toLowerCase()))).toList();
    }

    /**
     * The new ShadowLibrary replaces any previous one under the same title, which clears dirty and
     * the pending sets. Its entries are reloaded in full, so those pending changes are covered.
     */
    public void init(LocalLibrary library, List<FieldTemplate> templates) throws SQLException {
        long start = System.currentTimeMillis();
        var shadowLibrary = new ShadowLibrary(library.getUuid(), library.getTitle(),
                templates.stream().filter(t -> t.getController().getShadowType(t) != null).collect(Collectors.toMap(ShadowDatabase::getShadowColumnTitle,
                t -> t, (a, b) -> b, LinkedHashMap::new)));
        tables.put(shadowLibrary.tableName, shadowLibrary);

        // Recreates the table before any rows are inserted.
        createTable(shadowLibrary);

        // Entries with status 2 are left out, and all remaining entries are inserted over one
        // connection.
        var items = Database.DB.entries(library.getUuid()).values().stream().filter(e -> e.getStatus() != 2).map(e -> Entry.create(e, templates, library.getUuid())).toList();
        try (Connection connection = dataSource.getConnection()) {
            for (var item : items) {
                insertEntry(connection, item, shadowLibrary);
            }
        }
        log.info("sql init shadow library " + library.getTitle() + " for " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * The column list comes from the entry's own fields, and the placeholder count always equals
     * its size. The raw UUID is recorded for findRowEntry.
     */
    private void insertEntry(Connection connection, Entry item, ShadowLibrary shadowLibrary) throws SQLException {
        List<String> columns = getItemColumns(item);
        var pstmt = connection.prepareStatement("INSERT INTO " + quoteName(shadowLibrary.tableName) + " ( "
                + String.join(",", columns) + ") VALUES(" + Stream.generate(() ->"?").limit(columns.size()).collect(Collectors.joining(",")) + ")");
        setContentValues(item, columns, pstmt);
        pstmt.execute();
        pstmt.close();
        shadowLibrary.entriesIds.add(item.getUUID());
    }

    /**
     * A linear scan over every loaded library.
     */
    private ShadowLibrary findLibraryByEntryId(String entryId) {
        return tables.values().stream().filter(l -> l.entriesIds.contains(entryId)).findFirst().orElse(null);
    }

    /**
     * Drops any existing table, then lays out id, the quoted field columns with each controller's
     * shadow type, and the three fixed columns. SQL errors are logged here and not thrown.
     */
    public void createTable(ShadowLibrary shadowLibrary) {
        String quoteName = quoteName(shadowLibrary.tableName);

        try (Connection connection = dataSource.getConnection()) {
            var statement = connection.createStatement();
            statement.execute("drop table if exists " + quoteName);

            List<String> fields = new ArrayList<>();
            fields.add("id TEXT PRIMARY KEY");

            shadowLibrary.fields.values().stream().map(template -> quoteName(getShadowColumnTitle(template)) + " " + template.getController().getShadowType(template)).forEach(fields::add);

            fields.add("created_time INTEGER");
            fields.add("updated_time INTEGER");
            fields.add("removed INTEGER");

            var createTableSQL = "create table if not exists " + quoteName + " (" + String.join(", ", fields) + ");";
            statement.execute(createTableSQL);
            log.log(Level.INFO, "sql:\n" + createTableSQL);
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Can't create sql table for " + shadowLibrary.tableName, e);
        }
    }

    /**
     * Positions 1 to 4 match the first four names from getItemColumns. Times are milliseconds
     * divided down to seconds, e.g. 1700000123456 becomes 1700000123, and removed is 1 only for
     * status 1.
     */
    private void setContentValues(Entry item, List<String> columns, PreparedStatement pstmt) throws SQLException {
        pstmt.setString(1, item.getUuidBase64());
        pstmt.setLong(2, item.getCreateTime() / 1000L);
        pstmt.setLong(3, item.getEditeTime() / 1000L);
        pstmt.setInt(4,item.getStatus() == 1 ? 1 : 0);

        final var fields = item.getFields().stream().filter(f -> f.getController().getShadowType(f.getTemplate()) != null).toList();
        for (EntryField f: fields) {
            var columnName = quoteName(getShadowColumnTitle(f.getTemplate()));
            // indexOf gives a 0-based index, and adding 1 turns it into the 1-based JDBC position;
            // a result of 0 means the column is absent and the field is skipped.
            int columnIndex = columns.indexOf(columnName) + 1;
            if (columnIndex > 0) {
                if (f.getController().isEmptyValue(f)) {
                    // Type 0 is java.sql.Types.NULL.
                    pstmt.setNull(columnIndex, 0);
                } else {
                    f.getController().setShadowValue(columnIndex, pstmt, f);
                }
            }
        }
    }

    /**
     * Field names are quoted here so that setContentValues finds them by the same quoted form.
     */
    private List<String> getItemColumns(Entry item) {
        List<String> columns = new ArrayList<>(Arrays.asList("id", "created_time", "updated_time", "removed"));
        item.getFields().stream().filter(f -> f.getController().getShadowType(f.getTemplate()) != null)
                        .forEach(f -> columns.add(quoteName(getShadowColumnTitle(f.getTemplate()))));
        return columns;
    }

    /**
     * The reserved check ignores case, but the suffix keeps the title's own case.
     */
    public static String getShadowColumnTitle(FieldTemplate template) {
        String title = template.getTitle();
        return reservedColumnNames.contains(title.toLowerCase()) ? (title + "_") : title;
    }

    /**
     * Synchronized so that concurrent callers share one instance.
     */
    public static synchronized ShadowDatabase get() {
        if (instance == null) {
            instance = new ShadowDatabase();
        }
        return instance;
    }

    private final HikariDataSource dataSource;

    /**
     * SQLite keeps an in-memory database only while a connection to it is open. The single pooled
     * connection, with no lifetime or idle limit and a keepalive every 60 seconds, holds the
     * shadow data for the life of the pool.
     */
    private ShadowDatabase() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl( "jdbc:sqlite:file:memory?mode=memory&cache=shared" );
        config.setMaximumPoolSize(1);
        config.setMinimumIdle(1);
        config.setMaximumPoolSize(1);
        config.setMaxLifetime(0);
        config.setIdleTimeout(0);
        config.setKeepaliveTime(60000);
        config.setConnectionTestQuery("SELECT 1");
        dataSource = new HikariDataSource(config);
    }

    /**
     * True once get() has created the instance, even after close.
     */
    public static boolean isInit() {
        return instance != null;
    }

    /**
     * Closing the pool closes its connection, and with it the in-memory database.
     */
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * URL-safe Base64 without padding; findRowEntry decodes it back.
     */
    private String encodeId(String id) {
        return Base64.encodeBase64URLSafeString(id.getBytes());
    }

    /**
     * Wraps the name in double quotes unless it already starts or ends with one, e.g. Books
     * becomes "Books"; null and empty are returned unchanged.
     */
    public static String quoteName(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        if (!input.startsWith("\"") && !input.endsWith("\"")) {
            input = "\"" + input + "\"";
        }

        return input;
    }

    /**
     * Removes every single and double quote, wherever it appears in the name.
     */
    public static String unQuoteName(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        return input.replace("'", "").replace("\"", "");
    }

    /**
     * Extends IOException, so callers handle it like other I/O failures.
     */
    public static class ShadowDatabaseException extends IOException {
        public ShadowDatabaseException(String message) {
            super(message);
        }

        public ShadowDatabaseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Finds a loaded library by id with a linear scan over the title-keyed map.
     */
    private Optional<ShadowLibrary> getShadowLibrary(String libraryId) {
        return tables.values().stream().filter(t -> t.libraryId.equals(libraryId)).findFirst();
    }

    /**
     * Only loaded libraries are marked; a library that is not loaded is built fresh on its first
     * query anyway.
     */
    public static void notifyDirty(String libraryId) {
        if (instance != null) {
            instance.getShadowLibrary(libraryId).ifPresent(l -> l.dirty = true);
        }
    }

    /**
     * The id is recorded only if the entry's library is loaded, and is applied by sync before the
     * next query on that table.
     */
    public static void notifyUpdatedItem(Entry item) {
        if (instance != null) {
            instance.getShadowLibrary(item.getLibUUID()).ifPresent(l -> l.updatedItems.add(item.getUUID()));
        }
    }

    /**
     * Recorded like updates; sync then removes the row and its relation rows.
     */
    public static void notifyDeletedItem(Entry item) {
        if (instance != null) {
            instance.getShadowLibrary(item.getLibUUID()).ifPresent(l -> l.deletedItems.add(item.getUUID()));
        }
    }
}
