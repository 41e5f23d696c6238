/*
 * Turns usernames, taken from divider-separated text or from a script JSUsers chain, into user
 * URIs stored in the field's string content separated by newlines. Both paths meet in one helper,
 * which drops empty names, trims the rest and converts each name with UserObject.createURI.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class UserFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        // Null text becomes an empty stream, so the content is set to an empty string rather than
        // to null.
        usersnamesToFieldContent(field, value != null ?
                Arrays.stream(value.split(options.divider)) :
                Arrays.stream(new String[0]));
    }

    private void usersnamesToFieldContent(EntryField field, Stream<String> usernames) {
        // Empty names are filtered out before trimming; for example, "a,,b" with divider ","
        // stores two URIs joined by a newline.
        field.getContent().setStringContent(
                usernames.filter(StringUtils::isNotEmpty)
                        .map(String::trim)
                        .map(UserFieldController.UserObject::createURI)
                        .collect(Collectors.joining("\n")));
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        if(value instanceof JSUsers){
            List<String> usernames = new ArrayList<>();

            // The chain is followed through next() until it returns null, collecting one username
            // per link.
            for (JSUsers user = (JSUsers) value; user != null; user = user.next()) {
                usernames.add(user.username());
            }
            usersnamesToFieldContent(field, usernames.stream());
        }else{
            // Any other value, including null, is parsed through its string form; null ends up as
            // empty content.
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
