/*
 * Hooks the token support into the CryptoPro installer framework. parseArgs stores the general
 * settings, install copies the package jar and registers EsmartToken as a reader service, and
 * uninstall removes both. install records each finished step in a flag, so cleanup, run from its
 * finally block, undoes only the steps done when a later one fails. main runs the shell installer
 * with the code location and the ALL_INSTALL map, which names this class as the package.
 */
package com.zenravel.smartcard.esmarttoken.jcp;

import java.security.AccessController;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import ru.CryptoPro.Install.FileTools;
import ru.CryptoPro.Install.GeneralSettingsInterface;
import ru.CryptoPro.Install.PackageInterface;
import ru.CryptoPro.Install.ShellInstaller;
import ru.CryptoPro.JCP.Install.JCPInstaller;
import ru.CryptoPro.JCP.KeyStore.J6CF.ReaderConfig;

import unnamed.CodeLocationAction;

public class Install
        implements PackageInterface {

    public static final String PACKAGE_NICKNAME = "EsmartToken";

    private static final String INSTALL_JAR = "EsmartTokenJCP-1.0.2.jar";

    public static final String[] ALL_JARS = {INSTALL_JAR};
    /**
     * Maps this package's class name to "true"; both installer entry points hand it to
     * ShellInstaller.
     */
    public static final Map ALL_INSTALL;
    /**
     * Must equal EsmartToken's fully qualified name: uninstall removes the service by this text
     * while install registers it by getName, so renaming the class without this string leaves the
     * service registered.
     */
    private static final String SERVICE_CLASS = "com.zenravel.smartcard.esmarttoken.jcp.EsmartToken";

    /**
     * Set by parseArgs; install and uninstall pass it on to the file tools, so parseArgs has to
     * run first.
     */
    private GeneralSettingsInterface general = null;

    /**
     * Rollback flags are never reset, so a second install on the same instance starts with the
     * earlier values.
     */
    private boolean fileCopied = false;
    private boolean serviceRegistered = false;
    private boolean installOk = false;

    static {
        ALL_INSTALL = new HashMap(1);
        ALL_INSTALL.put(Install.class.getName(),
                "true");
    }

    /**
     * Conditions for installation.
     */
    public String depends() {
        return "Installer,JCP,J6CF";
    }

    /**
     * Install file in the system.
     */
    public void install() {

        try {
            final String className = EsmartToken.class.getName();
            // Each flag is set only after its step returns, so a failure while copying leaves both
            // flags false and cleanup does nothing.
            JCPInstaller.copyFileWithCheck(INSTALL_JAR, general);
            fileCopied = true;
            ReaderConfig.addService(className);
            serviceRegistered = true;

            // Set last; while false, cleanup undoes the flagged steps, and the exception still
            // propagates after cleanup.
            installOk = true;
        } finally {
            cleanup();
        }
    }

    /**
     * The nickname of the package.
     */
    public String nickname() {
        return PACKAGE_NICKNAME;
    }

    /**
     * Array of options supported by the Installer.
     *
     * @return empty array
     */
    public String[] options() {
        return new String[]{};
    }

    /**
     * Annotations for the array of supported options.
     *
     * @return empty array
     */
    public String[] optionsAnnotation() {
        return new String[]{};
    }

    /**
     * Analyzing the arguments passed to the installer.
     */
    public void parseArgs(String[] args, String[] options, BitSet optset, GeneralSettingsInterface general) {
        this.general = general;
    }

    /**
     * Removal of previously installed components.
     */
    public void uninstall() {
        // Removes the service entry, then the jar, whatever install did.
        ReaderConfig.removeService(SERVICE_CLASS);
        FileTools.removeFile(INSTALL_JAR, general);
    }

    /**
     * Rolls back a partially completed installation.
     */
    private void cleanup() {

        // On a failed install the jar is removed before the service entry.
        if (!installOk) {
            if (fileCopied) {
                FileTools.removeFile(INSTALL_JAR, general);
            }

            if (serviceRegistered) {
                final String className = EsmartToken.class.getName();
                ReaderConfig.removeService(className);
            }
        }
    }

    /**
     * Install package.
     *
     * @param args installer parameters
     */
    public static void main(String[] args) {
        // Installation via standard shell.
        boolean ok = ShellInstaller.makeActionNoEx
                (AccessController.doPrivileged
                                (new CodeLocationAction()),
                        ALL_INSTALL,
                        ALL_JARS,
                        args);
        // The shell installer's boolean result alone decides the exit status; on success main
        // returns normally.
        if (!ok) {
            //If the installation was aborted due to an error, exit abnormally.
            System.exit(1);
        }
    }

}
