/*
 * Fills a file field's string content from comma-separated paths or URIs and stores them separated
 * by newlines. Local entries that exist on disk are passed to the template's
 * FilesFieldControllerBase, which supplies the URI to store. Values with a remote scheme and files
 * that don't exist are kept as written. Script lists and URI conversion lists are joined with
 * commas and sent through the same text parse.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FileFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Null or empty text clears the content to null rather than to an empty string.
        if(CommonUtils.isEmpty(value)){
            field.getContent().setStringContent(null);
            return;
        }
        // Splitting happens at every comma, so a path that contains a comma becomes two values.
        String[] values = value.split(",");
        // Empty pieces are dropped before trimming, and each remaining piece is resolved. For
        // example, "a.png, b.png" with only a.png on disk stores the controller's URI for a.png, a
        // newline, then "b.png" unchanged.
        field.getContent().setStringContent(Arrays
                .stream(values)
                .filter(v -> !StringUtils.isEmpty(v))
                .map(String::trim)
                .map(v -> copyToLocalStorage(field, v))
                .collect(Collectors.joining("\n")));
    }


    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        List list = ScriptUtils.toList(value);
        if(list != null){
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        }else{
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    private String copyToLocalStorage(EntryField field, String v) {
        // Values starting with http:, https: or ftp: are never looked up on disk.
        if(!v.startsWith("http:") && !v.startsWith("https:") && !v.startsWith("ftp:")){
            File file;
            // Values starting with file: are read as URIs; anything else is read as a path, which
            // the File class resolves against the working directory when it is relative.
            if(v.startsWith("file:")){
                file = new File(URI.create(v));
            }else{
                file = new File(v);
            }
            if(file.exists()) {
                return ((FilesFieldControllerBase) field.getTemplate().getController()).customizeURIForSave(field, file.toURI()).toString();
            }
        }
        return v;
    }

    @Override
    public void parseConversionValue(EntryField field, Pair<String, Object> value) throws FieldParseException {
        // Only a non-empty list whose first element is a URI takes this path; any other value
        // falls back to parsing the pair's key text.
        if (value.getValue() instanceof List && (((List<?>) value.getValue()).size() > 0 && ((List<?>) value.getValue()).get(0) instanceof URI)) {
            parse(field, ((List<URI>) value.getValue()).stream()
                    .map(URI::toString)
                    .collect(Collectors.joining(",")), getDefaultParserOptions());
        } else {
            IFieldParser.super.parseConversionValue(field, value);
        }
    }

}
