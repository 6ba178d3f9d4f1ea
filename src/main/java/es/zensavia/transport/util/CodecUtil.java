package es.zensavia.transport.util;

import java.io.StringWriter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Identifiers, Base64 and the XML answers of the servlets. Keys and names are data: they go in as attribute values. */
public final class CodecUtil {

    private CodecUtil() {
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    public static String encodeBase64(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** {@code <response error="..."><value>...</value><reference>...</reference></response>} */
    public static String createResponse(final String value, final String reference, final boolean error)
            throws ParserConfigurationException, TransformerException {
        final Document document = XmlBuilders.newDocumentBuilder().newDocument();
        final Element root = appendElement(document, document, "response");
        root.setAttribute("error", String.valueOf(error));
        appendElement(document, root, "value").setTextContent(value);
        appendElement(document, root, "reference").setTextContent(reference);
        return toXml(document, false);
    }

    public static String createErrorResponse(final String message) {
        try {
            return createResponse(message, null, true);
        } catch (final ParserConfigurationException | TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** {@code <documents><document key="..."><property name="...">value</property></document></documents>} */
    public static String mapToXml(final Map<String, Map<String, String>> map, final boolean indent)
            throws ParserConfigurationException, TransformerException {
        final Document document = XmlBuilders.newDocumentBuilder().newDocument();
        final Element root = appendElement(document, document, "documents");
        for (final Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            final Element item = appendElement(document, root, "document");
            item.setAttribute("key", entry.getKey());
            for (final Map.Entry<String, String> property : entry.getValue().entrySet()) {
                final Element field = appendElement(document, item, "property");
                field.setAttribute("name", property.getKey());
                field.setTextContent(property.getValue());
            }
        }
        return toXml(document, indent);
    }

    /** {@code <response><field name="...">value</field></response>} */
    public static String wrapValue(final String name, final String value) {
        try {
            final Document document = XmlBuilders.newDocumentBuilder().newDocument();
            final Element field = appendElement(document, appendElement(document, document, "response"), "field");
            field.setAttribute("name", name);
            field.setTextContent(value);
            return toXml(document, false);
        } catch (final ParserConfigurationException | TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Element appendElement(final Document document, final Node parent, final String name) {
        final Element element = document.createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static String toXml(final Document document, final boolean indent) throws TransformerException {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        final StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }
}
