package es.zensavia.transport.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {

    private static final Logger log = LoggerFactory.getLogger(Config.class);

    private static final String SETTINGS_FILE = "transport.properties";

    private static final Config INSTANCE = new Config();

    private volatile Properties settings = new Properties();

    private Config() {
        refresh(SETTINGS_FILE);
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        final String value = settings.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public void refresh(final String name) {
        final URL url = Config.class.getClassLoader().getResource(name);
        if (url == null || url.getPath().endsWith("/")) {
            log.warn("No settings file '{}' on the class path, the current settings stay", name);
            return;
        }
        final Properties loaded = new Properties();
        try (InputStream in = url.openStream()) {
            loaded.load(in);
        } catch (final IOException ex) {
            log.error("Settings file '{}' could not be read, the current settings stay", name, ex);
            return;
        }
        settings = loaded;
    }
}
