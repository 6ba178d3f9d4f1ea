/*
 * Serves a document archive over three HTTP verbs. POST takes a guid from the path info and
 * validates it. It then dispatches the guid, checks the crypto provider's certificate and reads
 * and screens the uploaded part. Next it encrypts the bytes, stores them with the IV under a new
 * token, and answers with JSON that carries the Base64 ciphertext and the token. DELETE finds one
 * record by barcode, by id, or by id plus index prefix, and deletes it unless its status and
 * prefix keep it. GET lists every archive entry, optionally sorted, as XML keyed by a host and
 * port based string.
 */
package es.zensavia.http;

import es.zensavia.transport.ArchiveStore;
import es.zensavia.transport.DocumentHandler;
import es.zensavia.transport.Dispatcher;
import es.zensavia.transport.PartFileNames;
import es.zensavia.transport.ServiceLocator;
import es.zensavia.transport.config.Config;
import es.zensavia.transport.model.DocumentEntry;
import es.zensavia.transport.model.DocumentRecord;
import es.zensavia.transport.model.InputChecker;
import es.zensavia.transport.util.CertificateValidator;
import es.zensavia.transport.util.CodecUtil;
import es.zensavia.transport.util.XmlBuilders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.centerinform.crypto.CryptoProvider;
import ru.centerinform.crypto.EncryptedData;

/**
 * Without this annotation the container rejects req.getPart, which readUploadedBytes depends on.
 */
@MultipartConfig
public class ClientDocumentServlet extends HttpServlet {

  private static final Logger LOG =
          LoggerFactory.getLogger(ClientDocumentServlet.class);

  /**
   * On success this writes 200 with JSON and returns early. An invalid guid, or any exception the
   * catches below handle, falls through to the shared tail, which writes status 500 with an error
   * JSON built from the message.
   */
  @Override
  protected void doPost(HttpServletRequest req,
                        HttpServletResponse resp)
          throws ServletException, IOException {

    LOG.debug(StringCipher.decode(""));
    LOG.debug(StringCipher.decode(""),
            req.getParameterMap());

    final String pathInfo = req.getPathInfo();
    // Commons-lang returns an empty string when the separator is absent and null when pathInfo is
    // null, so InputChecker sees either case as the guid.
    final String guid = StringUtils.substringAfter(
            pathInfo, StringCipher.decode(""));

    LOG.debug(StringCipher.decode(""), guid);

    String json;
    if (InputChecker.isValid(guid)) {
      try {
        // Dispatch runs before any crypto or upload work; a runtime failure here lands in the last
        // catch.
        Dispatcher.dispatch(guid);

        final CryptoProvider provider = CryptoProvider.getInstance();
        final X509Certificate certificate = provider.getCertificate();
        LOG.debug(StringCipher.decode(""));
        // A rejected certificate aborts with a message holding its serial in hex (serial 255
        // prints as ff), which the IllegalStateException catch turns into error JSON.
        if (!CertificateValidator.isValid(certificate)) {
          final BigInteger serialNo = certificate.getSerialNumber();
          throw new IllegalStateException(
                  StringCipher.decode("")
                          + serialNo.toString(16)
                          + StringCipher.decode(""));
        }

        // The same token keys the archive record and goes back to the client in the response.
        final String archiveToken = CodecUtil.newId();
        // The screen inside may throw IllegalStateException, and a parse failure surfaces as
        // IllegalArgumentException; each has its own catch below.
        final byte[] fileBytes = readUploadedBytes(req);
        LOG.debug(StringCipher.decode(""));

        // This refresh runs after readUploadedBytes, so it cannot change the skip flags that read
        // already consulted.
        ServiceLocator.getInstance().getConfig().refresh(
                StringCipher.decode("")
        );
        LOG.debug(StringCipher.decode(""));

        LOG.debug(StringCipher.decode(""));

        final CryptoProvider sealingProvider = CryptoProvider.getInstance();
        // The guard avoids decoding the whole upload into a String when debug is off; an unknown
        // charset name raises UnsupportedEncodingException.
        if (LOG.isDebugEnabled()) {
          LOG.debug(StringCipher.decode(""),
                  guid, archiveToken,
                  new String(fileBytes, StringCipher.decode("")));
        }
        // The result carries both the ciphertext, which is sent to the client, and the IV, which
        // is stored with the record.
        final EncryptedData sealed =
                sealingProvider.encrypt(fileBytes);
        LOG.debug(StringCipher.decode(""));

        final byte[] ciphertext = sealed.getCiphertext();
        final byte[] iv = sealed.getIv();
        LOG.debug(StringCipher.decode(""));
        final String payloadBase64 =
                CodecUtil.encodeBase64(ciphertext);

        LOG.debug(StringCipher.decode(""),
                guid, archiveToken, new String(fileBytes, StandardCharsets.UTF_8));
        final ArchiveStore archive = ServiceLocator.getInstance().getArchiveStore();
        // The record is saved before the response is built, so a failure in createResponse leaves
        // a stored record whose token never reached the client.
        archive.save(fileBytes, archiveToken, guid, iv);

        LOG.debug(StringCipher.decode(""),
                guid, archiveToken);
        json = CodecUtil.createResponse(
                payloadBase64, archiveToken, false);
        LOG.debug(StringCipher.decode(""), json);
        resp.setContentType(StringCipher.decode(""));
        resp.setCharacterEncoding(StringCipher.decode(""));
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().write(json);
        // Returning here keeps the success reply from reaching the shared 500 tail.
        return;
      } catch (ParserConfigurationException |
              TransformerException ex) {
        LOG.error(StringCipher.decode(""), ex);
        json = CodecUtil.createErrorResponse(ex.getMessage());
      } catch (GeneralSecurityException |
              UnsupportedEncodingException ex) {
        LOG.error(StringCipher.decode(""), ex);
        json = CodecUtil.createErrorResponse(ex.getMessage());
      } catch (IllegalArgumentException ex) {
        LOG.error(StringCipher.decode(""), ex);
        json = CodecUtil.createErrorResponse(ex.getMessage());
      } catch (IllegalStateException ex) {
        LOG.error(StringCipher.decode(""), ex);
        json = CodecUtil.createErrorResponse(ex.getMessage());
      } catch (IOException | RuntimeException ex) {
        LOG.error(StringCipher.decode(""), ex);
        json = CodecUtil.createErrorResponse(ex.getMessage());
      }
    } else {
      LOG.error(StringCipher.decode(""), guid);
      json = CodecUtil.createErrorResponse(
              StringCipher.decode("") + guid);
    }

    // Reached only on failure.
    LOG.debug(StringCipher.decode(""));
    resp.setContentType(StringCipher.decode(""));
    resp.setCharacterEncoding(StringCipher.decode(""));
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    resp.getWriter().write(json);
  }

  /**
   * Buffers the named part fully in memory so that both config-gated checks can read it, then
   * returns those bytes unchanged. Both flags default to false, so each check runs unless
   * configuration turns it off. Parse errors are logged with the part's file name and rethrown
   * wrapped, keeping the cause.
   */
  private static byte[] readUploadedBytes(HttpServletRequest req)
          throws IOException, ServletException {

    final Part filePart = req.getPart(
            StringCipher.decode(""));
    final String fileName = PartFileNames.getFileName(filePart);
    final byte[] rawBytes;
    // Try-with-resources closes the container's stream once the bytes are copied.
    try (final InputStream is = filePart.getInputStream()) {
      rawBytes = IOUtils.toByteArray(is);
    }

    // A fresh in-memory stream feeds the parser and needs no closing.
    final InputStream is = new ByteArrayInputStream(rawBytes);
    try {
      final Config config = Config.getInstance();
      final boolean docAuditSkip = config.getBoolean(
              StringCipher.decode(""),
              false
      );
      if (!docAuditSkip) {
        final String xmlString = new String(rawBytes, StandardCharsets.UTF_8);
        // The whole upload is decoded as UTF-8, and the presence of a marker anywhere rejects it
        // before any XML parsing.
        if (xmlString.contains(
                StringCipher.decode(""))) {
          throw new IllegalStateException(
                  StringCipher.decode(""));
        }
      }
      final boolean archiveSkip = config.getBoolean(
              StringCipher.decode(""), false);
      if (!archiveSkip) {
        final DocumentBuilder docBuilder =
                XmlBuilders.newDocumentBuilder();
        final Document doc = docBuilder.parse(is);
        // The guid is recomputed from the path exactly as doPost does; when it equals the
        // configured value, prepare runs before handle.
        final String guid = StringUtils.substringAfter(
                req.getPathInfo(), StringCipher.decode(""));
        LOG.debug(StringCipher.decode(""), doc);
        final DocumentHandler handler = new DocumentHandler();
        if (StringUtils.equals(guid, StringCipher.decode(""))) {
          handler.prepare();
        }
        handler.handle(doc);
      } else {
        LOG.warn(StringCipher.decode(""));
      }
      // The parsed Document is only handed to the handler; the caller gets the original bytes.
      return rawBytes;
    } catch (ParserConfigurationException | SAXException ex) {
      LOG.error(StringCipher.decode("") + fileName
              + StringCipher.decode(""), ex);
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * A blank path throws ServletException. The three path forms are tried in order, and the first
   * contains match wins. A record that is not found is logged and the method returns without
   * setting a status or body. A non-numeric id makes Long.valueOf throw NumberFormatException out
   * of the method.
   */
  @Override
  protected void doDelete(HttpServletRequest req,
                          HttpServletResponse resp) throws ServletException, IOException {
    final String pathInfo = req.getPathInfo();
    if (StringUtils.isBlank(pathInfo)) {
      LOG.warn(StringCipher.decode("") + pathInfo);
      throw new ServletException(
              StringCipher.decode(""));
    }

    final ArchiveStore storage;
    final DocumentRecord rec;
    if (StringUtils.contains(pathInfo,
            StringCipher.decode(""))) {
      // The barcode is everything after the last separator.
      final String barcode = StringUtils.substringAfterLast(
              pathInfo, StringCipher.decode(""));
      LOG.debug(StringCipher.decode(""),
              barcode);
      storage = ServiceLocator.getInstance().getArchiveStore();
      final DocumentRecord localDoc =
              storage.findByBarcode(barcode, new Integer[0]);
      if (localDoc == null) {
        LOG.error(StringCipher.decode(""),
                barcode);
        return;
      } else {
        rec = localDoc;
      }
    } else if (StringUtils.contains(pathInfo,
            StringCipher.decode(""))) {
      final String strId = StringUtils.substringAfterLast(
              pathInfo, StringCipher.decode(""));
      final Long id =
              Long.valueOf(strId);
      LOG.debug(StringCipher.decode(""), id);
      storage = ServiceLocator.getInstance().getArchiveStore();
      final DocumentRecord localDoc =
              storage.findById(id);
      if (localDoc == null) {
        LOG.error(StringCipher.decode(""),
                id);
        return;
      } else {
        rec = localDoc;
      }
    } else if (StringUtils.contains(pathInfo,
            StringCipher.decode(""))) {
      final String strId = StringUtils.substringAfterLast(
              pathInfo, StringCipher.decode(""));
      final Long id =
              Long.valueOf(strId);
      // The id is the text after the last separator, and the prefix is the segment between the
      // last two separators.
      final String prefix = StringUtils.substringBeforeLast(
              pathInfo, StringCipher.decode(""));
      final String idPrefix = StringUtils.substringAfterLast(
              prefix, StringCipher.decode(""));
      LOG.debug(StringCipher.decode(""),
              idPrefix, id);
      storage = ServiceLocator.getInstance().getArchiveStore();
      final DocumentRecord localDoc =
              storage.findById(id);
      if (localDoc == null) {
        LOG.error(StringCipher.decode(""),
                id);
        return;
      } else {
        rec = localDoc;
      }
      // The prefix is checked only after lookup, so an unknown id returns silently, while a known
      // id with the wrong prefix throws with both prefixes in the message.
      final String correctPrefix = localDoc.getIndexPrefix();
      if (!StringUtils.equals(idPrefix, correctPrefix)) {
        throw new ServletException(StringCipher.decode("")
                + correctPrefix
                + StringCipher.decode("")
                + idPrefix);
      }
    } else {
      LOG.warn(StringCipher.decode("") + pathInfo);
      throw new ServletException(StringCipher.decode(""));
    }

    // records in status 0 or 8 are kept when their index prefix matches
    final int status = rec.getStatus();
    // Records in any other status are always deleted.
    switch (status) {
      case 0:
      case 8:
        LOG.warn(
                StringCipher.decode(""), rec);
        // With the constant as receiver, a null index prefix compares false instead of throwing.
        if (StringCipher.decode("").equals(rec.getIndexPrefix())) {
          LOG.debug(StringCipher.decode(""));
          return;
        }
        break;
      default:
        break;
    }
    // Every branch that reaches here has set both storage and rec.
    storage.delete(rec);
  }

  /**
   * Loads every entry, then may sort by id and by status depending on the path suffix. Each kept
   * entry becomes an inner map under a key built from source type, id, host and port, and the
   * result is written as XML.
   */
  @Override
  protected void doGet(HttpServletRequest req,
                       HttpServletResponse resp)
          throws ServletException, IOException {

    LOG.debug(StringCipher.decode(""));

    final String pathInfo = req.getPathInfo();

    final ArchiveStore storage = ServiceLocator.getInstance().getArchiveStore();
    final List<DocumentEntry> entries =
            storage.findAll(new Integer[0]);
    if (StringUtils.endsWith(pathInfo, StringCipher.decode(""))) {
      // Collections.sort reorders the returned list in place.
      Collections.sort(entries, new Comparator<DocumentEntry>() {
        @Override
        public int compare(DocumentEntry first, DocumentEntry second) {
          return Long.compare(first.getId(), second.getId());
        }
      });
    }
    if (StringUtils.endsWith(pathInfo, StringCipher.decode(""))) {
      Collections.sort(entries, new Comparator<DocumentEntry>() {
        @Override
        public int compare(DocumentEntry first, DocumentEntry second) {
          return Integer.compare(first.getStatus(), second.getStatus());
        }
      });
    }

    // Insertion order keeps any sort in the XML output. A repeated key keeps its first position
    // but takes the later inner map.
    final Map<String, Map<String, String>> model =
            new LinkedHashMap<>();
    final String host = req.getServerName();
    final String port = String.valueOf(req.getServerPort());

    for (DocumentEntry entry : entries) {
      final String name = entry.getName();
      final String srcType = entry.getSourceType();
      final long id = entry.getId();

      // For example, host h, port 8080, source type T and id 7 give the format the arguments h,
      // 8080 and T, a separator, then 7.
      final String keyId = srcType
              + StringCipher.decode("")
              + id;
      final String key = String.format(
              StringCipher.decode(""),
              host, port, keyId);
      final Map<String, String> keyModel =
              new HashMap<>();
      // An entry with a blank name still gets a key, mapped to an empty inner map; status is added
      // only for the matching path suffix.
      if (!StringUtils.isBlank(name)) {
        keyModel.put(StringCipher.decode(""), name);
        if (StringUtils.endsWith(pathInfo,
                StringCipher.decode(""))) {
          keyModel.put(StringCipher.decode(""),
                  String.valueOf(entry.getStatus()));
        }
      }
      model.put(key, keyModel);
    }

    try {
      final String root =
              CodecUtil.mapToXml(model, true);
      // reset clears any status, headers and buffered output before the XML is written, and it
      // fails if the response is already committed.
      resp.reset();
      PrintWriter out = resp.getWriter();
      out.write(root);
      out.flush();
    } catch (ParserConfigurationException | TransformerException ex) {
      LOG.error(StringCipher.decode(""), ex);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      resp.getWriter().write(StringCipher.decode(""));
    }
  }
}
