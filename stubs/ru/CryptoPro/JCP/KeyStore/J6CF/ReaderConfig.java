/*
 * Stand-in for the crypto provider host (not its code): the registry of reader classes, one
 * class name a line in readers.list of the host's folder.
 */
package ru.CryptoPro.JCP.KeyStore.J6CF;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.CryptoPro.Install.FileTools;

public final class ReaderConfig {

    private ReaderConfig() {
    }

    public static List<String> services() {
        File list = new File(FileTools.hostFolder(), "readers.list");
        try {
            return list.exists() ? new ArrayList<>(Files.readAllLines(list.toPath())) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void addService(String className) {
        List<String> services = services();
        if (!services.contains(className)) {
            services.add(className);
        }
        write(services);
    }

    public static void removeService(String className) {
        List<String> services = services();
        services.remove(className);
        write(services);
    }

    private static void write(List<String> services) {
        try {
            Files.write(new File(FileTools.hostFolder(), "readers.list").toPath(), services);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
