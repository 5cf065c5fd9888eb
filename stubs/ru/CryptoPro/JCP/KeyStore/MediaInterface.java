/*
 * Stand-in for the crypto provider host (not its code): a media that holds key containers in
 * folders.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.util.Enumeration;

public interface MediaInterface {

    ContainerReaderInterface open(String folder, boolean useForce);

    Enumeration enumExisting(String prefix);

    Enumeration enumNew(String prefix);

    String mediaUnique();
}
