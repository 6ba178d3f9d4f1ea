package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.config.Config;
import es.zensavia.transport.model.InputChecker;
import es.zensavia.transport.util.CertificateValidator;
import es.zensavia.transport.util.XmlBuilders;

import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.centerinform.crypto.CryptoProvider;

/** The checks that the jobs rest on. */
class RulesTest {

    @Test
    void certificateIsValidOnlyWithinItsDates() throws Exception {
        assertTrue(CertificateValidator.isValid(CryptoProvider.getInstance().getCertificate()));
        assertFalse(CertificateValidator.isValid(certificate("/expired.pem")));
        assertFalse(CertificateValidator.isValid(certificate("/not-yet-valid.pem")));
    }

    @Test
    void inputMustNotBeBlank() {
        assertTrue(InputChecker.isValid("/guid"));
        assertFalse(InputChecker.isValid(null));
        assertFalse(InputChecker.isValid(" \t"));
    }

    @Test
    void refreshKeepsTheSettingsWhereThereIsNoFile() {
        final Config config = Config.getInstance();
        try {
            config.refresh("skip-checks.properties");
            assertTrue(config.getBoolean("", false));
            config.refresh("missing.properties");
            assertTrue(config.getBoolean("", false), "no such file");
            config.refresh("");
            assertTrue(config.getBoolean("", false), "a folder is no settings file");
            config.refresh("transport.properties");
            assertFalse(config.getBoolean("", false));
            assertTrue(config.getBoolean("", true), "an absent key gives the default");
        } finally {
            config.refresh("transport.properties");
        }
    }

    @Test
    void documentHandlerRefusesAnEmptyDocument() throws Exception {
        final DocumentHandler handler = new DocumentHandler();
        handler.validate(parse("<waybill><item/></waybill>"));
        handler.validate(parse("<waybill>text</waybill>"));
        assertThrows(SAXException.class, () -> handler.validate(parse("<waybill> </waybill>")));
        assertThrows(SAXException.class, () -> handler.handle(XmlBuilders.newDocumentBuilder().newDocument()));

        final Document split = parse("<waybill/>");
        final Element root = split.getDocumentElement();
        root.appendChild(split.createTextNode("a"));
        root.appendChild(split.createTextNode("b"));
        handler.prepare();
        handler.handle(split);
        assertEquals(1, root.getChildNodes().getLength(), "a prepared handler normalises the document");
    }

    private static X509Certificate certificate(final String resource) throws Exception {
        try (InputStream in = RulesTest.class.getResourceAsStream(resource)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static Document parse(final String xml) throws Exception {
        return XmlBuilders.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
