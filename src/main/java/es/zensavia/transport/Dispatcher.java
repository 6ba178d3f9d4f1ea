package es.zensavia.transport;

import es.zensavia.transport.document.Document2;
import es.zensavia.transport.model.DocumentEntry;
import es.zensavia.transport.model.DocumentRecord;
import es.zensavia.transport.util.CodecUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands the archive records that wait to the DocumentRepository. */
public final class Dispatcher {

    private static final Logger log = LoggerFactory.getLogger(Dispatcher.class);

    private Dispatcher() {
    }

    public static void dispatch() {
        dispatch(null);
    }

    /** A null guid takes the records of every source type. */
    public static synchronized void dispatch(final String guid) {
        final ServiceLocator locator = ServiceLocator.getInstance();
        for (final DocumentEntry entry : locator.getArchiveStore().findAll(DocumentRecord.STATUS_WAITING)) {
            if (guid == null || guid.equals(entry.getSourceType())) {
                final Document2 document = locator.getDocumentRepository().add(entry.getSourceType(),
                        entry.getName(), CodecUtil.encodeBase64(entry.getExtra()), entry.getContent());
                entry.setStatus(DocumentRecord.STATUS_DISPATCHED);
                log.debug("Archive record {} handed over as document {}", entry.getId(), document.getId());
            }
        }
    }
}
