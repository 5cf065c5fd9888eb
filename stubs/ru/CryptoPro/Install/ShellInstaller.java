/*
 * Stand-in for the crypto provider host (not its code): runs "-install" or "-uninstall" on each
 * package class of the map, with the code location as the general settings.
 */
package ru.CryptoPro.Install;

import java.net.URL;
import java.util.BitSet;
import java.util.Map;

public final class ShellInstaller {

    private ShellInstaller() {
    }

    public static void makeAction(URL codeLocation, Map packages, String[] jars, String[] args) {
        String action = args.length == 1 ? args[0] : "";
        if (!action.equals("-install") && !action.equals("-uninstall")) {
            throw new IllegalArgumentException("Usage: -install | -uninstall");
        }
        for (Object name : packages.keySet()) {
            PackageInterface pkg;
            try {
                pkg = (PackageInterface) Class.forName((String) name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            pkg.parseArgs(args, pkg.options(), new BitSet(), () -> codeLocation);
            if (action.equals("-install")) {
                pkg.install();
            } else {
                pkg.uninstall();
            }
        }
    }

    /**
     * As makeAction, but reports a failure on standard error and answers false.
     */
    public static boolean makeActionNoEx(URL codeLocation, Map packages, String[] jars, String[] args) {
        try {
            makeAction(codeLocation, packages, jars, args);
            return true;
        } catch (RuntimeException e) {
            System.err.println(e);
            return false;
        }
    }
}
