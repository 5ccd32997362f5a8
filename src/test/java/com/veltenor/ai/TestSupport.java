package com.veltenor.ai;

import jakarta.persistence.EntityManagerFactory;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import stubs.ModelStandIn;
import stubs.PeStandIn;

/**
 * The settings of stubs/settings.properties with both stand-ins started once per JVM on free
 * ports, the web server on a free port, and one EntityManagerFactory on the test database.
 */
public final class TestSupport {
    /**
     * Null until the first successful `settings()` call. If loading throws, it stays null and the
     * next call tries again.
     */
    private static Properties settings;
    private static EntityManagerFactory emf;
    private static int modelPort;
    private static int pePort;

    private TestSupport() {
    }

    public static synchronized Properties settings() {
        if (settings == null) {
            try (Reader reader = Files.newBufferedReader(Path.of("stubs/settings.properties"))) {
                modelPort = ModelStandIn.start(0).getAddress().getPort();
                pePort = PeStandIn.start(0, Path.of("stubs/pe-data.json")).getAddress().getPort();
                Properties loaded = new Properties();
                loaded.load(reader);
                loaded.replaceAll((key, value) -> value.toString()
                        .replace("127.0.0.1:8091", "127.0.0.1:" + modelPort)
                        .replace("127.0.0.1:8092", "127.0.0.1:" + pePort));
                // Port 0 makes the web server started from these settings bind a free port.
                loaded.setProperty("port", "0");
                settings = loaded;
            } catch (Exception e) {
                throw new IllegalStateException("Test settings could not be prepared", e);
            }
        }
        // Callers get a fresh copy, so a test that edits its properties leaves the cached settings
        // unchanged.
        Properties copy = new Properties();
        copy.putAll(settings);
        return copy;
    }

    public static synchronized EntityManagerFactory emf() {
        if (emf == null) {
            try {
                emf = Main.entityManagerFactory(settings());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return emf;
    }

    public static int modelPort() {
        settings();
        return modelPort;
    }

    public static int pePort() {
        settings();
        return pePort;
    }
}
