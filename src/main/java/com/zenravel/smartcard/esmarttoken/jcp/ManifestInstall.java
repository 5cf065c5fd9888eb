/*
 * Runs the same package installation as Install.main, but finds the code location through
 * ManifestLocationAction and always requests the install action, ignoring the command-line
 * arguments.
 */
package com.zenravel.smartcard.esmarttoken.jcp;

import java.security.AccessController;

import ru.CryptoPro.Install.ShellInstaller;

import unnamed.ManifestLocationAction;

/**
 * Installation program that always runs the install action.
 */
public class ManifestInstall {

    private ManifestInstall() {
    }
    
    /**
     * Install package.
     *
     * @param args ignored
     */
    public static void main(String[] args) {
        // Installation via standard shell
        ShellInstaller.makeAction(
                AccessController.doPrivileged(new ManifestLocationAction()), Install.ALL_INSTALL,
                Install.ALL_JARS, new String[]{"-install"});
    }
}
