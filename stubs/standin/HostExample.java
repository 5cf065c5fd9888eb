/*
 * Stand-in for the host's part, not the host: loads the reader class that ReaderConfig holds (or
 * the one named as the argument) from the jars of the host's folder, hands it the stand-in token
 * through init, then makes one media or container call for each line it reads, e.g.
 * "open 1200", "login 1234", "storeFile 0 0a0b0c", "readFile 0 0 -1", and prints each result or
 * the exception. Settings: token.pin, token.profile and token.files, as TokenTerminal takes them.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import ru.CryptoPro.Install.FileTools;
import ru.CryptoPro.JCP.KeyStore.ContainerChangePassword;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.J6CF.ReaderConfig;
import ru.CryptoPro.JCP.KeyStore.J6CF.ReaderMedia;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        String className = args.length > 0 ? args[0] : ReaderConfig.services().get(0);
        List<URL> jars = new ArrayList<>();
        File[] hostFiles = FileTools.hostFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : hostFiles == null ? new File[0] : hostFiles) {
            jars.add(jar.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), HostExample.class.getClassLoader());
        ReaderMedia reader = (ReaderMedia) loader.loadClass(className).getDeclaredConstructor().newInstance();
        reader.init(new TokenTerminal(System.getProperty("token.pin", "1234"),
                System.getProperty("token.profile", "00:01"), System.getProperty("token.files", "00:01")));
        MediaInterface media = (MediaInterface) reader;
        ContainerReaderInterface container = (ContainerReaderInterface) reader;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] word = line.trim().split("\\s+");
            try {
                System.out.println(call(reader, media, container, word));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static Object call(ReaderMedia reader, MediaInterface media, ContainerReaderInterface container,
                               String[] word) {
        HexFormat hex = HexFormat.of();
        switch (word[0]) {
            case "enumExisting":
                return Collections.list(media.enumExisting(null));
            case "enumNew":
                return Collections.list(media.enumNew(null));
            case "mediaUnique":
                return media.mediaUnique();
            case "toString":
                return reader.toString();
            case "open":
                return media.open(word[1], false) != null;
            case "folder":
                return container.folder();
            case "login":
                return container.login(word.length > 1 ? word[1].toCharArray() : null);
            case "storeFile":
                container.storeFile(Integer.parseInt(word[1]), hex.parseHex(word[2]), word.length > 3);
                return "ok";
            case "readFile":
                return hex.formatHex(container.readFile(Integer.parseInt(word[1]), Integer.parseInt(word[2]),
                        Integer.parseInt(word[3])));
            case "fileSize":
                return container.fileSize(Integer.parseInt(word[1]));
            case "removeFile":
                container.removeFile(Integer.parseInt(word[1]));
                return "ok";
            case "removeFolder":
                container.removeFolder();
                return "ok";
            case "changePassword":
                ((ContainerChangePassword) reader).changePassword(word[1].toCharArray(), word[2].toCharArray());
                return "ok";
            case "close":
                container.close();
                return "ok";
            default:
                return "commands: enumExisting enumNew mediaUnique toString open FOLDER folder login [PIN] "
                        + "storeFile N HEX [append] readFile N OFFSET SIZE fileSize N removeFile N removeFolder "
                        + "changePassword OLD NEW close";
        }
    }
}
