package es.zensavia.transport.document;

public class DocumentItem {

    private final String documentId;

    private final String title;

    private final long timestamp;

    public DocumentItem(final String documentId, final String title, final long timestamp) {
        this.documentId = documentId;
        this.title = title;
        this.timestamp = timestamp;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
