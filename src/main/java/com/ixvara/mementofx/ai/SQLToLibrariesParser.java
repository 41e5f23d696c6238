/*
 * Turns SQL text containing CREATE TABLE statements into library definitions made of typed field
 * definitions, which later build LocalLibrary and FieldTemplate objects. parse walks the
 * statements, and parseFields and parseField map each column to a field. Primary-key columns and
 * columns with no resolved type are skipped, and foreign-key columns become link fields whose data
 * holds the referenced table name. normalize then changes the list in place in a fixed order: it
 * merges two-field link tables into their target, picks a title field where none exists, and
 * rewrites link targets as index references. Embedding must come first because it matches on the
 * raw table names that buildRelations replaces.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.SQLParserHelper;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.table.Index;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class SQLToLibrariesParser {

    /**
     * Statements other than CREATE TABLE are ignored. Syntax errors surface from parseStatements,
     * while a script with no usable table fails below, so callers never get an empty list.
     */
    public List<LibraryDefinition> parse(String sql) throws JSQLParserException {
        Statements statements = CCJSqlParserUtil.parseStatements(sql );

        List<LibraryDefinition> result = new ArrayList<>();
        for (Statement statement : statements.getStatements()) {
            if (statement instanceof CreateTable) {
                CreateTable ctStatement = (CreateTable) statement;
                final List<FieldDefinition> fields = parseFields(ctStatement);
                // A table whose columns are all primary keys or have unresolved types is dropped
                // entirely.
                if (fields.size() > 0) {
                    result.add(new LibraryDefinition(ctStatement.getTable().getName(), fields));
                }
            }
        }
        if (result.isEmpty()) {
            // Thrown without a message, so this "nothing usable" case is distinct from the
            // parser's own syntax errors.
            throw new JSQLParserException();
        }
        return normalize(result);
    }

    private List<FieldDefinition> parseFields(CreateTable ctStatement) {
        // toList yields an unmodifiable list, which is why LibraryDefinition copies it into an
        // ArrayList before embedding appends to it.
        return (ctStatement.getColumnDefinitions() != null) ?  ctStatement.getColumnDefinitions().stream()
                .map(c -> parseField(c, ctStatement.getIndexes()))
                .filter(Objects::nonNull)
                .toList() : Collections.emptyList();
    }


    private boolean isFieldPrimaryKey(ColumnDefinition columnDefinition) {
        // Only column-level specs are checked, and any spec token containing "primary" in any case
        // matches. Table-level PRIMARY KEY constraints live in the indexes and are not seen here.
        return columnDefinition.getColumnSpecs() != null && columnDefinition.getColumnSpecs().stream().anyMatch(s -> s.toLowerCase().contains("primary"));
    }

    /**
     * Returns null to drop the column; parseFields filters those nulls out.
     */
    private FieldDefinition parseField(ColumnDefinition columnDefinition, List<Index> indices) {
        if (isFieldPrimaryKey(columnDefinition)) {
            return null;
        }
        String type = obtainFieldType(columnDefinition, indices);
        if (type == null) {
            return null;
        }

        // Example: column "author_id" gives the title "Author id".
        FieldDefinition field = new FieldDefinition(normalizeFieldName(columnDefinition.getColumnName()), type);

        // build field extra properties
        if (field.typeCode.equals("ft_string")) {
            field.role = obtainFieldRole(columnDefinition);
        } else if (field.typeCode.equals("ft_lib_entry")) {
            // The referenced table name kept in data is what embedSmallLibraries and
            // buildRelations later match against library names.
            findForeignKeyForField(columnDefinition, indices).ifPresent(k -> field.data = k.getTable().getName());
            // Example: "Author id" becomes "Author", so the link is titled after the entity rather
            // than its key.
            if (field.title.endsWith(" id")) {
                field.title = field.title.replace(" id", "");
            }
        } else
            if (field.typeCode.equals("ft_str_list") && (columnDefinition.getColDataType().getArgumentsStringList() != null)) {
                // For ENUM-style arguments, the regex strips a matching pair of quotes via the
                // backreference, so 'red' becomes red. Values are joined with newlines, which
                // createFieldTemplate splits back into choice items.
                field.data = columnDefinition.getColDataType().getArgumentsStringList().stream()
                        .map(s -> s.replaceAll("^(['\"])(.*)\\1$", "$2")).collect(Collectors.joining("\n") );
        }
        return field;
    }

    private String normalizeFieldName(String columnName) {
        // Example: "first_name" becomes "First name"; only the first letter is capitalized.
        return StringUtils.capitalize(columnName.replaceAll("_", " "));
    }

    /**
     * This is a substring test, so "username" or "subtitle" also mark the field for use in the
     * entry title.
     */
    protected FieldUsage obtainFieldRole(ColumnDefinition columnDefinition) {
        String columnName = columnDefinition.getColumnName().toLowerCase();
        if (columnName.contains("name") || columnName.contains("title")) {
            return FieldUsage.USAGE_IN_TITLE;
        }
        return FieldUsage.NOT_USAGE;
    }

    /**
     * A foreign key wins over the declared SQL type. Otherwise SQLParserHelper decides, and a null
     * result makes parseField drop the column.
     */
    protected String obtainFieldType(ColumnDefinition columnDefinition, List<Index> indices) {
        String dataType = columnDefinition.getColDataType().getDataType();
        String columnName = columnDefinition.getColumnName().toLowerCase();

        Optional<ForeignKeyIndex> foreignKey = findForeignKeyForField(columnDefinition, indices);
        if (foreignKey.isPresent()) {
            return "ft_lib_entry";
        }
        return SQLParserHelper.obtainFieldType(dataType, columnName);
    }

    /**
     * Only the first column of each FOREIGN KEY index is compared, using a case-sensitive exact
     * match. indices is null when the table declares no indexes.
     */
    private Optional<ForeignKeyIndex> findForeignKeyForField(ColumnDefinition columnDefinition, List<Index> indices) {
        return (indices != null) ? indices.stream()
                .filter(i -> i instanceof ForeignKeyIndex)
                .map(i -> (ForeignKeyIndex)i)
                .filter(i -> (i.getColumnsNames().size() > 0) && i.getColumnsNames().get(0).equals(columnDefinition.getColumnName()))
                .findFirst() :
                Optional.empty();

    }

    /**
     * Mutable holder whose public fields the normalize steps edit in place. The random id
     * identifies the link field to exclude during embedding.
     */
    public static class FieldDefinition {
        public String title;
        public String typeCode;
        public FieldUsage role;
        public String id;
        public String data;

        /**
         * Leaves every field null; copy fills it through copyFrom.
         */
        public FieldDefinition() {
        }

        public FieldDefinition(String title, String typeCode) {
            this.title = title;
            this.typeCode = typeCode;
            this.role = FieldUsage.NOT_USAGE;
            this.id = UUID.randomUUID().toString();
        }

        /**
         * The copy keeps the same id, so id comparisons treat it as the same field.
         */
        public FieldDefinition copy() {
            FieldDefinition copy = new FieldDefinition();
            copy.copyFrom(this);
            return copy;
        }

        public void copyFrom(FieldDefinition item) {
            this.role = item.role;
            this.typeCode = item.typeCode;
            this.title = item.title;
            this.id = item.id;
            this.data = item.data;
        }

        /**
         * index serves as both number and order, matching the default page built in createLibrary.
         * For link fields the first content gets data, which is the index JSON after
         * buildRelations or else the raw table name. Choice fields get one item per line of data.
         * The template uses libraryDefinition.uuid, so it matches the library from createLibrary.
         */
        public FieldTemplate createFieldTemplate(int index, LibraryDefinition libraryDefinition) {
            FieldTemplate field = new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(typeCode), libraryDefinition.uuid);
            field.setNumber(index);
            field.setOrder(index);
            field.setUsage(role);
            if (field.getController() instanceof LinkToEntryFieldController) {
                field.getContents().get(0).setStringContent(data);
            } else
                if (field.getController() instanceof ChoiceFieldControllerBase && (data != null)) {
                    ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
                    Arrays.asList(data.split("\n")).forEach(items::create);
                    field.getContent().setStringContent(items.toJson());
                }
            return field;
        }
    }

     /**
      * uuid is generated once per instance, so createLibrary and createFields share it.
      */
     public static class LibraryDefinition implements  Serializable{
        private final String uuid = MyUUIDGenerator.generate();
        private final String name;
        private final List<FieldDefinition> fields;

        public LibraryDefinition(String name, List<FieldDefinition> fields) {
            this.name = name;
            // Copying into an ArrayList makes the list mutable for embedSmallLibraries.
            this.fields = new ArrayList<>(fields);
        }

        public String getName() {
            return name;
        }

        public List<FieldDefinition> getFields() {
            // Returns the live list; normalize steps modify it and its elements directly.
            return fields;
        }

        public Optional<FieldDefinition> findFieldByType(String type) {
            // Only the first field of the given type is returned; later ones are ignored.
            return fields.stream().filter(f -> f.typeCode.equals(type)).findFirst();
        }

        public Optional<FieldDefinition> findFieldByRole(FieldUsage role) {
            return fields.stream().filter(f -> f.role == role).findFirst();
        }

        public LocalLibrary createLibrary() {
            LocalLibrary library = new LocalLibrary(uuid, MementoAPI.GET.getUserName(), "flat:folder_blue.png");
            library.setTitle(name);
            EntryPages pages = new EntryPages();
            // One default page lists field indexes 0 to n-1, the same positions createFields
            // passes as numbers.
            pages.addPage(EntryPages.createDefaultPage(IntStream.range(0, fields.size()).boxed().toList()));
            library.getOptions().mEntryPages = pages.toJsonString();
            return library;
        }

        public List<FieldTemplate> createFields() {
            // Each template receives its list position, keeping numbering consistent with the page
            // from createLibrary.
            return IntStream.range(0, fields.size()).mapToObj(i -> fields.get(i).createFieldTemplate(i, this)).toList();
        }
    }

    private List<LibraryDefinition> normalize(List<LibraryDefinition> libraryDefinitions) {
        embedSmallLibraries(libraryDefinitions);
        // Runs after embedding so fields merged into a library can also be chosen as its title.
        setEntryNameFields(libraryDefinitions);
        buildRelations(libraryDefinitions);
        return libraryDefinitions;
    }

    private void buildRelations(List<LibraryDefinition> libraryDefinitions) {
        //update link to data field: mark field as index of array
        libraryDefinitions.stream()
                .flatMap(l -> l.getFields().stream().filter(f -> f.typeCode.equals("ft_lib_entry")))
                .filter(f -> f.data != null)
                .forEach(f -> {
                    // Links whose target table is not in the list, including tables removed by
                    // embedding, keep the raw table name.
                    libraryDefinitions.stream().filter(tl -> tl.getName().equals(f.data))
                            .findFirst().ifPresent( tl -> {
                                // Example: a link to "authors" at list position 1 gets data
                                // "_index_" followed by JSON with i=1 and t="authors". This is the
                                // form createFieldTemplate stores for link fields.
                                f.data = "_index_" + new JSONObject().put("i", libraryDefinitions.indexOf(tl))
                                        .put("t", tl.name).toString();
                            });

                });
    }

    /**
     * Only libraries with no title field are touched. The first field whose controller lists
     * USAGE_IN_TITLE among its roles is promoted; if none qualifies, the library stays without
     * one.
     */
    private void setEntryNameFields(List<LibraryDefinition> libraryDefinitions) {
        //set "name" field
        libraryDefinitions.stream()
                .filter(l -> l.findFieldByRole(FieldUsage.USAGE_IN_TITLE).isEmpty())
                .forEach(l -> l.getFields().stream()
                        .filter(f -> Arrays.asList(FieldControllerBase.getController(f.typeCode).listRoles()).contains(FieldUsage.USAGE_IN_TITLE))
                        .findFirst().ifPresent(nf -> nf.role = FieldUsage.USAGE_IN_TITLE));
    }

    private void embedSmallLibraries(List<LibraryDefinition> libraryDefinitions) {
        //find and embed small tables to simplify
        List<LibraryDefinition> delete = new ArrayList<>();
        // Example: book_tags(id primary key, tag, book_id referencing books) keeps two fields. Its
        // Tag field is appended to books and book_tags is removed. Self-links and unknown targets
        // are left alone. Removal is deferred so the list is not changed while it is being
        // streamed.
        libraryDefinitions.stream()
                .filter(l -> (l.getFields().size() == 2) && l.findFieldByType("ft_lib_entry").isPresent())
                .map(l -> Pair.of(l, l.findFieldByType("ft_lib_entry").get()))
                .filter(p -> (p.getRight().data != null) && (!p.getRight().data.equals(p.getLeft().name)))
                .forEach(p -> {
                    libraryDefinitions.stream().filter(tl -> tl.getName().equals(p.getRight().data))
                            .findFirst()
                            .ifPresent(destLibrary -> {
                                // The link field itself is excluded by id, so only the payload
                                // fields move.
                                destLibrary.getFields().addAll(p.getLeft().getFields().stream().filter(f -> !f.id.equals(p.getRight().id)).toList());
                                delete.add(p.getLeft());
                            });
                });
        libraryDefinitions.removeAll(delete);
    }
}
