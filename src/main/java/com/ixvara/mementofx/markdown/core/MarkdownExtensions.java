package com.ixvara.mementofx.markdown.core;

import com.vladsch.flexmark.ext.abbreviation.AbbreviationExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.util.misc.Extension;

import java.util.Arrays;
import java.util.List;

/**
 * Определения расширений Markdown для Flexmark
 */
public class MarkdownExtensions {

    /**
     * Создает набор всех расширений
     */
    public static java.util.List<Extension> getAllExtensions() {
        // Arrays.asList returns a fixed-size list, so add or remove throws
        // UnsupportedOperationException. Each call creates new extension instances. This is the
        // basic set plus the advanced set.
        return Arrays.asList(
                // Таблицы
                TablesExtension.create(),
                // Списки задач (используем TaskListExtension из GFM пакета)
                TaskListExtension.create(),
                // Зачеркнутый текст
                StrikethroughExtension.create(),
                // Автоматические ссылки
                AutolinkExtension.create(),
                // Аббревиатуры
                AbbreviationExtension.create(),
                // Сноски
                FootnoteExtension.create(),
                // YAML front matter
                YamlFrontMatterExtension.create(),
                // TOC (Table of Contents) - используем базовый TocExtension
                TocExtension.create()
        );
    }

    /**
     * Возвращает набор базовых расширений
     */
    public static java.util.List<Extension> getBasicExtensions() {
        // Same four extensions as getGithubFlavoredMarkdownExtensions, so the default and GitHub
        // configurations end up with equal extension sets.
        return Arrays.asList(
                TablesExtension.create(),
                TaskListExtension.create(),
                StrikethroughExtension.create(),
                AutolinkExtension.create()
        );
    }

    /**
     * Возвращает расширения, аналогичные GitHub Flavored Markdown
     */
    public static java.util.List<Extension> getGithubFlavoredMarkdownExtensions() {
        return Arrays.asList(
                TablesExtension.create(),
                TaskListExtension.create(),
                StrikethroughExtension.create(),
                AutolinkExtension.create()
        );
    }

    /**
     * Возвращает расширения для продвинутого использования
     */
    public static java.util.List<Extension> getAdvancedExtensions() {
        // These are exactly the four extensions that getAllExtensions adds on top of the basic
        // set.
        return Arrays.asList(
                FootnoteExtension.create(),
                AbbreviationExtension.create(),
                TocExtension.create(),
                YamlFrontMatterExtension.create()
        );
    }

    /**
     * Создает конфигурацию с базовыми расширениями
     */
    public static MarkdownConfiguration createDefaultConfiguration() {
        // The FlexmarkProcessor no-argument constructor uses this configuration. withExtensions
        // copies into the configuration's own ArrayList, so withExtension still works on the
        // fixed-size source list.
        return new MarkdownConfiguration()
                .withExtensions(getBasicExtensions());
    }

    /**
     * Создает конфигурацию со всеми расширениями
     */
    public static MarkdownConfiguration createFullConfiguration() {
        return new MarkdownConfiguration()
                .withExtensions(getAllExtensions());
    }

    /**
     * Создает конфигурацию для GitHub совместимости
     */
    public static MarkdownConfiguration createGithubConfiguration() {
        return new MarkdownConfiguration()
                .withExtensions(getGithubFlavoredMarkdownExtensions());
    }
}
