package es.zensavia.transport;

import es.zensavia.transport.document.Document2;
import es.zensavia.transport.document.DocumentItem;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** The documents handed over by the Dispatcher, kept in memory for the life of the application. */
public class DocumentRepository {

    private final Map<Long, Document2> documents = new LinkedHashMap<>();

    private final Set<Long> delivered = new HashSet<>();

    private long lastId;

    synchronized Document2 add(final String userName, final String title, final String header, final byte[] body) {
        lastId++;
        final Document2 document = new Document2(lastId, userName, title, header, body, System.currentTimeMillis());
        documents.put(lastId, document);
        return document;
    }

    public synchronized int count() {
        return documents.size() - delivered.size();
    }

    public synchronized Document2 findDocument(final long id) {
        return documents.get(id);
    }

    public synchronized Document2 findDocumentByKey(final String title, final String userName) {
        for (final Document2 document : documents.values()) {
            if (Objects.equals(title, document.getTitle()) && Objects.equals(userName, document.getUserName())) {
                return document;
            }
        }
        return null;
    }

    /** Both dates are yyyy-MM-dd and both days are included. */
    public synchronized List<DocumentItem> findItemsByPeriod(final String dateFrom, final String dateTill) {
        final LocalDate from = LocalDate.parse(dateFrom);
        final LocalDate till = LocalDate.parse(dateTill);
        return items(document -> {
            final LocalDate day = Instant.ofEpochMilli(document.getTimestamp()).atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return !day.isBefore(from) && !day.isAfter(till);
        });
    }

    public synchronized List<DocumentItem> findItemsById(final String id) {
        return items(document -> String.valueOf(document.getId()).equals(id));
    }

    /** A null title takes any title. */
    public synchronized List<DocumentItem> findItems(final String title, final Integer... statuses) {
        return items(document -> (title == null || title.equals(document.getTitle()))
                && ArchiveStore.hasStatus(document.getStatus(), statuses));
    }

    public synchronized void updateStatus(final Document2 document, final int status) {
        document.setStatus(status);
    }

    public synchronized void markDelivered(final long id) {
        if (documents.containsKey(id)) {
            delivered.add(id);
        }
    }

    private List<DocumentItem> items(final Predicate<Document2> filter) {
        final List<DocumentItem> found = new ArrayList<>();
        for (final Document2 document : documents.values()) {
            if (!delivered.contains(document.getId()) && filter.test(document)) {
                found.add(new DocumentItem(String.valueOf(document.getId()), document.getTitle(),
                        document.getTimestamp()));
            }
        }
        return found;
    }
}
