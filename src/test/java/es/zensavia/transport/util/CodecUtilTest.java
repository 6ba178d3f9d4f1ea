/*
 * Checks that CodecUtil's XML builders keep awkward input intact. Each test builds a string with
 * CodecUtil, parses it back through parse, and compares attributes and text with the input. Markup
 * characters, empty strings and a null value must round-trip as data, and mapToXml's flag must
 * switch line breaks on and off.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class CodecUtilTest {

    @Test
    void responsesCarryTheirValuesAndErrorFlag() throws Exception {
        // The value holds a "<" and the reference an "&", so the assertions pass only if both are
        // escaped rather than read as markup.
        final Element response = parse(CodecUtil.createResponse("a<b", "http://host/x?y=1&z", false));
        assertEquals("false", response.getAttribute("error"));
        assertEquals("a<b", text(response, "value"));
        assertEquals("http://host/x?y=1&z", text(response, "reference"));

        // A null value comes back as an empty value element, with error set to "true".
        final Element error = parse(CodecUtil.createErrorResponse(null));
        assertEquals("true", error.getAttribute("error"));
        assertEquals("", text(error, "value"));

        final Element wrapped = parse(CodecUtil.wrapValue("", "7"));
        final Element field = (Element) wrapped.getElementsByTagName("field").item(0);
        assertEquals("", field.getAttribute("name"));
        assertEquals("7", field.getTextContent());
    }

    @Test
    void mapKeysAreDataAndAnyKeySerialises() throws Exception {
        final Map<String, Map<String, String>> map = new LinkedHashMap<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        properties.put("", "x & y");
        properties.put("1 not a name", "z");
        map.put("", properties);
        // LinkedHashMap keeps insertion order, so item(0) and item(1) below are the empty key and
        // the quoted key.
        map.put("<key \"quoted\">", new LinkedHashMap<>());

        final String indented = CodecUtil.mapToXml(map, true);
        final Element root = parse(indented);
        final Element first = (Element) root.getElementsByTagName("document").item(0);
        final Element second = (Element) root.getElementsByTagName("document").item(1);
        assertEquals("", first.getAttribute("key"));
        assertEquals("<key \"quoted\">", second.getAttribute("key"));
        // Index 1 is the "1 not a name" entry, a string that could not be an element name, so it
        // must appear as an attribute value.
        final Element property = (Element) first.getElementsByTagName("property").item(1);
        assertEquals("1 not a name", property.getAttribute("name"));
        assertEquals("x & y", first.getElementsByTagName("property").item(0).getTextContent());
        assertTrue(indented.contains("\n"));
        assertFalse(CodecUtil.mapToXml(map, false).contains("\n"));
    }

    /**
     * Returns the root element so the tests can query its attributes and descendants.
     */
    private static Element parse(final String xml) throws Exception {
        return XmlBuilders.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Takes the first descendant with that tag; if none exists, item(0) is null and the test fails
     * with a NullPointerException.
     */
    private static String text(final Element parent, final String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }
}
