package es.zensavia.transport;

import es.zensavia.transport.model.DocumentEntry;
import es.zensavia.transport.model.DocumentRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The records that the module sends out, kept in memory for the life of the application. */
public class ArchiveStore {

    private final Map<Long, DocumentEntry> records = new LinkedHashMap<>();

    private long lastId;

    public synchronized void save(final byte[] content, final String name, final String sourceType, final byte[] extra) {
        lastId++;
        records.put(lastId, new DocumentEntry(lastId, name, sourceType, content, extra));
    }

    public synchronized DocumentRecord findByBarcode(final String barcode, final Integer... statuses) {
        for (final DocumentEntry entry : records.values()) {
            if (Objects.equals(barcode, entry.getName()) && hasStatus(entry.getStatus(), statuses)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized DocumentRecord findById(final Long id) {
        return records.get(id);
    }

    public synchronized List<DocumentEntry> findAll(final Integer... statuses) {
        final List<DocumentEntry> found = new ArrayList<>();
        for (final DocumentEntry entry : records.values()) {
            if (hasStatus(entry.getStatus(), statuses)) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized void delete(final DocumentRecord record) {
        records.remove(record.getId());
    }

    /** An empty filter takes any status. */
    static boolean hasStatus(final int status, final Integer... statuses) {
        return statuses.length == 0 || Arrays.asList(statuses).contains(status);
    }
}
