/*
 * Turns a flexmark syntax tree into RichTextFX style spans covering a CodeArea's text.
 * collectStyles walks the tree and records the character range of each node kind that
 * getStyleClass maps to a style class. highlight sorts these ranges by start and converts them
 * into a gapless run of styled and unstyled spans, which replaces the area's styling from offset
 * 0. Each span carries at most one class, so wherever ranges overlap, the range that sorts first
 * keeps the shared text.
 */
package com.ixvara.mementofx.markdown.editor;

import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.CodeBlock;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public class MarkdownSyntaxHighlighter {

    /**
     * The target whose style spans are replaced on every highlight call.
     */
    private final CodeArea textArea;

    // Style class names
    public static final String STYLE_HEADER1 = "md-header1";
    public static final String STYLE_HEADER2 = "md-header2";
    public static final String STYLE_HEADER3 = "md-header3";
    public static final String STYLE_HEADER4 = "md-header4";
    public static final String STYLE_HEADER5 = "md-header5";
    public static final String STYLE_HEADER6 = "md-header6";
    public static final String STYLE_BOLD = "md-bold";
    public static final String STYLE_ITALIC = "md-italic";
    public static final String STYLE_CODE = "md-code";
    public static final String STYLE_CODE_BLOCK = "md-code-block";
    public static final String STYLE_LINK = "md-link";
    public static final String STYLE_IMAGE = "md-image";
    public static final String STYLE_BLOCKQUOTE = "md-blockquote";
    public static final String STYLE_LIST_MARKER = "md-list-marker";
    public static final String STYLE_STRIKETHROUGH = "md-strikethrough";
    public static final String STYLE_TABLE = "md-table";

    public MarkdownSyntaxHighlighter(CodeArea textArea) {
        this.textArea = textArea;
    }

    /**
     * textLength is the total length the spans must cover; node offsets index into the parsed
     * text, so both refer to the same characters as the area.
     */
    public void highlight(Node ast, int textLength) {
        // With no tree or no text, a single unstyled span of textLength wipes any earlier styling.
        if (ast == null || textLength == 0) {
            StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
            spansBuilder.add(Collections.emptyList(), textLength);
            textArea.setStyleSpans(0, spansBuilder.create());
            return;
        }

        // Collect all style ranges
        List<StyleRange> ranges = new ArrayList<>();
        collectStyles(ast, ranges);

        // Sort ranges by start position
        ranges.sort(Comparator.comparingInt(r -> r.start));

        // Build style spans
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        int lastEnd = 0;

        for (StyleRange range : ranges) {
            // Skip the part of a range already covered by an earlier, enclosing range
            int start = Math.max(range.start, lastEnd);
            if (range.end <= start) {
                continue;
            }

            // Add unstyled text between last range and this one
            if (start > lastEnd) {
                // Gaps between ranges are filled so that the span lengths add up without holes.
                spansBuilder.add(Collections.emptyList(), start - lastEnd);
            }

            // Add styled text
            spansBuilder.add(Collections.singleton(range.styleClass), range.end - start);
            lastEnd = range.end;
        }

        // Add remaining unstyled text
        if (lastEnd < textLength) {
            spansBuilder.add(Collections.emptyList(), textLength - lastEnd);
        }

        textArea.setStyleSpans(0, spansBuilder.create());
    }

    private void collectStyles(Node node, List<StyleRange> ranges) {
        String styleClass = getStyleClass(node);
        if (styleClass != null) {
            // Offsets come from the node's source characters, so a container node such as a block
            // quote covers its whole block, markers included.
            BasedSequence chars = node.getChars();
            ranges.add(new StyleRange(chars.getStartOffset(), chars.getEndOffset(), styleClass));
        }

        // Recursively process children
        Node child = node.getFirstChild();
        while (child != null) {
            collectStyles(child, ranges);
            child = child.getNext();
        }
    }

    private String getStyleClass(Node node) {
        if (node instanceof Heading) {
            Heading heading = (Heading) node;
            // Levels outside 1 to 6 fall back to the level-1 class.
            switch (heading.getLevel()) {
                case 1: return STYLE_HEADER1;
                case 2: return STYLE_HEADER2;
                case 3: return STYLE_HEADER3;
                case 4: return STYLE_HEADER4;
                case 5: return STYLE_HEADER5;
                case 6: return STYLE_HEADER6;
                default: return STYLE_HEADER1;
            }
        } else if (node instanceof StrongEmphasis) {
            return STYLE_BOLD;
        } else if (node instanceof Emphasis) {
            return STYLE_ITALIC;
        } else if (node instanceof Code) {
            return STYLE_CODE;
        } else if (node instanceof CodeBlock || node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
            return STYLE_CODE_BLOCK;
        } else if (node instanceof Link) {
            return STYLE_LINK;
        } else if (node instanceof Image) {
            return STYLE_IMAGE;
        } else if (node instanceof BlockQuote) {
            return STYLE_BLOCKQUOTE;
        } else if (node instanceof Strikethrough) {
            return STYLE_STRIKETHROUGH;
        }
        return null;
    }

    /**
     * A half-open character range [start, end) tagged with a single style class.
     */
    private static class StyleRange {
        final int start;
        final int end;
        final String styleClass;

        StyleRange(int start, int end, String styleClass) {
            this.start = start;
            this.end = end;
            this.styleClass = styleClass;
        }
    }
}
