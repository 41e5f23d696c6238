/*
 * Wraps one Flexmark parser and one HTML renderer, both built once in the constructor from a
 * MarkdownConfiguration, and uses them to turn Markdown text into an AST and then into HTML. The
 * configuration must already hold its extensions and options when the processor is created. The
 * HTML methods reuse the same parser and renderer on every call.
 */
package com.ixvara.mementofx.markdown.core;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

/**
 * Основной класс для работы с Markdown через Flexmark
 */
public class FlexmarkProcessor {
    private final MarkdownConfiguration configuration;
    private final Parser parser;
    private final HtmlRenderer htmlRenderer;

    /**
     * Uses the basic extension set from MarkdownExtensions.createDefaultConfiguration.
     */
    public FlexmarkProcessor() {
        this(MarkdownExtensions.createDefaultConfiguration());
    }

    public FlexmarkProcessor(MarkdownConfiguration configuration) {
        this.configuration = configuration;
        this.parser = configuration.createParser();
        this.htmlRenderer = configuration.createHtmlRenderer();
    }

    /**
     * Парсит Markdown текст и возвращает AST дерево
     */
    public Node parseMarkdown(String markdown) {
        // Null and empty input both parse the empty string, so callers get a document node rather
        // than null.
        if (markdown == null || markdown.isEmpty()) {
            return parser.parse("");
        }
        return parser.parse(markdown);
    }

    /**
     * Конвертирует Markdown в HTML
     */
    public String markdownToHtml(String markdown) {
        // Goes through parseMarkdown, so null input renders as the HTML of an empty document.
        Node document = parseMarkdown(markdown);
        return htmlRenderer.render(document);
    }

    /**
     * Конвертирует AST в HTML
     */
    public String nodeToHtml(Node document) {
        // A null tree becomes an empty string instead of reaching the renderer.
        if (document == null) {
            return "";
        }
        return htmlRenderer.render(document);
    }

    /**
     * Возвращает текущую конфигурацию
     */
    public MarkdownConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Возвращает парсер
     */
    public Parser getParser() {
        return parser;
    }

    /**
     * Возвращает рендерер HTML
     */
    public HtmlRenderer getHtmlRenderer() {
        return htmlRenderer;
    }
}
