package es.zensavia.transport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** The checks that a parsed document passes before it is stored. */
public class DocumentHandler {

    private boolean normalize;

    public void validate(final Document document) throws SAXException {
        final Element root = document.getDocumentElement();
        if (root == null) {
            throw new SAXException("The document has no root element");
        }
        if (root.getElementsByTagName("*").getLength() == 0 && root.getTextContent().trim().isEmpty()) {
            throw new SAXException("The document's root element <" + root.getNodeName() + "> is empty");
        }
    }

    /** Has the next handled document normalised before it is checked. */
    public void prepare() {
        normalize = true;
    }

    public void handle(final Document document) throws SAXException {
        if (normalize) {
            document.normalizeDocument();
        }
        validate(document);
    }
}
