/*
 * Fills placeholders in a prompt template with data about a library and one of its entries before
 * the text goes to an AI model. The constructor takes the template, setLibrary and setEntry choose
 * the data, and build runs the library substitutions first, then the entry substitutions,
 * rewriting the stored message at each step. Library placeholders expand to a list of field XML
 * tags, the library title, or CREATE TABLE text for the library and its related libraries. Entry
 * placeholders expand to a text or XML dump of the entry's visible fields, or to single field
 * values.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.RelatedLibrariesFinder;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ButtonFieldController;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.sql.ShadowDatabase;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AIPromptBuilder {
    /**
     * Timestamps are written without a zone offset, in the JVM's default time zone, since
     * SimpleDateFormat uses it when none is set.
     */
    private static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private String message;
    private LocalLibrary library;
    private Entry entry;

    public AIPromptBuilder(String message){
        this.message = message;
    }

    public AIPromptBuilder setLibrary(LocalLibrary library){
       this.library = library;
       return this;
    }

    public AIPromptBuilder setEntry(Entry entry){
       this.entry = entry;
       return this;
    }


    /**
     * Either part is skipped when its data was not set, so a builder given neither returns the
     * template unchanged; each placeholder replacement happens at most once per call because the
     * stored message is overwritten.
     */
    public String build(){
        if (library!= null)
            formatLibraryContent();
        if (entry!= null)
            formatLibraryItemContent();
        return this.message;
    }

    /**
     * Fields that can be shown to the model as a value: everything except file fields and
     * subheaders.
     */
    protected boolean isSupportReadField(EntryField instance){
        return !(instance.getController() instanceof FilesFieldControllerBase)
                && !(instance.getController() instanceof SubheaderFieldController);
    }

    /**
     * Fields whose value the model may be asked to fill in, which is a narrower set than the
     * readable ones; links, embedded objects, scripts, barcodes and buttons are also left out.
     */
    protected boolean isSupportWriteField(FieldTemplate template){
        return !(template.getController() instanceof FilesFieldControllerBase)
                && !(template.getController() instanceof LinkToEntryFieldController)
                && !(template.getController() instanceof EmbeddedObjectFieldController)
                && !(template.getController() instanceof SubheaderFieldController)
                && !(template.getController() instanceof ScriptFieldControllerBase)
                && !(template.getController() instanceof BarcodeFieldController)
                && !(template.getController() instanceof ButtonFieldController);
    }

    protected void formatLibraryContent(){
        // The check is case-sensitive, so only this exact spelling triggers the step, while the
        // replacement then matches any casing.
        if (message.contains("#{fields.names.xml}")){
           var lac = new LibraryAccessManager(library);
           var fieldsTags = ModelUtils.getFields(library.getUuid())
                   .stream()
                    .filter(lac::isFieldVisible)
                    .filter(this::isSupportWriteField)
                    .map(FieldTemplate::getXMLTag)
                    .collect(Collectors.joining(", "));
           message = StringUtils.replaceIgnoreCase(message, "#{fields.names.xml}", fieldsTags);
        }
        if (message.contains("#{library.name}")){
            message = StringUtils.replaceIgnoreCase(message, "#{library.name}", library.getTitle());
        }
        if (message.contains("#{library.sql}")){
            // The main library's table comes first; each createTableSQL result already ends with
            // ";\n".
            String createTableSQL = createTableSQL(library, ModelUtils.getFields(library.getUuid()));
            List<LocalLibrary> relatedLibraries = new RelatedLibrariesFinder(library).search();
            // Related libraries get their own tables, skipping the main one so its CREATE TABLE is
            // not emitted twice.
            createTableSQL += relatedLibraries.stream().filter(l ->
                    /*the main library table is already created above*/
                    !l.getUuid().equals(library.getUuid()))
                .map(l->createTableSQL(l, ModelUtils.getFields(l.getUuid())))
                .collect(Collectors.joining("\n"));

            // Adds a join table for every many-to-many link field in the related libraries; links
            // whose target library is null yield null from createRelationsTableSQL and are
            // dropped.
            createTableSQL += relatedLibraries.stream()
                   .flatMap(l-> ModelUtils.getFields(l.getUuid()).stream()
                           .filter(LinkToEntryFieldController::isManyToMany)
                           .map(t->Pair.of(l, t)))
                    .map(p -> createRelationsTableSQL(p.getLeft(), LinkToEntryFieldController.getSlaveLibrary(p.getRight()), p.getRight()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n"));

            // The main library's own many-to-many links get join tables too; if the main library
            // also appears among the related ones, the same statement can repeat, which "if not
            // exists" keeps from failing when run.
            createTableSQL += ModelUtils.getFields(library.getUuid()).stream()
                    .filter(t-> t.getController() instanceof  LinkToEntryFieldController)
                    .filter(LinkToEntryFieldController::isManyToMany)
                    .map(t->Pair.of(LinkToEntryFieldController.getSlaveLibrary(t), t))
                    .filter(p->p.getLeft()!= null)
                    .map(p -> createRelationsTableSQL(library, p.getLeft(), p.getRight()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("\n"));

            message = StringUtils.replaceIgnoreCase(message, "#{library.sql}", createTableSQL);
        }
    }

    /**
     * Replaces "#{Title}" for every visible field, matching the title without regard to case, so a
     * field "Price" also fills "#{price}". Unlike the entry dumps, this step does not apply the
     * read-support or dependence filters.
     */
    private String replaceFieldValues(LibraryAccessManager lac, String text, Entry item){
        for (var field: item.getFields()){
            if (!lac.isFieldVisible(field))
                continue;
            var fieldPlaceholder = "#{"+field.getTemplate().getTitle()+"}";
            if (StringUtils.containsIgnoreCase(text, fieldPlaceholder)){
                var fieldValue = field.getController().getAIValue(field);
                text = StringUtils.replaceIgnoreCase(text, fieldPlaceholder, fieldValue);
            }
        }
        return text;
    }

    private String getFieldTextContent(EntryField f){
        return f.getTemplate().getTitle()+": "+f.getController().getAIValue(f);
    }

    private String getFieldXMLContent(EntryField f){
        var tag = f.getTemplate().getXMLTag();
        return "<" + tag + ">"+ f.getController().getAIValue(f)+"</" + tag + ">";
    }

    protected void formatLibraryItemContent(){
        // Access is checked against the entry's own library UUID, not the library set on the
        // builder.
        var lac = new LibraryAccessManager(entry.getLibUUID());
        if (message.contains("#{entry.text}")){
            // Each field becomes a "Title: value" line, hiding fields that a dependence hides and
            // fields the access manager hides.
            var textContent = entry.getFields().stream()
                    .filter(f-> !entry.isInvisibleBecauseDependence(f))
                    .filter(lac::isFieldVisible)
                    .filter(this::isSupportReadField)
                    .map(this::getFieldTextContent)
                    .collect(Collectors.joining("\n"));
            // The creation and edit times are appended as the last two lines, e.g. "created_time:
            // " followed by the yyyy-MM-dd'T'HH:mm:ss form of getCreateTime.
            textContent += "\n" + "created_time: "+iso8601Format.format(new Date(entry.getCreateTime()));
            textContent += "\n" + "modified_time: "+iso8601Format.format(new Date(entry.getEditeTime()));

            message = StringUtils.replaceIgnoreCase(message, "#{entry.text}", textContent);
        }

        if (message.contains("#{entry.xml}")){
            // Each field becomes "<tag>value</tag>" with no separator; the result is wrapped as
            // <item>…<item_created_time>…</item_created_time><item_modified_time>…</item_modified_time></item>.
            var xmlContent = entry.getFields().stream()
                    .filter(f-> !entry.isInvisibleBecauseDependence(f))
                    .filter(lac::isFieldVisible)
                    .filter(this::isSupportReadField)
                    .map(this::getFieldXMLContent)
                    .collect(Collectors.joining());
            xmlContent = "<item>"+xmlContent;
            xmlContent += "<item_created_time>"+iso8601Format.format(new Date(entry.getCreateTime()))+"</item_created_time>";
            xmlContent += "<item_modified_time>"+iso8601Format.format(new Date(entry.getEditeTime()))+"</item_modified_time>";
            xmlContent +="</item>";

            message = StringUtils.replaceIgnoreCase(message, "#{entry.xml}", xmlContent);
        }
        // Runs last, so any "#{Title}" text that the entry dumps bring in is also replaced.
        message = replaceFieldValues(lac, message, entry);
    }

    /**
     * Builds one CREATE TABLE statement for a library: four fixed columns, then one column per
     * visible field that has a shadow type, then the link foreign keys.
     */
    private String createTableSQL(LocalLibrary library, Collection<FieldTemplate> fields){
        var lac = new LibraryAccessManager(library);

        var dbFields = new StringBuilder();
        // The fixed columns are listed without a trailing comma, so every later addition starts
        // with "," to stay valid.
        dbFields.append("id TEXT PRIMARY KEY,");
        dbFields.append("created_time INTEGER,");
        dbFields.append("updated_time INTEGER,");
        dbFields.append("removed INTEGER");
        // Fields are emitted in FieldTemplate's natural order; hidden fields and fields whose
        // controller gives no shadow type get no column.
        for (var template : fields.stream().sorted().toList()) {
            if (!lac.isFieldVisible(template))
                continue;
            String columnType = template.getController().getShadowType(template);
            if (columnType == null) {
                continue;
            }
            dbFields.append(",");
            dbFields.append(ShadowDatabase.getShadowColumnTitle(template) + " " + columnType);
            String comment = template.getController().getShadowTypeComment(template);
            if (comment != null) {
                // The trailing newline ends the SQL line comment, so the next "," starts on a
                // fresh line and is not swallowed by the comment.
                dbFields.append(" -- " + comment + "\n");
            }
        }

        //append links
        fields.stream().filter(f-> f.getController() instanceof  LinkToEntryFieldController)
                .filter(lac::isFieldVisible)
                .map(f-> ((LinkToEntryFieldController)f.getController()).getShadowForeignKey(f))
                .filter(Objects::nonNull)
                .forEach(fk->{
                    dbFields.append(",");
                    dbFields.append(fk);
                });

        // Foreign-key clauses from visible link fields follow all column definitions; the table
        // name is the quoted library title.
        return "create table " + ShadowDatabase.quoteName(library.getTitle()) + " (" + dbFields + ");\n";
    }

    /**
     * Returns null when the link has no target library, which callers filter out.
     */
    private String createRelationsTableSQL(LocalLibrary sourceLibrary, LocalLibrary destTable, FieldTemplate linkTemplate){
        if (destTable == null){
            return null;
        }
        // The join table is named from the source library title and the link field title, e.g.
        // "relations_Books_Authors", and its two id columns reference the id columns of the source
        // and target tables.
        var tableName = "relations_" + sourceLibrary.getTitle()+"_"+linkTemplate.getTitle();
        return "create table if not exists "+ShadowDatabase.quoteName(tableName)+" (source_id TEXT NOT NULL, dest_id TEXT NOT NULL," +
                " FOREIGN KEY (source_id) REFERENCES "+ShadowDatabase.quoteName(sourceLibrary.getTitle())+" (id)," +
                " FOREIGN KEY (dest_id) REFERENCES "+ShadowDatabase.quoteName(destTable.getTitle())+" (id));\n";
    }

}
