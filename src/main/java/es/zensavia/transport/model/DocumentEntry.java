package es.zensavia.transport.model;

public class DocumentEntry extends DocumentRecord {

    private final byte[] content;

    private final byte[] extra;

    public DocumentEntry(final long id, final String name, final String sourceType, final byte[] content,
            final byte[] extra) {
        super(id, name, sourceType);
        this.content = content;
        this.extra = extra;
    }

    public String getSourceType() {
        return getIndexPrefix();
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getExtra() {
        return extra;
    }
}
