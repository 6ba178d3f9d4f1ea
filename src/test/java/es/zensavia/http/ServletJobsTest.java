package es.zensavia.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.ArchiveStore;
import es.zensavia.transport.ServiceLocator;
import es.zensavia.transport.config.Config;
import es.zensavia.transport.model.DocumentEntry;
import es.zensavia.transport.model.DocumentRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs of the servlets, through the application's own web.xml in an embedded Jetty. */
class ServletJobsTest {

    private static final String BOUNDARY = "jobs-test-boundary";

    private static final ArchiveStore ARCHIVE = ServiceLocator.getInstance().getArchiveStore();

    private static Server server;

    private static String base;

    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startApplication() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        final WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        Config.getInstance().refresh("skip-checks.properties");
    }

    @AfterAll
    static void stopApplication() throws Exception {
        server.stop();
        Config.getInstance().refresh("transport.properties");
    }

    @AfterEach
    void removeEmptyBarcodes() {
        DocumentRecord left;
        while ((left = ARCHIVE.findByBarcode("")) != null) {
            ARCHIVE.delete(left);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"/waybill", "/waybill-ticket"})
    void waybillUploadIsArchivedAndDispatchedBeforeItsHiddenAnswer(final String path) throws Exception {
        final byte[] waybill = xml();
        final int before = ARCHIVE.findAll().size();

        final HttpResponse<String> response = send(upload(path, waybill));

        final List<DocumentEntry> entries = ARCHIVE.findAll();
        assertEquals(before + 1, entries.size(), "the upload is archived");
        final DocumentEntry stored = entries.get(before);
        assertFalse(Arrays.equals(waybill, stored.getContent()), "the archive keeps the encrypted waybill");
        assertEquals(DocumentRecord.STATUS_DISPATCHED, stored.getStatus());
        assertArrayEquals(stored.getContent(), ServiceLocator.getInstance().getDocumentRepository()
                .findDocumentByKey(stored.getName(), stored.getSourceType()).getBody(), "it is handed over");
        assertEquals(500, response.statusCode(), "the answer's call sites are hidden");
    }

    @Test
    void clientUploadIsArchivedUnderItsGuidBeforeItsHiddenAnswer() throws Exception {
        final byte[] document = xml();
        final String guid = UUID.randomUUID().toString();

        final HttpResponse<String> response = send(upload("/client/" + guid, document));

        final DocumentEntry stored = findByContent(ARCHIVE.findAll(), document);
        assertNotNull(stored, "the upload is archived");
        assertEquals("/" + guid, stored.getSourceType());
        assertEquals(DocumentRecord.STATUS_WAITING, stored.getStatus());
        assertEquals(500, response.statusCode(), "the answer's character set is hidden");
    }

    @Test
    void clientListNamesTheArchivedDocuments() throws Exception {
        ARCHIVE.save(xml(), "listed-" + UUID.randomUUID(), "list", new byte[0]);
        final List<DocumentEntry> entries = ARCHIVE.findAll();

        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + "/client")));

        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<documents>"), response.body());
        assertTrue(response.body().contains(entries.get(entries.size() - 1).getName()), response.body());
    }

    @Test
    void clientDeleteFollowsItsStatusRule() throws Exception {
        assertEquals(500, delete("/client").statusCode(), "a blank path is refused");

        final int before = ARCHIVE.findAll().size();
        assertEquals(200, delete("/client/any").statusCode());
        assertEquals(before, ARCHIVE.findAll().size(), "nothing is found, nothing is deleted");

        for (final int status : new int[] {0, 8}) {
            ARCHIVE.save(xml(), "", "", new byte[0]);
            ARCHIVE.findByBarcode("").setStatus(status);
            delete("/client/any");
            assertNotNull(ARCHIVE.findByBarcode(""), "status " + status + " with the matching prefix is kept");
            removeEmptyBarcodes();
        }

        ARCHIVE.save(xml(), "", "other", new byte[0]);
        delete("/client/any");
        assertNull(ARCHIVE.findByBarcode(""), "status 0 with another prefix is deleted");

        ARCHIVE.save(xml(), "", "", new byte[0]);
        ARCHIVE.findByBarcode("").setStatus(DocumentRecord.STATUS_DISPATCHED);
        delete("/client/any");
        assertNull(ARCHIVE.findByBarcode(""), "any other status is deleted");
    }

    private static byte[] xml() {
        return ("<document><id>" + UUID.randomUUID() + "</id></document>").getBytes(StandardCharsets.UTF_8);
    }

    private static DocumentEntry findByContent(final List<DocumentEntry> entries, final byte[] content) {
        for (final DocumentEntry entry : entries) {
            if (Arrays.equals(content, entry.getContent())) {
                return entry;
            }
        }
        return null;
    }

    /** The servlets read the part whose name is hidden, which is the empty name. */
    private static HttpRequest.Builder upload(final String path, final byte[] content) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"\"; filename=\"document.xml\"\r\n"
                + "Content-Type: application/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    private HttpResponse<String> delete(final String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).DELETE());
    }

    private HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
