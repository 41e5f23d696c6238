/*
 * Collects Flexmark extensions and options through chainable with-methods, each returning this,
 * and builds a parser and an HTML renderer from them. The constructor registers the extension list
 * in the options under Parser.EXTENSIONS. Each create call builds a new object from the current
 * list and options. Extensions added before createParser or createHtmlRenderer are therefore
 * included, and later additions only reach objects built afterwards.
 */
package com.ixvara.mementofx.markdown.core;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.DataKey;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Конфигурация для Markdown обработки
 */
public class MarkdownConfiguration {
    /**
     * Also registered in options under Parser.EXTENSIONS by setupDefaultOptions.
     */
    private final List<Extension> extensions;
    private final MutableDataSet options;

    public MarkdownConfiguration() {
        this.extensions = new ArrayList<>();
        this.options = new MutableDataSet();
        setupDefaultOptions();
    }

    /**
     * Добавляет расширение
     */
    public MarkdownConfiguration withExtension(Extension extension) {
        this.extensions.add(extension);
        return this;
    }

    /**
     * Добавляет множество расширений
     */
    public MarkdownConfiguration withExtensions(Collection<Extension> extensions) {
        // Appends in order and keeps duplicates. Each create call passes the whole list to its
        // builder.
        this.extensions.addAll(extensions);
        return this;
    }

    /**
     * Устанавливает опцию
     */
    public <T> MarkdownConfiguration withOption(DataKey<T> key, T value) {
        options.set(key, value);
        return this;
    }

    /**
     * Возвращает список расширений
     */
    public List<Extension> getExtensions() {
        // Returns a copy, so callers cannot change the builders' list through it. getOptions, by
        // contrast, hands out the live options set.
        return new ArrayList<>(extensions);
    }

    /**
     * Возвращает опции
     */
    public MutableDataSet getOptions() {
        return options;
    }

    /**
     * Создает настроенный парсер
     */
    public Parser createParser() {
        // Builds a new parser on each call.
        return Parser.builder(options)
                .extensions(extensions)
                .build();
    }

    /**
     * Создает настроенный HTML рендерер
     */
    public HtmlRenderer createHtmlRenderer() {
        return HtmlRenderer.builder(options)
                .extensions(extensions)
                .build();
    }

    private void setupDefaultOptions() {
        // Must run after both fields are assigned in the constructor; run earlier, it would
        // register a null list.
        options.set(Parser.EXTENSIONS, extensions);
    }
}
