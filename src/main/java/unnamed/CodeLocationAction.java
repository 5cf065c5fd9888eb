package unnamed;

import java.net.URL;
import java.security.PrivilegedAction;

/**
 * The code location of the package jar, the jar that holds this class.
 */
public final class CodeLocationAction implements PrivilegedAction<URL> {

    public URL run() {
        return CodeLocationAction.class.getProtectionDomain().getCodeSource().getLocation();
    }
}
