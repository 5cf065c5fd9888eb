/*
 * Stand-in for the crypto provider host (not its code): a container whose PIN can be changed.
 */
package ru.CryptoPro.JCP.KeyStore;

public interface ContainerChangePassword {

    void changePassword(char[] curPin, char[] newPin);
}
