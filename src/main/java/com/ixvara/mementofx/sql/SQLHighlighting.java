/*
 * Highlights SQL text by building one combined pattern and passing it, with its group names, to
 * the shared span builder in JavaHighlighting.
 */
package com.ixvara.mementofx.sql;

import com.ixvara.mementofx.triggers.JavaHighlighting;

import java.util.Collection;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;

/**
 * Style spans for the SQL editor: keywords (any case), strings, numbers and comments.
 */
public final class SQLHighlighting {
    private static final String[] KEYWORDS = {"select", "from", "where", "and", "or", "not", "in", "is", "null",
            "like", "between", "as", "join", "left", "right", "inner", "outer", "on", "group", "by", "order", "asc",
            "desc", "having", "limit", "offset", "distinct", "union", "all", "case", "when", "then", "else", "end",
            "exists", "count", "sum", "avg", "min", "max"};

    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEYWORD>(?i)\\b(" + String.join("|", KEYWORDS) + ")\\b(?-i))"
                    + "|(?<STRING>'([^']|'')*')|(?<NUMBER>\\b\\d+(\\.\\d+)?\\b)|(?<PAREN>[()])"
                    + "|(?<COMMENT>--[^\n]*|/\\*(.|\\R)*?\\*/)");

    /**
     * Names of the pattern's groups, checked in this order to pick each match's style class.
     */
    private static final String[] GROUPS = {"KEYWORD", "STRING", "NUMBER", "PAREN", "COMMENT"};

    private SQLHighlighting() {
    }

    public static StyleSpans<Collection<String>> computeHighlighting(String text) {
        return JavaHighlighting.computeHighlighting(PATTERN, GROUPS, text);
    }
}
