/*
 * Stand-in for the crypto provider host (not its code): the settings that the installer hands to
 * each package; here only the code location that the package files are copied from.
 */
package ru.CryptoPro.Install;

import java.net.URL;

public interface GeneralSettingsInterface {

    URL codeLocation();
}
