package es.zensavia.transport;

import es.zensavia.transport.config.Config;

public final class ServiceLocator {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final ArchiveStore archiveStore = new ArchiveStore();

    private final DocumentRepository documentRepository = new DocumentRepository();

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public ArchiveStore getArchiveStore() {
        return archiveStore;
    }

    public DocumentRepository getDocumentRepository() {
        return documentRepository;
    }

    public Config getConfig() {
        return Config.getInstance();
    }
}
