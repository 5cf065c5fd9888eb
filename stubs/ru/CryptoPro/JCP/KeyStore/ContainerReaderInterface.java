/*
 * Stand-in for the crypto provider host (not its code): the files of one opened key container.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.util.Date;

public interface ContainerReaderInterface {

    void close();

    int fileSize(int file);

    String folder();

    Date getCreationDate();

    MediaInterface getMedia();

    boolean login(char[] pin);

    byte[] readFile(int file, int offset, int size);

    void removeFile(int file);

    void removeFolder();

    void storeFile(int file, byte[] data, boolean append);
}
