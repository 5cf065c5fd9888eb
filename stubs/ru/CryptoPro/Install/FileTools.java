/*
 * Stand-in for the crypto provider host (not its code): the host's folder, where package jars
 * and the reader list live, is the folder that the system property host.dir names.
 */
package ru.CryptoPro.Install;

import java.io.File;

public final class FileTools {

    private FileTools() {
    }

    public static File hostFolder() {
        String dir = System.getProperty("host.dir");
        if (dir == null) {
            throw new IllegalStateException("The system property host.dir must name the host's folder");
        }
        return new File(dir);
    }

    /**
     * Deletes a file of the host's folder; a missing file is no error.
     */
    public static void removeFile(String name, GeneralSettingsInterface general) {
        File file = new File(hostFolder(), name);
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Cannot remove " + file);
        }
    }
}
