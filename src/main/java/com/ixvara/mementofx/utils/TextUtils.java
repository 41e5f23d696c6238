/*
 * Text helpers for the UI: collation compare, ICU plural formatting of localized messages, JavaFX
 * StringConverter factories, an email check, theme-coloured HTML wrapping, body extraction with
 * jsoup, Base64 decoding, clipboard copy and unique-name generation. The only shared state is the
 * collator, which is configured once at class load. createThemedHtmlBody depends on MementoTheme's
 * currently configured theme.
 */
package com.ixvara.mementofx.utils;

import com.google.api.client.util.Base64;
import com.ibm.icu.text.MessageFormat;
import com.ixvara.mementofx.ui.theme.HighlightJSTheme;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.resources.CommonStrings;

import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TextUtils {

    public static Collator stringCollator = Collator.getInstance();

    static {
        // PRIMARY strength ignores case and accent differences, so "e" and "É" compare as equal.
        stringCollator.setStrength(Collator.PRIMARY);
    }

    /**
     * Nulls sort first: (null, "a") gives -1, ("a", null) gives 1, and two nulls give 0.
     */
    public static int compareWithCollator(String str1, String str2){
        if (null == str1)
            return null == str2 ? 0 : -1;
        else
            return null == str2 ? 1 : stringCollator.compare(str1, str2);
    }

    public static String plural(String message, Number number) {
        // The text looked up for the key must be the body of an ICU plural pattern. For example,
        // "one {# file} other {# files}" with 3 yields "3 files" in English, since it fills the
        // argument named count.
        MessageFormat formatter = new MessageFormat("{count , plural, " + CommonStrings.getString(message)+"}", Locale.getDefault());

        HashMap<String, Number> args = new HashMap<>();
        args.put("count", number);

        return formatter.format(args);
    }

    /**
     * Creates null safed string parser.
     */
    public static <T> StringConverter<T> creteNullSafeStringConverter(Function<T, String> converter) {
        // One-way converter: fromString always yields null, and a null item shows as null without
        // reaching the function.
        return new StringConverter<T>() {

            @Override
            public String toString(T object) {
                return object != null? converter.apply(object) : null;
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        };
    }

    /**
     * Creates string converter that only converts to string.
     */
    public static <T> StringConverter<T> creteStringConverter(Function<T, String> converter) {
        // Unlike the null-safe variant, null items are passed straight to the function.
        return new StringConverter<T>() {

            @Override
            public String toString(T object) {
                return converter.apply(object);
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        };
    }

    /**
     * Both directions are delegated, so this one can parse edited text back into a value.
     */
    public static <T> StringConverter<T> creteStringConverter(Function<T, String> toConverter, Function<String, T> outConverter) {
        return new StringConverter<T>() {

            @Override
            public String toString(T object) {
                return toConverter.apply(object);
            }

            @Override
            public T fromString(String string) {
                return outConverter.apply(string);
            }
        };
    }

    /**
     * Standard validator
     */
    private final static Pattern rfc2822 = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Case-insensitive full match. A null email throws from matcher().
     */
    public static boolean validateEmail(String email) {
        return rfc2822.matcher(email).matches();
    }

    public static String createThemedHtmlBody(String content) {
        HighlightJSTheme hlTheme = MementoTheme.getMatchingSourceCodeHighlightTheme();
        // Legacy themes have no highlight theme, so they get only the trimmed content. Otherwise
        // the content becomes a full HTML document in the highlight theme's background and
        // foreground colours.
        return hlTheme != null ?
                "<!DOCTYPE html><html><body style=\"background-color:" + hlTheme.getBackground() + ";color:" + hlTheme.getForeground() + ";\">"
                        + StringUtils.trimToEmpty(content)
                        + "</body></html>" : StringUtils.trimToEmpty(content);
    }

    public static String extractHtmlBodyContent(String htmlContent) {
        // Null or "" gives null. If jsoup fails, the input is returned unchanged.
        if (StringUtils.isEmpty(htmlContent)) {
            return null;
        }
        try {
            Document doc = Jsoup.parse(htmlContent);
            // jsoup places a bare fragment inside a body, so plain "text" comes back as "text".
            return doc.body().html();
        }
        catch (Exception ex) {
            return htmlContent;
        }
    }

    public static String decodeBase64(String base64) {
        try
        {
            if (base64 == null) {
                return null;
            }
            // The decoded bytes become a String in the platform default charset. If decoding
            // throws, the input is returned as is.
            return new String(Base64.decodeBase64(base64));
        }
        catch (Exception ex) {
            return base64;
        }
    }

    public static void copyToClipboard(String value){
        // JavaFX only allows the system clipboard to be used on the FX application thread.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(value);
        clipboard.setContent(clipboardContent);
    }

    /**
     * Counting starts at 1 and the bare base name is never returned. For base "List" with {"List
     * 1", "List 2"} taken, the loop tries 1, then 2, and returns "List 3".
     */
    public static String generateUniqueName(String baseName, Collection<String> existingNames) {
        int counter = 1;
        String newName;
        do {
            newName = baseName + " " + counter;
            counter++;
        } while (existingNames.contains(newName));

        return newName;
    }
}
