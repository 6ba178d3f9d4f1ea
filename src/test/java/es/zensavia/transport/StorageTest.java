package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.document.Document2;
import es.zensavia.transport.document.DocumentItem;
import es.zensavia.transport.model.DocumentRecord;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The archive, the hand-over and the document repository. */
class StorageTest {

    @Test
    void archiveFindersFilterByStatus() {
        final ArchiveStore store = new ArchiveStore();
        store.save(bytes("a"), "first", "type", bytes("iv"));
        store.save(bytes("b"), "second", "type", bytes("iv"));
        final DocumentRecord first = store.findByBarcode("first");
        first.setStatus(8);

        assertEquals(2, store.findAll().size(), "an empty filter takes any status");
        assertEquals("second", store.findAll(DocumentRecord.STATUS_WAITING).get(0).getName());
        assertEquals(1, store.findAll(DocumentRecord.STATUS_WAITING).size());
        assertNull(store.findByBarcode("first", DocumentRecord.STATUS_WAITING));
        assertSame(first, store.findByBarcode("first", 1, 8));
        assertSame(first, store.findById(first.getId()));
        assertNull(store.findById(-1L));

        store.delete(first);
        assertNull(store.findById(first.getId()));
        assertEquals(1, store.findAll().size());
    }

    @Test
    void dispatcherHandsOverWaitingRecordsOnce() {
        final ArchiveStore archive = ServiceLocator.getInstance().getArchiveStore();
        final DocumentRepository repository = ServiceLocator.getInstance().getDocumentRepository();
        final String mine = UUID.randomUUID().toString();
        final String other = UUID.randomUUID().toString();
        archive.save(bytes("<mine/>"), "barcode-" + mine, mine, new byte[] {1, 2});
        archive.save(bytes("<other/>"), "barcode-" + other, other, new byte[] {3});

        Dispatcher.dispatch(mine);

        final Document2 handed = repository.findDocumentByKey("barcode-" + mine, mine);
        assertArrayEquals(bytes("<mine/>"), handed.getBody());
        assertEquals("AQI=", handed.getHeader(), "the extra bytes travel Base64 in the header");
        assertEquals(DocumentRecord.STATUS_DISPATCHED, archive.findByBarcode("barcode-" + mine).getStatus());
        assertNull(repository.findDocumentByKey("barcode-" + other, other), "another source type waits");
        assertEquals(DocumentRecord.STATUS_WAITING, archive.findByBarcode("barcode-" + other).getStatus());

        Dispatcher.dispatch();
        assertEquals(DocumentRecord.STATUS_DISPATCHED, archive.findByBarcode("barcode-" + other).getStatus());
        assertArrayEquals(bytes("<other/>"), repository.findDocumentByKey("barcode-" + other, other).getBody());
        assertEquals(1, repository.findItems("barcode-" + mine).size(), "a handed record is not handed again");
    }

    @Test
    void repositoryQueriesLeaveDeliveredDocumentsOut() {
        final DocumentRepository repository = new DocumentRepository();
        final Document2 first = repository.add("user", "title", null, bytes("1"));
        final Document2 second = repository.add("user", "other", null, bytes("2"));
        repository.updateStatus(second, 2);
        final LocalDate today = LocalDate.now();

        assertEquals(2, repository.findItems(null).size());
        assertEquals("title", repository.findItems("title").get(0).getTitle());
        assertEquals(1, repository.findItems(null, 2).size());
        assertEquals(String.valueOf(second.getId()), repository.findItems(null, 2).get(0).getDocumentId());
        assertEquals(1, repository.findItemsById(String.valueOf(first.getId())).size());
        assertTrue(repository.findItemsById("x").isEmpty());
        assertEquals(2, repository.findItemsByPeriod(today.toString(), today.toString()).size(),
                "both ends are included");
        assertTrue(repository.findItemsByPeriod(today.plusDays(1).toString(), today.plusDays(2).toString()).isEmpty());
        assertTrue(repository.findItemsByPeriod(today.minusDays(2).toString(), today.minusDays(1).toString()).isEmpty());
        assertSame(second, repository.findDocumentByKey("other", "user"));
        assertNull(repository.findDocumentByKey("other", "someone else"));

        repository.markDelivered(first.getId());
        repository.markDelivered(-1L);
        assertEquals(1, repository.count());
        final List<DocumentItem> left = repository.findItems(null);
        assertEquals(1, left.size());
        assertEquals("other", left.get(0).getTitle());
        assertTrue(repository.findItemsById(String.valueOf(first.getId())).isEmpty());
        assertEquals(1, repository.findItemsByPeriod(today.toString(), today.toString()).size());
        assertSame(first, repository.findDocument(first.getId()), "a delivered document can still be fetched");
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
