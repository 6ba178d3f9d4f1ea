package es.zensavia.transport.model;

public class DocumentRecord {

    public static final int STATUS_WAITING = 0;

    public static final int STATUS_DISPATCHED = 1;

    private final long id;

    private final String name;

    private final String indexPrefix;

    private volatile int status = STATUS_WAITING;

    public DocumentRecord(final long id, final String name, final String indexPrefix) {
        this.id = id;
        this.name = name;
        this.indexPrefix = indexPrefix;
    }

    public long getId() {
        return id;
    }

    /** The record's barcode. */
    public String getName() {
        return name;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }
}
