/*
 * Builds RichTextFX style spans from a regex whose named groups stand for token kinds. The
 * JavaScript editor uses its own pattern here, and other editors pass their own pattern and group
 * names to the shared overload.
 */
package com.ixvara.mementofx.triggers;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Style spans for script editors: keywords, brackets, strings and comments get CSS classes.
 */
public final class JavaHighlighting {
    private static final String[] KEYWORDS = {"break", "case", "catch", "class", "const", "continue", "default",
            "delete", "do", "else", "false", "finally", "for", "function", "if", "in", "instanceof", "let", "new",
            "null", "of", "return", "switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void",
            "while", "with"};

    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
                    + "|(?<PAREN>[()])|(?<BRACE>[{}])|(?<BRACKET>[\\[\\]])|(?<SEMICOLON>;)"
                    + "|(?<STRING>\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'|`([^`\\\\]|\\\\.)*`)"
                    + "|(?<COMMENT>//[^\n]*|/\\*(.|\\R)*?\\*/)");

    private static final String[] GROUPS = {"KEYWORD", "PAREN", "BRACE", "BRACKET", "SEMICOLON", "STRING", "COMMENT"};

    private JavaHighlighting() {
    }

    public static StyleSpans<Collection<String>> computeHighlighting(String text) {
        return computeHighlighting(PATTERN, GROUPS, text);
    }

    /** Shared by the code editors: each named group of the pattern is a lower-case style class. */
    public static StyleSpans<Collection<String>> computeHighlighting(Pattern pattern, String[] groups, String text) {
        Matcher matcher = pattern.matcher(text);
        int last = 0;
        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        while (matcher.find()) {
            String style = null;
            for (String g : groups) {
                // The first group in the array that took part in the match gives the style; a
                // match of "if" gives the class "keyword".
                if (matcher.group(g) != null) {
                    style = g.toLowerCase();
                    break;
                }
            }
            // Text between matches gets an empty style list; for "if (x)" the spans are keyword 2,
            // none 1, paren 1, none 1, paren 1.
            spans.add(Collections.emptyList(), matcher.start() - last);
            spans.add(Collections.singleton(style), matcher.end() - matcher.start());
            last = matcher.end();
        }
        // The trailing span covers everything after the last match: zero long when the text ends
        // in a match, the whole text when nothing matched.
        spans.add(Collections.emptyList(), text.length() - last);
        return spans.create();
    }
}
