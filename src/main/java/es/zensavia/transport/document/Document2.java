package es.zensavia.transport.document;

import java.nio.charset.StandardCharsets;

public class Document2 {

    private final long id;

    private final String userName;

    private final String title;

    private final String header;

    private final byte[] body;

    private final long timestamp;

    private volatile int status;

    public Document2(final long id, final String userName, final String title, final String header,
            final byte[] body, final long timestamp) {
        this.id = id;
        this.userName = userName;
        this.title = title;
        this.header = header;
        this.body = body;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getTitle() {
        return title;
    }

    public String getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContent() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }
}
