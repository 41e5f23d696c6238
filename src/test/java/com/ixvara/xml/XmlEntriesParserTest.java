/*
 * Parses items from a reply that wraps an XML block in prose and a code fence: entities are
 * decoded, tag names become lowercase keys (Pages gives pages), and each item holds only its own
 * tags.
 */
package com.ixvara.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class XmlEntriesParserTest {
    @Test
    void readsItemsAroundProse() {
        List<XmlEntriesParser.Item> items = XmlEntriesParser.parse("Here you are:\n```xml\n<items><item><title>Dune &amp; Co</title><Pages>412</Pages></item>"
                + "<item><title>Emma</title></item></items>\n```");
        assertEquals(2, items.size());
        assertEquals("Dune & Co", items.get(0).getProperties().get("title"));
        assertEquals("412", items.get(0).getProperties().get("pages"));
        assertEquals(List.of("title"), List.copyOf(items.get(1).getProperties().keySet()));
    }
}
