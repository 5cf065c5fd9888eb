/*
 * Stand-in for the crypto provider host (not its code): the package contract that the host's
 * installer drives. Only the members that the installer calls are here.
 */
package ru.CryptoPro.Install;

import java.util.BitSet;

public interface PackageInterface {

    String[] options();

    void parseArgs(String[] args, String[] options, BitSet optset, GeneralSettingsInterface general);

    void install();

    void uninstall();
}
