/*
 * Parses text with jsoup's XML parser and turns each outermost item element into an Item. The
 * Item's ordered map links each child tag name to that child's trimmed text.
 */
package com.ixvara.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads the items of an AI answer: every outermost &lt;item&gt; element, wherever it stands in the
 * text, with its child elements as properties (tag name to text). Broken markup is read leniently.
 */
public class XmlEntriesParser {

    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Insertion order follows the child order. A repeated child tag keeps its first position,
         * but its last text wins because put overwrites.
         */
        private final Map<String, String> properties = new LinkedHashMap<>();

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    public static List<Item> parse(String content) {
        if (content == null) {
            // Null content gives an empty, unmodifiable list.
            return List.of();
        }
        // The filter drops items that sit inside another item. Such an inner item is read only as
        // its parent's "item" property.
        return Jsoup.parse(content, "", Parser.xmlParser()).getElementsByTag("item").stream()
                .filter(e -> e.parents().stream().noneMatch(p -> p.tagName().equals("item")))
                .map(XmlEntriesParser::toItem)
                .collect(Collectors.toList());
    }

    private static Item toItem(Element element) {
        Item item = new Item();
        for (Element child : element.children()) {
            // normalName gives the lower-case tag name, so <Title> and <title> share one key.
            // wholeText joins the text of all descendants, so grandchildren are flattened into the
            // child's single value.
            item.properties.put(child.normalName(), child.wholeText().trim());
        }
        return item;
    }
}
