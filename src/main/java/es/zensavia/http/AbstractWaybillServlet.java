/*
 * Accepts a multipart POST carrying an XML upload, checks it unless configuration turns the check
 * off, encrypts the bytes with a fresh key, archives the ciphertext and IV under a new session id,
 * and answers with XML holding the Base64 key and a URL that names this server and the session.
 * Subclasses supply the service id stored with the archive entry and the service key used to build
 * the URL. Several calls go through linkage helpers. Each helper resolves its target once through
 * the bootstrap method and caches it in its own LinkageCell slot. Every caught failure becomes an
 * HTTP 500 with an XML error body.
 */
package es.zensavia.http;

import es.zensavia.transport.PartFileNames;
import es.zensavia.transport.Dispatcher;
import es.zensavia.transport.ArchiveStore;
import es.zensavia.transport.ServiceLocator;
import es.zensavia.transport.DocumentHandler;
import es.zensavia.transport.config.Config;
import es.zensavia.transport.util.CodecUtil;
import es.zensavia.transport.util.XmlBuilders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicReferenceArray;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.centerinform.crypto.CryptoProvider;
import ru.centerinform.crypto.EncryptedData;

/**
 * MultipartConfig is what makes request.getPart work in readWaybillXml; without it the container
 * rejects part access on this servlet.
 */
@MultipartConfig
@Deprecated
public abstract class AbstractWaybillServlet extends HttpServlet {

    /**
     * Shared by all instances; doPost guards only the payload dump with isDebugEnabled, and the
     * other debug calls are cheap.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractWaybillServlet.class);

    /**
     * The steps run in a fixed order: read and validate, encrypt, archive, dispatch, respond. A
     * failure at any step skips every later step, so nothing is dispatched for a request whose
     * archive save failed. A ServletException from getPart is not caught here and reaches the
     * container. An exception thrown while the error response is being written also escapes this
     * method.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        log.debug(StringCipher.decrypt(""));
        log.debug(StringCipher.decrypt(""), request.getParameterMap());

        try {
            // A new id is made per request and used both as the archive key and as the last URL
            // argument, so the client's link and the stored entry always agree.
            final String sessionId = CodecUtil.newId();
            // A parse or validation failure arrives here as IllegalArgumentException and is
            // answered by the third catch branch.
            final byte[] waybillXml = readWaybillXml(request);

            log.debug(StringCipher.decrypt(""));
            // getServiceId is called again below for the archive save, so a subclass must return
            // the same value on both calls or the log and the stored entry will disagree.
            final String label = getServiceId();
            log.debug(StringCipher.decrypt(""));
            final CryptoProvider crypto = CryptoProvider.getInstance();
            // The guard avoids copying the whole upload into a String when debug is off. The
            // charset name is passed as a String, so an unknown name throws
            // UnsupportedEncodingException, which the second catch branch handles.
            if (log.isDebugEnabled()) {
                log.debug(StringCipher.decrypt(""), label, sessionId,
                        new String(waybillXml, StringCipher.decrypt("")));
            }
            final EncryptedData enc = crypto.encrypt(waybillXml);
            log.debug(StringCipher.decrypt(""));
            // The key leaves only in the response and the IV stays only in the archive, so the
            // server keeps the ciphertext and IV while the client holds the key.
            final byte[] encKey = enc.getKey();
            final byte[] encIv = enc.getIv();
            log.debug(StringCipher.decrypt(""));
            final String encodedKey = CodecUtil.encodeBase64(encKey);
            final String serviceId = getServiceId();
            final ServiceLocator sl = ServiceLocator.getInstance();
            final ArchiveStore ac = sl.getArchiveStore();
            // Argument order is ciphertext, session id, service id, IV; swapping the two String
            // ids would file the entry under the wrong key.
            ac.save(enc.getCiphertext(), sessionId, serviceId, encIv);
            log.debug(StringCipher.decrypt(""));
            // Reached only after save returned normally.
            Dispatcher.dispatch();
            // The server name and port come from the current request, so the URL points back at
            // the host and port the client actually used.
            final String address = request.getServerName();
            final String port = linkIntToString(request.getServerPort());
            // The service key comes first, then an Object array of address, port and session id,
            // matching the (Object, Object[])String call type of slot 2.
            final String url = linkWithArgsToString(getServiceKey(), new Object[]{address, port, sessionId});

            final String responseXml = CodecUtil.createResponse(encodedKey, url, false);
            log.debug(StringCipher.decrypt(""), responseXml);

            // Content type and encoding must be set before getWriter is called, because the
            // servlet container fixes the writer's encoding when it hands the writer out.
            response.setContentType(StringCipher.decrypt(""));
            response.setCharacterEncoding(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_OK);
            // Slot 3 handles the success write; the error branches below share slot 9 instead.
            linkTwoToVoid(response.getWriter(), responseXml);
        } catch (final ParserConfigurationException | TransformerException ex) {
            log.error(StringCipher.decrypt(""), ex);
            // If building the error body throws, the status is never set and the exception escapes
            // doPost.
            final String errorResponse = CodecUtil.createErrorResponse(linkErrorToString(ex));
            log.debug(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            linkTwoToVoidB(response.getWriter(), errorResponse);
        } catch (final GeneralSecurityException | UnsupportedEncodingException ex) {
            log.error(StringCipher.decrypt(""), ex);
            final String errorResponse = CodecUtil.createErrorResponse(linkObjToStringB(ex));
            log.debug(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            linkTwoToVoidB(response.getWriter(), errorResponse);
        } catch (final IllegalArgumentException ex) {
            log.error(StringCipher.decrypt(""), ex);
            final String errorResponse = CodecUtil.createErrorResponse(linkObjToStringC(ex));
            log.debug(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            linkTwoToVoidB(response.getWriter(), errorResponse);
        } catch (final IllegalStateException ex) {
            log.error(StringCipher.decrypt(""), ex);
            final String errorResponse = CodecUtil.createErrorResponse(linkObjToStringD(ex));
            log.debug(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            linkTwoToVoidB(response.getWriter(), errorResponse);
        } catch (final IOException | RuntimeException ex) {
            log.error(StringCipher.decrypt(""), ex);
            final String errorResponse = CodecUtil.createErrorResponse(linkObjToStringE(ex));
            log.debug(StringCipher.decrypt(""));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            linkTwoToVoidB(response.getWriter(), errorResponse);
        }
    }

    /**
     * Returns the uploaded bytes exactly as received. Parsing only inspects a separate stream over
     * the same array. A parse failure is logged with the uploaded file name and rethrown as
     * IllegalArgumentException. An IOException during parsing is not caught here and reaches
     * doPost's last branch.
     */
    private static byte[] readWaybillXml(final HttpServletRequest request) throws IOException, ServletException {
        // getPart returns null when no part has the requested name, and the later getInputStream
        // call then throws NullPointerException.
        final Part filePart = request.getPart(StringCipher.decrypt(""));
        final String fileName = PartFileNames.getFileName(filePart);
        final byte[] bytes;
        // The upload stream is fully read and closed before any parsing starts, so validation
        // never holds the request stream open.
        try (final InputStream fileContent = filePart.getInputStream()) {
            bytes = IOUtils.toByteArray(fileContent);
        }

        // The parser reads from this copy-free wrapper, so consuming it leaves the bytes array
        // intact for the return value.
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            // Defaults to false, so validation runs unless the configuration entry is present and
            // true.
            final boolean skipFormatCheck = Config.getInstance()
                    .getBoolean(StringCipher.decrypt(""), false);
            if (skipFormatCheck) {
                log.warn(StringCipher.decrypt(""));
            } else {
                final DocumentBuilder db = XmlBuilders.newDocumentBuilder();
                // Slot 14 turns the builder and the stream into a DOM; its helper lets
                // SAXException through unchanged so the catch below sees it.
                final Document dom = linkToDocument(db, bais);
                log.debug(StringCipher.decrypt(""), dom);
                final DocumentHandler handler = new DocumentHandler();
                // Validation runs only on a successfully parsed DOM.
                handler.validate(dom);
            }
        } catch (final ParserConfigurationException | SAXException ex) {
            // The message is built by appending the file name (slot 17) and then a second text
            // (slot 16) to a StringBuilder, then converting it to a String (slot 15).
            log.error(linkToStringB(linkBuilder(linkBuilderB(
                    new StringBuilder(StringCipher.decrypt("")), fileName),
                    StringCipher.decrypt(""))), ex);
            // Wrapping keeps the parse exception as the cause while letting it pass through
            // doPost's IllegalArgumentException branch.
            throw new IllegalArgumentException(ex);
        }
        return bytes;
    }

    /**
     * The value is logged with the session id and passed to ArchiveStore.save as the service id.
     */
    public abstract String getServiceId();

    /**
     * Passed as the first argument of the slot 2 call that builds the response URL.
     */
    public abstract String getServiceKey();

    // Decodes the call-site descriptor and links it to the static or virtual target method.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
        // Resolves one linkage slot. The name supplies the key material and data is the encoded
        // target. The result is a ConstantCallSite whose target is adapted to the requested type.
        final MethodHandle handle;
        try {
            // The first eight chars of name form four 32-bit key words, two chars each with the
            // lower-index char in the low half. For example, chars 0x61 and 0x62 give key[0] =
            // 0x00620061. A name shorter than eight chars throws here and ends as
            // BootstrapMethodError.
            final char[] kdata = name.toCharArray();
            final int[] key = new int[4];
            key[0] = kdata[1] << 16 | kdata[0];
            key[1] = kdata[3] << 16 | kdata[2];
            key[2] = kdata[5] << 16 | kdata[4];
            key[3] = kdata[7] << 16 | kdata[6];
            final char[] arr = data.toCharArray();
            int i0 = 0;
            int i1 = 0;
            int i2 = 0;
            int i3 = 0;
            // At every multiple of eight chars the four state words are advanced by 48 mixing
            // steps, and each char is then XORed with one of them. Positions 0 and 4 use i0's high
            // half, 2 and 6 use i2's high half, and the odd positions use the low bits of i1 or
            // i3. The compound XOR narrows to char, so only the low 16 bits of the mask count. The
            // state starts at zero, so the same name and data always decode the same way.
            for (int i = 0; i < arr.length; i++) {
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j += 1) {
                        i1 += (i0 + ((i0 << 6) ^ (i0 >> 8))) + (key[j % 4] + j);
                        i0 += (i1 + ((i1 << 6) ^ (i1 >> 8))) + (key[j % 4] + j);
                        i3 += (i2 + ((i2 << 6) ^ (i2 >> 8))) + (key[j % 4] + j);
                        i2 += (i3 + ((i3 << 6) ^ (i3 >> 8))) + (key[j % 4] + j);
                    }
                }
                switch (i % 8) {
                    case 0:
                        arr[i] ^= i0 >> 16;
                        break;
                    case 1:
                        arr[i] ^= i1;
                        break;
                    case 2:
                        arr[i] ^= i2 >> 16;
                        break;
                    case 3:
                        arr[i] ^= i3;
                        break;
                    case 4:
                        arr[i] ^= i0 >> 16;
                        break;
                    case 5:
                        arr[i] ^= i1;
                        break;
                    case 6:
                        arr[i] ^= i2 >> 16;
                        break;
                    case 7:
                        arr[i] ^= i3;
                        break;
                    default:
                        break;
                }
            }

            // The decoded layout is: arr[0] the kind code, arr[1] the class-name length, the class
            // name from index 2, then the method-name length, the method name, and the descriptor
            // to the end. For example, with arr[1] = 5 the class name is arr[2..6], arr[7] holds
            // the method length m, the method name is arr[8..7+m], and the descriptor starts at
            // 8+m.
            final String cn = new String(arr, 2, arr[1]);
            final Class<?> cl = Class.forName(cn);
            final String mn = new String(arr, arr[1] + 3, arr[arr[1] + 2]);
            // The descriptor is resolved with this class's loader, so the classes it names must be
            // visible to that loader.
            final MethodType mt = MethodType.fromMethodDescriptorString(
                    new String(arr, arr[1] + arr[arr[1] + 2] + 3, arr.length - (arr[1] + arr[arr[1] + 2] + 3)), AbstractWaybillServlet.class.getClassLoader());
            final MethodHandle target;
            // 0xb8 marks a static target
            switch (arr[0]) {
                case '\u00b8':
                    target = lookup.findStatic(cl, mn, mt);
                    break;
                default:
                    // Any kind code other than the static one is treated as virtual, so the
                    // receiver becomes the handle's first parameter.
                    target = lookup.findVirtual(cl, mn, mt);
                    break;
            }
            // asType adapts the exact target to the helper's erased Object-based type; a
            // conversion the target cannot accept throws here.
            handle = target.asType(type);
        } catch (Exception e) {
            // Every decoding, lookup or adaptation failure becomes one BootstrapMethodError with
            // no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes target, so each slot is linked once for the life of the
        // class.
        return new ConstantCallSite(handle);
    }

    /**
     * This is the pattern every helper below follows. The first call builds the call site through
     * the cached bootstrap handle and stores it in its slot. A LinkageError is stored instead, so
     * later calls rethrow that same error rather than linking again. Threads that race on the
     * first call agree, because keep stores only the first cell and returns whatever the slot then
     * holds.
     */
    private static String linkIntToString(int arg) {
        LinkageCell currentCell = LinkageCell.cells.get(0);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(0,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                intToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // The int argument and the String cast give invokeExact the symbolic type (int)String,
            // which must equal intToStringType or the call throws WrongMethodTypeException.
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            // pass rethrows the target's Throwable unchanged, checked exceptions included, rather
            // than wrapping it.
            throw LinkageCell.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle to this class's static bootstrap method, found by name and by
     * bootstrapType. Every other slot goes through it. If the lookup fails, the reflective
     * exception is stored as the matching LinkageError, so every later helper call fails the same
     * way.
     */
    private static MethodHandle bootstrapHandle() {
      LinkageCell currentCell = LinkageCell.cells.get(1);
      if (currentCell == null) {
        try {
          currentCell = LinkageCell.keep(
              1,
              MethodHandles
                  .lookup()
                  .findStatic(AbstractWaybillServlet.class, "", bootstrapType()),
            null);
        } catch (ReflectiveOperationException e) {
          currentCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
        } catch (LinkageError e) {
          currentCell = LinkageCell.keep(1, null, e);
        }
      }
      return (MethodHandle) currentCell.get();
    }
    
    /**
     * Matches bootstrap's signature (Lookup, String, MethodType, String)Object; changing one
     * without the other makes findStatic fail.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodType intToStringType() {
      Class<?>[] parameters = {int.class};
      return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2. The Object array travels as a single argument, so the exact type is (Object,
     * Object[])String.
     */
    private static String linkWithArgsToString(Object arg0, Object[] arg1) {
        LinkageCell currentCell = LinkageCell.cells.get(2);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(2,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objAndArrToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    
    private static MethodType objAndArrToStringType() {
      Class<?>[] parameters = {Object.class, Object[].class};
      return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 3. There is no result cast, so the symbolic type is (Object, Object)void, matching
     * twoObjToVoidType.
     */
    private static void linkTwoToVoid(Object arg0, Object arg1) {
        LinkageCell currentCell = LinkageCell.cells.get(3);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(3,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                twoObjToVoidType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    
    private static MethodType twoObjToVoidType() {
      Class<?>[] parameters = {Object.class, Object.class};
      return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4. Slots 4 to 8 share the (Object)String type but each is resolved separately, so each
     * can link a different target.
     */
    private static String linkErrorToString(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(4);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(4,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    
    private static MethodType objToStringType() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(String.class, parameters);
    }

    private static String linkObjToStringB(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(5);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(5,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkObjToStringC(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(6);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(6,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkObjToStringD(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(7);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(7,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkObjToStringE(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(8);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(8,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot 9, shared by all five error branches of doPost.
     */
    private static void linkTwoToVoidB(Object arg0, Object arg1) {
        LinkageCell currentCell = LinkageCell.cells.get(9);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(9,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                twoObjToVoidType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(9, null, e);
            }
        }
        try {
            ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot 14. The throws clause is there because pass can surface the target's checked
     * SAXException or IOException unchanged.
     */
    private static Document linkToDocument(Object arg0, Object arg1) throws SAXException, IOException {
        LinkageCell currentCell = LinkageCell.cells.get(14);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(14,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                twoObjToDocumentType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(14, null, e);
            }
        }
        try {
            return (Document) ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType twoObjToDocumentType() {
      Class<?>[] parameters = {Object.class, Object.class};
      return MethodType.methodType(Document.class, parameters);
    }

    /**
     * Slot 15 turns the message builder into the logged String.
     */
    private static String linkToStringB(Object arg) {
        LinkageCell currentCell = LinkageCell.cells.get(15);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(15,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objToStringType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slots 16 and 17 each take a builder and a value and return a StringBuilder, which lets the
     * two appends nest.
     */
    private static StringBuilder linkBuilder(Object arg0, Object arg1) {
        LinkageCell currentCell = LinkageCell.cells.get(16);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(16,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                twoObjToBuilderType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(16, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    
    private static MethodType twoObjToBuilderType() {
      Class<?>[] parameters = {Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
    }
    
    private static StringBuilder linkBuilderB(Object arg0, Object arg1) {
        LinkageCell currentCell = LinkageCell.cells.get(17);
        if (currentCell == null) {
            try {
                currentCell = LinkageCell.keep(17,
                        LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                twoObjToBuilderType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                currentCell = LinkageCell.keep(17, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) currentCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

  // Holds each linked call site (or its linkage failure) once per slot.
  private static final class LinkageCell {
    /**
     * The array has 18 slots, and the helpers here use slots 0 to 9 and 14 to 17. A slot is
     * written at most once and never cleared, so a stored failure is permanent for the life of the
     * class.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(18);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet succeeds only on an empty slot. Re-reading the slot returns the winning cell,
     * which may have been built by another thread.
     */
    static LinkageCell keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new LinkageCell(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is rethrown on every access, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the requested MethodType. The returned object must be a CallSite whose target
     * type equals it exactly. Errors pass through as they are, and anything else is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable bootstrapFailure) {
        throw new BootstrapMethodError(bootstrapFailure);
      }
    }

    /**
     * The bootstrap must take at least two parameters with Lookup first. Its result is passed
     * through identity for the class in args[2], which applies invoke's conversions such as
     * unboxing to a primitive type.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable bootstrapFailure) {
        throw new BootstrapMethodError(bootstrapFailure);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the error type follows the exception
     * kind and defaults to IncompatibleClassChangeError. For example, a NoSuchMethodException with
     * no cause becomes a NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    /**
     * The cast to T is unchecked, so the throwable leaves unchanged whatever its type; the
     * declared return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
