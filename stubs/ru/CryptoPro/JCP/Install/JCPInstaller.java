/*
 * Stand-in for the crypto provider host (not its code): copies a package jar from the folder of
 * the code location into the host's folder.
 */
package ru.CryptoPro.JCP.Install;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.CryptoPro.Install.FileTools;
import ru.CryptoPro.Install.GeneralSettingsInterface;

public final class JCPInstaller {

    private JCPInstaller() {
    }

    /**
     * Copies the file, then checks that the copy has the source's size; a failed copy leaves no
     * file behind.
     */
    public static void copyFileWithCheck(String name, GeneralSettingsInterface general) {
        File target = new File(FileTools.hostFolder(), name);
        try {
            File source = new File(new File(general.codeLocation().toURI()).getParentFile(), name);
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (target.length() != source.length()) {
                throw new IOException("Copy of " + source + " is incomplete");
            }
        } catch (IOException | URISyntaxException e) {
            target.delete();
            throw new IllegalStateException("Cannot copy " + name + ": " + e, e);
        }
    }
}
