/*
 * Routes HTTP requests by path to document lists, a document count, or single documents held in
 * the DocumentRepository obtained from ServiceLocator. service picks the first matching route and
 * hands off to writeDocumentList, which renders item lists as XML, or to sendDocument, which
 * writes one document, may store an encrypted archive copy and updates its status and delivery
 * mark. Most helper calls go through the dispatchN methods, which link on first use through
 * bootstrap and keep the result in the static CallSiteLinkage.cells array, so all requests and
 * threads share one linkage per cell. The servlet keeps no per-request state in fields.
 */
package es.zensavia.http;

import es.zensavia.transport.model.InputChecker;
import es.zensavia.transport.document.Document2;
import es.zensavia.transport.document.DocumentItem;
import es.zensavia.transport.config.Config;
import es.zensavia.transport.refresh.Refresher;
import es.zensavia.transport.ServiceLocator;
import es.zensavia.transport.DocumentRepository;
import es.zensavia.transport.util.CodecUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.crypto.CryptoProvider;
import ru.centerinform.crypto.EncryptedData;

/**
 * Has no instance fields, so one servlet instance can serve concurrent requests; the only shared
 * state is the static logger and the static linkage cells.
 */
public class ServerDocumentServlet extends HttpServlet {

    /**
     * Shared by all requests; several calls pass a message plus arguments, so SLF4J formats them
     * only when the level is enabled.
     */
    private static final Logger logger = LoggerFactory.getLogger(ServerDocumentServlet.class);

    /**
     * Overrides service itself, so every HTTP method reaches this routing and the method name is
     * only consulted later in sendDocument. Branches are tested top to bottom and the first match
     * wins, so a broader test placed earlier would hide a later route.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // getPathInfo returns null when the request has no extra path after the servlet mapping;
        // that case is handled first below.
        final String pathInfo = req.getPathInfo();
        final String method = req.getMethod();

        // Refresh runs only when the config flag is set (default false when absent) and the
        // two-argument check on a StringCipher.decode result and a request parameter returns true;
        // && keeps that check from running when the flag is off.
        if (Config.getInstance().getBoolean(StringCipher.decode(""), false)
            && dispatch0(StringCipher.decode(""),
                req.getParameter(StringCipher.decode("")))) {

            logger.debug(StringCipher.decode(""));
            // The refresh runs synchronously inside this request before any routing, so its
            // duration adds to this response and any exception it throws ends the request before a
            // route is chosen.
            new Refresher().refresh();
            logger.debug(StringCipher.decode(""));

        }

        // A null path goes straight to the full list; || short-circuits, so dispatch1 and
        // dispatch2 never see null.
        if (pathInfo == null || dispatch1(pathInfo, StringCipher.decode(""))
            || dispatch2(pathInfo, StringCipher.decode(""))) {

            logger.debug(StringCipher.decode(""));
            // Neither title nor id is given, so writeDocumentList uses the date-range query or the
            // unfiltered listing.
            writeDocumentList(req, null, null, resp);

        } else if (dispatch3(pathInfo, StringCipher.decode(""))) {

            logger.debug(StringCipher.decode(""));

            // The count is taken as an int from the repository and passed to dispatch4, which
            // yields a String for wrapping.
            final int count = ServiceLocator.getInstance().getDocumentRepository().count();
            final String json = CodecUtil.wrapValue(StringCipher.decode(""), dispatch4(count));

            // This call on the response comes before getWriter; under the Servlet API a character
            // encoding set after getWriter has been obtained no longer applies to that writer, so
            // keep this order if the call sets one.
            dispatch5(resp);
            final PrintWriter w = resp.getWriter();
            // The wrapped value and the writer go to dispatch6, then dispatch7 gets the writer;
            // nothing else is written on this route.
            dispatch6(w, json);
            dispatch7(w);

        } else if (dispatch8(pathInfo, StringCipher.decode(""))) {

            logger.debug(StringCipher.decode(""));

            // Passes a title from StringCipher.decode and no id, so the listing is filtered by
            // that title unless both date parameters are present.
            writeDocumentList(req, StringCipher.decode(""), null, resp);

        } else if (dispatch9(pathInfo, StringCipher.decode(""))) {

            logger.debug(StringCipher.decode(""));

            // The id is the text after the last occurrence of the separator in the path; with
            // Commons Lang, a path without that separator gives an empty string rather than null,
            // so writeDocumentList still takes its id branch.
            writeDocumentList(req, null,
                StringUtils.substringAfterLast(req.getPathInfo(), StringCipher.decode("")), resp);

        } else if (dispatch10(pathInfo, StringCipher.decode(""))) {

            // Same extraction as the list-by-id route: everything after the last separator, or an
            // empty string if the separator is absent.
            final String id = StringUtils.substringAfterLast(pathInfo, StringCipher.decode(""));
            logger.debug(StringCipher.decode(""), id);

            // dispatch12 takes the text and yields a long, dispatch11 turns that into a Long, and
            // dispatch13 below yields a long again for findDocument; any exception from these
            // calls propagates out of service.
            final Long documentId = dispatch11(dispatch12(id));
            // findDocument may return null; sendDocument answers that with 404.
            sendDocument(ServiceLocator.getInstance().getDocumentRepository().findDocument(dispatch13(documentId)), method, resp);

        } else if (dispatch14(pathInfo, StringCipher.decode(""))) {

            // The trailing suffix is removed first and then the last segment is taken, so the
            // title comes from the segment before that suffix.
            final String title = StringUtils.substringAfterLast(
                StringUtils.removeEnd(pathInfo, StringCipher.decode("")),
                StringCipher.decode(""));
            logger.debug(StringCipher.decode(""), title);

            // The title goes in as the first argument and a StringCipher.decode result as the
            // second.
            sendDocument(ServiceLocator.getInstance().getDocumentRepository()
                .findDocumentByKey(title, StringCipher.decode("")), method, resp);

        } else if (dispatch15(pathInfo, StringCipher.decode(""))) {

            // The title is the segment just before the last separator: substringBeforeLast drops
            // the final segment, and substringAfterLast then keeps what follows the previous
            // separator.
            final String title =
                StringUtils.substringAfterLast(
                    StringUtils.substringBeforeLast(pathInfo, StringCipher.decode("")),
                    StringCipher.decode(""));
            // The id is the final segment, read from the untrimmed path.
            final String id = StringUtils.substringAfterLast(pathInfo, StringCipher.decode(""));
            logger.debug(StringCipher.decode(""), title, id);

            // Same text to long to Long to long chain as the id route, through cells 18, 17 and
            // 19.
            final Long documentId = dispatch16(dispatch17(id));
            Document2 document = ServiceLocator.getInstance().getDocumentRepository().findDocument(dispatch18(documentId));

            // A document for which the check of the path title against its user name returns false
            // is dropped, so the caller gets the same 404 as for a missing id and cannot tell the
            // two apart.
            if (document != null && !dispatch19(title, document.getUserName())) {

                document = null;

            }

            sendDocument(document, method, resp);

        } else if (dispatch20(pathInfo, StringCipher.decode(""))) {

            // The suffix is removed once here so both segments below are read from the same
            // trimmed path.
            final String trimmedPath = StringUtils.removeEnd(pathInfo, StringCipher.decode(""));
            final String id = StringUtils.substringAfterLast(trimmedPath, StringCipher.decode(""));
            final String title =
                StringUtils.substringAfterLast(
                    StringUtils.substringBeforeLast(trimmedPath, StringCipher.decode("")),
                    StringCipher.decode(""));
            logger.debug(StringCipher.decode(""), title, id);

            // Here the id is passed first and the title second, the reverse of the title-only
            // route, which passes the title first.
            sendDocument(ServiceLocator.getInstance().getDocumentRepository().findDocumentByKey(id, title), method, resp);

        } else {

            // The warning text comes from dispatch22 given a new StringBuilder and the path, then
            // dispatch21 turns the result into a String; a null path never reaches here because
            // the first branch takes it.
            logger.warn(dispatch21(dispatch22(new StringBuilder(StringCipher.decode("")), pathInfo)));
            // Only the status is set; no body is written for an unmatched path.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

        }

        // Logged after every branch that returns normally, including the 404 fallback.
        logger.debug(StringCipher.decode(""));
    }

    /**
     * Builds the list for the list routes: picks one repository query, may reorder the items,
     * turns each into a reference with optional properties and writes the map as XML. title and id
     * may each be null; service never passes both.
     */
    private void writeDocumentList(HttpServletRequest req, String title, String id, HttpServletResponse resp)
        throws ServletException, IOException {

        logger.debug(StringCipher.decode(""), title);

        final String path = req.getPathInfo();
        // Both date parameters must be present for the period query; with only one of them, both
        // are ignored.
        final String dateFromParam = req.getParameter(StringCipher.decode(""));
        final String dateTillParam = req.getParameter(StringCipher.decode(""));

        List<DocumentItem> documents;

        // A complete date range wins over id and title, so a title-filtered or id-filtered route
        // still lists by period when both parameters are sent.
        if (dateFromParam != null && dateTillParam != null) {

            documents = ServiceLocator.getInstance().getDocumentRepository().findItemsByPeriod(dateFromParam, dateTillParam);

        } else if (id != null) {

            documents = ServiceLocator.getInstance().getDocumentRepository().findItemsById(id);

        } else if (title != null) {

            // An empty Integer array is passed as the second argument for both the title and the
            // unfiltered query; the null title in the last branch is the only difference.
            documents = ServiceLocator.getInstance().getDocumentRepository().findItems(title, new Integer[0]);

        } else {

            documents = ServiceLocator.getInstance().getDocumentRepository().findItems(null, new Integer[0]);

        }

        // This depends only on the path suffix, not on which query produced the list, so it
        // applies to any list route.
        if (StringUtils.endsWith(path, StringCipher.decode(""))) {

            dispatch23(documents, new Comparator<DocumentItem>() {

                @Override
                public int compare(DocumentItem o1, DocumentItem o2) {

                    // getDocumentId returns a String, so the order is lexicographic: an item with
                    // id 10 comes before one with id 9 because the character 1 precedes 9.
                    return o1.getDocumentId().compareTo(o2.getDocumentId());
                }
            });

        }

        // A second, independent suffix check with its own call; both comparators compare document
        // ids the same way, and if both tests matched both calls would run in turn.
        if (StringUtils.endsWith(path, StringCipher.decode(""))) {

            dispatch24(documents, new Comparator<DocumentItem>() {

                @Override
                public int compare(DocumentItem o1, DocumentItem o2) {

                    return o1.getDocumentId().compareTo(o2.getDocumentId());
                }
            });

        }

        // A LinkedHashMap keeps the items in list order, so any reordering above shows in the XML
        // output.
        Map<String, Map<String, String>> response = new LinkedHashMap<String, Map<String, String>>();

        final String host = req.getServerName();
        // The port goes through dispatch25 from its int value; the host comes from the request's
        // server name, so references follow the name the client used.
        final String port = dispatch25(req.getServerPort());

        for (DocumentItem document : documents) {

            final String compositeDocumentId = document.getDocumentId();
            final String compositeTitle = document.getTitle();
            final long timestamp = document.getTimestamp();

            // The reference path comes from a new StringBuilder given the title, a
            // StringCipher.decode piece and the long timestamp through nested calls, each
            // returning the builder, then dispatch26 turns it into a String.
            String docRefPath = dispatch26(dispatch27(dispatch28(dispatch29(new StringBuilder(), compositeTitle),
                StringCipher.decode("")), timestamp));
            // The full reference comes from a StringCipher.decode pattern with host, port and path
            // as its three arguments, in that order.
            String docRef = dispatch30(StringCipher.decode(""), new Object[] {host, port, docRefPath});

            Map<String, String> elementProperties = new HashMap<String, String>();
            // Items with a blank document id still get an entry, just with an empty property map.
            if (!StringUtils.isBlank(compositeDocumentId)) {

                elementProperties.put(StringCipher.decode(""), compositeDocumentId);

            }
            // The reference is the key, so two items that yield the same reference share one
            // entry: the later item's properties replace the earlier one's while the entry keeps
            // its first position.
            response.put(docRef, elementProperties);

        }

        try {

            // The true argument is passed on to CodecUtil.mapToXml; both checked exceptions it can
            // throw are handled below.
            String responseXML = CodecUtil.mapToXml(response, true);

            // The response call again comes before getWriter, as on the count route.
            dispatch31(resp);
            final PrintWriter w = resp.getWriter();
            dispatch32(w, responseXML);
            dispatch33(w);

        } catch (ParserConfigurationException | TransformerException e) {

            // The exception is logged with its stack trace before the 500; nothing has been
            // written to the writer yet, because mapToXml fails before the success path gets the
            // writer.
            logger.error(StringCipher.decode(""), e);

            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            dispatch34(resp.getWriter(), StringCipher.decode(""));

        }

    }

    /**
     * Writes one document, or a 404 when it is null. For the methods matched below it writes the
     * content and, when enabled, stores an encrypted archive copy and sets the status to 2;
     * separately it marks the document delivered for a second pair of method tests.
     */
    private void sendDocument(Document2 document, String method, HttpServletResponse resp) throws IOException {

        // Fetched once up front and used only for markDelivered; the status update uses a fresh
        // ServiceLocator lookup.
        final DocumentRepository repository = ServiceLocator.getInstance().getDocumentRepository();

        if (document != null) {

            // Applied to the response before the header and the writer, as in the other routes.
            dispatch35(resp);

            String header = document.getHeader();

            // setHeader gets an empty string instead of null, so the header is always present on a
            // found document.
            if (header == null) {

                header = "";

            }

            resp.setHeader(StringCipher.decode(""), header);
            final PrintWriter w = resp.getWriter();

            // Only these two method tests lead to content and the archive step; for any other
            // method only the header is set before the delivery check.
            if (dispatch36(method, StringCipher.decode(""))
                || dispatch37(method, StringCipher.decode(""))) {

                // The raw body is turned into UTF-8 text only for the trace log; the client
                // receives getContent, not the body bytes.
                logger.trace(new String(document.getBody(), StandardCharsets.UTF_8));
                final String content = document.getContent();
                dispatch38(w, content);
                logger.debug(content);
                dispatch39(w);

                // Unlike the refresh flag, this one defaults to true, so archiving is on when the
                // config has no value.
                final boolean enabled = Config.getInstance().getBoolean(StringCipher.decode(""), true);
                final String userName = document.getUserName();
                // Both the flag and the user-name check must pass; otherwise the document is sent
                // without an archive copy and its status stays unchanged.
                if (enabled && InputChecker.isValid(userName)) {

                    // the status is updated only when the copy has been stored
                    sent: {

                        try {

                            // Status is read before any work so a document already at 2 skips the
                            // whole archive step.
                            final int status = document.getStatus();
                            final String title = document.getTitle();

                            logger.debug(StringCipher.decode(""),
                                new Object[] {userName, title, dispatch40(status)});

                            // Status 2 is the value written at the end of this block, so a later
                            // request for the same document does not archive it again; break sent
                            // also skips updateStatus.
                            if (status == 2) {

                                break sent;

                            }

                            logger.debug(StringCipher.decode(""), userName, title);

                            // A new SimpleDateFormat per request; that class is not thread-safe,
                            // so sharing one instance across requests would need a lock.
                            SimpleDateFormat format = new SimpleDateFormat(StringCipher.decode(""));
                            // The formatter and the current Date go to dispatch41; its String and
                            // the title then fill a StringCipher.decode pattern through
                            // dispatch43, and dispatch42 turns that text into bytes with UTF-8.
                            final String date = dispatch41(format, new Date());
                            final String text = dispatch43(StringCipher.decode(""), new Object[] {title, date});
                            byte[] body = dispatch42(text, StandardCharsets.UTF_8);

                            logger.debug(StringCipher.decode(""), text);
                            // A fresh id from CodecUtil.newId becomes the id of the archive entry.
                            final String id = CodecUtil.newId();
                            logger.debug(StringCipher.decode(""));

                            logger.debug(StringCipher.decode(""));
                            CryptoProvider provider = CryptoProvider.getInstance();

                            if (logger.isDebugEnabled()) {

                                // new String with a charset name throws
                                // UnsupportedEncodingException, an IOException, when the name is
                                // unknown; that lands in the catch below and ends the archive step
                                // even though only logging was involved.
                                logger.debug(StringCipher.decode(""),
                                    new Object[] {userName, id,
                                        new String(body, StringCipher.decode(""))});

                            }
                            // Only the body goes through the provider; id and key are stored as
                            // given.
                            EncryptedData data = provider.encrypt(body);

                            logger.debug(StringCipher.decode(""));
                            final byte[] encryptedBody = data.getBytes();
                            final String archiveKey = StringCipher.decode("");

                            // The plain bytes and the encrypted bytes are saved together under the
                            // new id and the key.
                            ServiceLocator.getInstance().getArchiveStore().save(body, id, archiveKey, encryptedBody);
                            logger.debug(StringCipher.decode(""));

                        } catch (IOException | GeneralSecurityException e) {

                            // The exception itself is not logged; the status stays as it was, so
                            // the next request that reaches this point tries the archive again.
                            // Runtime exceptions are not caught and leave service.
                            logger.error(StringCipher.decode(""));
                            break sent;

                        }

                        // Reached only when the try block finished without breaking out, so status
                        // 2 is only written after save returned.
                        ServiceLocator.getInstance().getDocumentRepository().updateStatus(document, 2);
                    }
                }
            }

            // This delivery mark does not depend on the archive step: it runs whenever the method
            // matches, even when archiving was skipped or failed.
            if (dispatch44(method, StringCipher.decode(""))
                || dispatch45(method, StringCipher.decode(""))) {

                repository.markDelivered(document.getId());

            }

        } else {

            // No header and no body are set for a missing document.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

        }
    }

    /**
     * One cached linkage per cell: either the linked value or the LinkageError that linking
     * raised, so a failure is replayed on every later call instead of linking again.
     */
    private static final class CallSiteLinkage {

        /**
         * 47 cells, one per helper: cell 0 is dispatch0, cell 1 holds the bootstrap method handle,
         * and cells 2 to 46 belong to dispatch1 to dispatch45 (dispatchN uses cell N + 1). A new
         * helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
            new AtomicReferenceArray<>(47);
        /**
         * keep is always called either with a value and a null error or with a null value and an
         * error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores if the cell is still empty, and the stored entry is then read
         * back, so threads racing to link the same cell all use whichever entry got in first, even
         * if their own attempt produced a different one.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {

            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error each time, so a helper whose linking failed keeps throwing the
         * same LinkageError object.
         */
        Object get() {

            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name, type and info arguments and checks the
         * outcome; args[2] must be the MethodType the helper will use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... args) {

            try {

                Object site = bootstrap.invokeWithArguments(args);

                // A bootstrap that returns anything other than a CallSite is rejected here rather
                // than failing later at the cast in the helper.
                if (!(site instanceof CallSite)) {

                    throw new ClassCastException();
                }
                // The target's type must equal the requested type exactly, including the return
                // type, since the helper calls invokeExact; for example signature1 and signature4
                // share their parameters but differ in return type, so they are not
                // interchangeable.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {

                    throw new WrongMethodTypeException();
                }
                return site;

            } catch (Error e) {

                // Errors, including a LinkageError from the bootstrap, pass through unchanged so
                // the helper can cache them.
                throw e;

            } catch (Throwable e) {

                // Any other throwable is wrapped in BootstrapMethodError, itself a LinkageError,
                // so the helper's catch of LinkageError caches it too.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Same call pattern as site, for a bootstrap that yields a plain value; it first requires
         * at least two parameters with a Lookup first.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {

            try {

                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in args[2] casts it to that
                // class, so a value of the wrong class fails with ClassCastException, which is
                // wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {

                throw e;

            } catch (Throwable e) {

                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError; a cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reason) {

            if (reason.getCause() instanceof LinkageError) {

                return (LinkageError) reason.getCause();
            }

            // IncompatibleClassChangeError is the default; the later checks replace it when the
            // exception is one of the three specific kinds, each keeping the same message.
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());

            if (reason instanceof IllegalAccessException) {

                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {

                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {

                error = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the stack trace keeps the lookup failure.
            error.initCause(reason.getCause() == null ? reason : reason.getCause());

            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without declaring it: the cast to T is erased,
         * so the compiler sees no checked exception. It never returns; the RuntimeException return
         * type only lets callers write throw pass(x) so the compiler knows the path ends.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {

            throw (T) failure;
        }
    }

    /**
     * Cell 0, two Objects to boolean by signature1; it is the refresh check in service.
     */
    private static boolean dispatch0(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(0);
        // On first use the cell is empty, so the call site is linked and stored, or the
        // LinkageError is stored instead; keep returns whatever entry won, so concurrent first
        // calls end up with one shared result.
        if(lk==null){try{lk=CallSiteLinkage.keep(0,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(0,null,err);}}
        // invokeExact needs the static argument and return types to match the call site's type
        // exactly, which the Object parameters and the boolean cast do for signature1; any failure
        // is rethrown through pass without wrapping.
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 1: a handle to this class's static bootstrap, found once with the lookup and shared by
     * all helpers. A reflective failure is turned into a LinkageError by failure and cached, so
     * every helper then fails the same way.
     */
    private static MethodHandle bootstrapHandle() {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(1);
        if(lk==null){try{lk=CallSiteLinkage.keep(1,
        MethodHandles.lookup().findStatic(ServerDocumentServlet.class,"",bootstrapSignature()),null);}catch(ReflectiveOperationException re){lk=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(re));}catch(LinkageError err){lk=CallSiteLinkage.keep(1,null,err);}}
        return(MethodHandle)lk.get();
    }
    /**
     * Matches bootstrap's parameters: Lookup, String name, MethodType and String info, returning
     * Object.
     */
    private static MethodType bootstrapSignature() {

        Class<?>[] p={MethodHandles.Lookup.class,String.class,MethodType.class,String.class};
        return MethodType.methodType(Object.class,p);}

    /**
     * Two Objects to boolean; used by every path test, method test and the refresh and owner
     * checks.
     */
    private static MethodType signature1() {

        Class<?>[] p={Object.class,Object.class};
        return MethodType.methodType(boolean.class,p);}

    /**
     * Cell 2, signature1; the first of the two alternative tests for the full list route.
     */
    private static boolean dispatch1(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(2);
        if(lk==null){try{lk=CallSiteLinkage.keep(2,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(2,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 3, signature1; the second test for the full list route.
     */
    private static boolean dispatch2(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(3);
        if(lk==null){try{lk=CallSiteLinkage.keep(3,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(3,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 4, signature1; selects the count route.
     */
    private static boolean dispatch3(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(4);
        if(lk==null){try{lk=CallSiteLinkage.keep(4,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(4,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 5, int to String by signature2; takes the repository count.
     */
    private static String dispatch4(int a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(5);
        if(lk==null){try{lk=CallSiteLinkage.keep(5,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature2(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(5,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * int to String; shared by dispatch4 and dispatch25.
     */
    private static MethodType signature2() {

        Class<?>[] p={int.class};
        return MethodType.methodType(String.class,p);}

    /**
     * Cell 6, Object to void by signature3; gets the response on the count route.
     */
    private static void dispatch5(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(6);
        if(lk==null){try{lk=CallSiteLinkage.keep(6,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(6,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * One Object in, no result; used for the calls on the response and on the writer.
     */
    private static MethodType signature3() {

        Class<?>[] p={Object.class};
        return MethodType.methodType(void.class,p);}

    /**
     * Cell 7, two Objects to void by signature4; gets the writer and the wrapped count.
     */
    private static void dispatch6(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(7);
        if(lk==null){try{lk=CallSiteLinkage.keep(7,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(7,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Two Objects, no result; same parameters as signature1 but a different return type, so cells
     * cannot swap them.
     */
    private static MethodType signature4() {

        Class<?>[] p={Object.class,Object.class};
        return MethodType.methodType(void.class,p);}

    /**
     * Cell 8, signature3; the writer call that ends the count route.
     */
    private static void dispatch7(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(8);
        if(lk==null){try{lk=CallSiteLinkage.keep(8,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(8,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 9, signature1; selects the list route with the fixed title.
     */
    private static boolean dispatch8(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(9);
        if(lk==null){try{lk=CallSiteLinkage.keep(9,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(9,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 10, signature1; selects the list-by-id route.
     */
    private static boolean dispatch9(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(10);
        if(lk==null){try{lk=CallSiteLinkage.keep(10,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(10,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 11, signature1; selects the single document by id route.
     */
    private static boolean dispatch10(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(11);
        if(lk==null){try{lk=CallSiteLinkage.keep(11,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(11,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 12, long to Long by signature5; takes the parsed id.
     */
    private static Long dispatch11(long a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(12);
        if(lk==null){try{lk=CallSiteLinkage.keep(12,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature5(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(12,null,err);}}
        try{return(Long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * long to Long; used by dispatch11 and dispatch16.
     */
    private static MethodType signature5() {

        Class<?>[] p={long.class};
        return MethodType.methodType(Long.class,p);}

    /**
     * Cell 13, Object to long by signature6; takes the id text.
     */
    private static long dispatch12(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(13);
        if(lk==null){try{lk=CallSiteLinkage.keep(13,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature6(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(13,null,err);}}
        try{return(long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Object to long; shared by dispatch12, dispatch13, dispatch17 and dispatch18.
     */
    private static MethodType signature6() {

        Class<?>[] p={Object.class};
        return MethodType.methodType(long.class,p);}

    /**
     * Cell 14, signature6; takes the Long id and yields the long for findDocument.
     */
    private static long dispatch13(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(14);
        if(lk==null){try{lk=CallSiteLinkage.keep(14,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature6(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(14,null,err);}}
        try{return(long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 15, signature1; selects the title-only document route.
     */
    private static boolean dispatch14(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(15);
        if(lk==null){try{lk=CallSiteLinkage.keep(15,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(15,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 16, signature1; selects the title and id route with the owner check.
     */
    private static boolean dispatch15(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(16);
        if(lk==null){try{lk=CallSiteLinkage.keep(16,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(16,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 17, signature5; yields the Long id on the owner-checked route.
     */
    private static Long dispatch16(long a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(17);
        if(lk==null){try{lk=CallSiteLinkage.keep(17,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature5(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(17,null,err);}}
        try{return(Long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 18, signature6; takes the id text on the owner-checked route.
     */
    private static long dispatch17(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(18);
        if(lk==null){try{lk=CallSiteLinkage.keep(18,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature6(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(18,null,err);}}
        try{return(long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 19, signature6; yields the long for findDocument on that route.
     */
    private static long dispatch18(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(19);
        if(lk==null){try{lk=CallSiteLinkage.keep(19,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature6(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(19,null,err);}}
        try{return(long)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 20, signature1; gets the path title and the document's user name, and a false result
     * drops the document.
     */
    private static boolean dispatch19(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(20);
        if(lk==null){try{lk=CallSiteLinkage.keep(20,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(20,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 21, signature1; selects the route that looks up by id and title key.
     */
    private static boolean dispatch20(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(21);
        if(lk==null){try{lk=CallSiteLinkage.keep(21,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(21,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 22, Object to String by signature7; takes the warning builder.
     */
    private static String dispatch21(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(22);
        if(lk==null){try{lk=CallSiteLinkage.keep(22,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature7(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(22,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Object to String; used by dispatch21 and dispatch26.
     */
    private static MethodType signature7() {

        Class<?>[] p={Object.class};
        return MethodType.methodType(String.class,p);}

    /**
     * Cell 23, two Objects to StringBuilder by signature8; gets the warning builder and the path.
     */
    private static StringBuilder dispatch22(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(23);
        if(lk==null){try{lk=CallSiteLinkage.keep(23,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature8(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(23,null,err);}}
        try{return(StringBuilder)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Two Objects to StringBuilder; returning the builder is what lets the calls nest.
     */
    private static MethodType signature8() {

        Class<?>[] p={Object.class,Object.class};
        return MethodType.methodType(StringBuilder.class,p);}

    /**
     * Cell 24, signature4; gets the item list and the first comparator.
     */
    private static void dispatch23(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(24);
        if(lk==null){try{lk=CallSiteLinkage.keep(24,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(24,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 25, signature4; gets the item list and the second comparator.
     */
    private static void dispatch24(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(25);
        if(lk==null){try{lk=CallSiteLinkage.keep(25,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(25,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 26, signature2; takes the server port.
     */
    private static String dispatch25(int a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(26);
        if(lk==null){try{lk=CallSiteLinkage.keep(26,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature2(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(26,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 27, signature7; takes the finished reference path builder.
     */
    private static String dispatch26(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(27);
        if(lk==null){try{lk=CallSiteLinkage.keep(27,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature7(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(27,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 28, Object and long to StringBuilder by signature9; gets the builder and the timestamp.
     */
    private static StringBuilder dispatch27(Object a0, long a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(28);
        if(lk==null){try{lk=CallSiteLinkage.keep(28,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature9(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(28,null,err);}}
        try{return(StringBuilder)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * The long parameter keeps the timestamp primitive, which invokeExact requires because
     * dispatch27 declares it long.
     */
    private static MethodType signature9() {

        Class<?>[] p={Object.class,long.class};
        return MethodType.methodType(StringBuilder.class,p);}

    /**
     * Cell 29, signature8; gets the builder and the middle piece of the reference path.
     */
    private static StringBuilder dispatch28(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(29);
        if(lk==null){try{lk=CallSiteLinkage.keep(29,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature8(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(29,null,err);}}
        try{return(StringBuilder)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 30, signature8; gets the new builder and the title.
     */
    private static StringBuilder dispatch29(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(30);
        if(lk==null){try{lk=CallSiteLinkage.keep(30,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature8(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(30,null,err);}}
        try{return(StringBuilder)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 31, Object and Object[] to String by signature10; gets the reference pattern with host,
     * port and path.
     */
    private static String dispatch30(Object a0, Object[] a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(31);
        if(lk==null){try{lk=CallSiteLinkage.keep(31,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature10(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(31,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * A pattern plus an argument array to String; shared by dispatch30 and dispatch43.
     */
    private static MethodType signature10() {

        Class<?>[] p={Object.class,Object[].class};
        return MethodType.methodType(String.class,p);}

    /**
     * Cell 32, signature3; gets the response before the XML writer is taken.
     */
    private static void dispatch31(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(32);
        if(lk==null){try{lk=CallSiteLinkage.keep(32,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(32,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 33, signature4; gets the writer and the XML text.
     */
    private static void dispatch32(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(33);
        if(lk==null){try{lk=CallSiteLinkage.keep(33,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(33,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 34, signature3; the writer call after the XML.
     */
    private static void dispatch33(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(34);
        if(lk==null){try{lk=CallSiteLinkage.keep(34,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(34,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 35, signature4; gets the writer and the error message after a 500.
     */
    private static void dispatch34(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(35);
        if(lk==null){try{lk=CallSiteLinkage.keep(35,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(35,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 36, signature3; gets the response before the document header.
     */
    private static void dispatch35(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(36);
        if(lk==null){try{lk=CallSiteLinkage.keep(36,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(36,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 37, signature1; first method test for writing content.
     */
    private static boolean dispatch36(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(37);
        if(lk==null){try{lk=CallSiteLinkage.keep(37,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(37,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 38, signature1; second method test for writing content.
     */
    private static boolean dispatch37(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(38);
        if(lk==null){try{lk=CallSiteLinkage.keep(38,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(38,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 39, signature4; gets the writer and the document content.
     */
    private static void dispatch38(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(39);
        if(lk==null){try{lk=CallSiteLinkage.keep(39,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature4(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(39,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 40, signature3; the writer call after the content.
     */
    private static void dispatch39(Object a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(40);
        if(lk==null){try{lk=CallSiteLinkage.keep(40,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature3(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(40,null,err);}}
        try{((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 41, int to Integer by signature11; takes the status for the log argument array.
     */
    private static Integer dispatch40(int a0) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(41);
        if(lk==null){try{lk=CallSiteLinkage.keep(41,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature11(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(41,null,err);}}
        try{return(Integer)((CallSite)lk.get()).getTarget().invokeExact(a0);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * int to Integer; used only by dispatch40.
     */
    private static MethodType signature11() {

        Class<?>[] p={int.class};
        return MethodType.methodType(Integer.class,p);}

    /**
     * Cell 42, two Objects to String by signature12; gets the per-request formatter and the
     * current Date.
     */
    private static String dispatch41(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(42);
        if(lk==null){try{lk=CallSiteLinkage.keep(42,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature12(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(42,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Two Objects to String; used only by dispatch41.
     */
    private static MethodType signature12() {

        Class<?>[] p={Object.class,Object.class};
        return MethodType.methodType(String.class,p);}

    /**
     * Cell 43, two Objects to byte[] by signature13; gets the archive text and the UTF-8 charset.
     */
    private static byte[] dispatch42(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(43);
        if(lk==null){try{lk=CallSiteLinkage.keep(43,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature13(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(43,null,err);}}
        try{return(byte[])((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Two Objects to a byte array; used only by dispatch42.
     */
    private static MethodType signature13() {

        Class<?>[] p={Object.class,Object.class};
        return MethodType.methodType(byte[].class,p);}

    /**
     * Cell 44, signature10; gets the archive text pattern with title and date.
     */
    private static String dispatch43(Object a0, Object[] a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(44);
        if(lk==null){try{lk=CallSiteLinkage.keep(44,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature10(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(44,null,err);}}
        try{return(String)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 45, signature1; first method test for the delivery mark.
     */
    private static boolean dispatch44(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(45);
        if(lk==null){try{lk=CallSiteLinkage.keep(45,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(45,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Cell 46, signature1; second method test for the delivery mark, and the last cell in the
     * array.
     */
    private static boolean dispatch45(Object a0, Object a1) {

        CallSiteLinkage lk=CallSiteLinkage.cells.get(46);
        if(lk==null){try{lk=CallSiteLinkage.keep(46,
        CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",signature1(),""),null);}catch(LinkageError err){lk=CallSiteLinkage.keep(46,null,err);}}
        try{return(boolean)((CallSite)lk.get()).getTarget().invokeExact(a0,a1);}catch(Throwable x0){throw CallSiteLinkage.pass(x0);}}

    /**
     * Links one call site: builds a key from the first eight characters of name, XORs the info
     * characters with a keystream derived from that key, reads owner class, member name and
     * descriptor from the result and looks the member up through caller. charAt reads positions 0
     * to 7, so name needs at least eight characters.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {

        // a failed attempt is not repeated: the first exception ends in a BootstrapMethodError
        for (boolean initialized = false; !initialized; ) {
            try {
                initialized = true;
                final char[] chars = new char[8];
                {
                    int keyIndex0 = 0;
                    chars[keyIndex0++] = name.charAt(0);
                    chars[keyIndex0++] = name.charAt(1);
                    chars[keyIndex0++] = name.charAt(2);
                    chars[keyIndex0++] = name.charAt(3);
                    chars[keyIndex0++] = name.charAt(4);
                    chars[keyIndex0++] = name.charAt(5);
                    chars[keyIndex0++] = name.charAt(6);
                    chars[keyIndex0++] = name.charAt(7);
                }
                // Each int packs two characters, the odd-positioned one in the high 16 bits: for
                // characters 0x61 and 0x62 at positions 0 and 1 the first int is (0x62 << 16) |
                // 0x61 = 0x00620061.
                final int[] key = new int[] {
                    (chars[1] << 16) | chars[0],
                    (chars[3] << 16) | chars[2],
                    (chars[5] << 16) | chars[4],
                    (chars[7] << 16) | chars[6],
                };
                // Four running state words, starting at zero, so the keystream depends only on the
                // key.
                int a0 = 0, a1 = 0, a2 = 0, a3 = 0;
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                final char[] data = info.toCharArray();
                for (int index = 0, length = data.length; index < length; ++index) {
                    // The state is advanced once per block of eight characters, before the first
                    // character of that block is changed.
                    if (index % 8 == 0) {
                        // 48 rounds per block, mixing key[i % 4] plus the round number into each
                        // state word in turn; i from 0 to 47 uses each key word 12 times.
                        for (int i = 0; i <= 47; ++i) {
                            a3 += a2 + (a2 << 6 ^ a2 >> 8) + (key[i % 4] + i);
                            a2 += a3 + (a3 << 6 ^ a3 >> 8) + (key[i % 4] + i);
                            a1 += a0 + (a0 << 6 ^ a0 >> 8) + (key[i % 4] + i);
                            a0 += a1 + (a1 << 6 ^ a1 >> 8) + (key[i % 4] + i);
                        }
                    }
                    // Each position in a block takes a fixed state word: positions 0 and 4 use a2
                    // shifted right 16, 1 and 5 use a3, 2 and 6 use a0 shifted right 16, 3 and 7
                    // use a1; the compound ^= on a char keeps only the low 16 bits.
                    switch (index % 8) {
                        case 0: data[index] ^= a2 >> 16; break;
                        case 1: data[index] ^= a3; break;
                        case 2: data[index] ^= a0 >> 16; break;
                        case 3: data[index] ^= a1; break;
                        case 4: data[index] ^= a2 >> 16; break;
                        case 5: data[index] ^= a3; break;
                        case 6: data[index] ^= a0 >> 16; break;
                        case 7: data[index] ^= a1; break;
                    }
                }
                // data[1] is the owner name length and the owner starts at index 2; Class.forName
                // resolves it with the loader of this class.
                final Class<?> type_ = Class.forName(new String(data, 0x02, data[0x01]));
                MethodHandle method_ = null;
                // 0xB8 selects a static lookup; any other kind value selects a virtual lookup,
                // whose handle takes the receiver as its first argument.
                switch (data[0x00]) {
                    case 0xB8:
                        // With owner length L, the name length sits at index L + 2 and the name
                        // starts at L + 3; the descriptor is the rest. For L = 5 and a name length
                        // of 4, the name fills indexes 8 to 11 and the descriptor starts at 12.
                        method_ = caller.findStatic(type_, new String(data, data[0x01] + 0x03, data[data[0x01] + 0x02]),
                                                   MethodType.fromMethodDescriptorString(new String(data, data[0x01] + data[data[0x01] + 0x02] + 0x03, data.length - (data[0x01] + data[data[0x01] + 0x02] + 0x03)), ServerDocumentServlet.class.getClassLoader()));
                        break;
                    default:
                        // Same offsets as the static case; the member must be accessible to
                        // caller, which is this class's own lookup.
                        method_ = caller.findVirtual(type_, new String(data, data[0x01] + 0x03, data[data[0x01] + 0x02]),
                                                   MethodType.fromMethodDescriptorString(new String(data, data[0x01] + data[data[0x01] + 0x02] + 0x03, data.length - (data[0x01] + data[data[0x01] + 0x02] + 0x03)), ServerDocumentServlet.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site's type, for example casting Object
                // arguments to the real parameter types, and a ConstantCallSite keeps that target
                // for good.
                return (new ConstantCallSite(method_.asType(type)));
            } catch (Exception lastException) {}
        }
        // The caught exception is dropped, so this error carries no cause; site rethrows it
        // unchanged as an Error and the helper caches it.
        throw new BootstrapMethodError();
    }

}
