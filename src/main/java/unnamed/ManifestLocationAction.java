/*
 * Finds the jar that holds the installer by reading every manifest the class loader can see. It
 * returns, as a privileged action, the jar file URL of the first manifest whose Main-Class is
 * ManifestInstall. An I/O failure is rethrown unchecked, and a search that ends with no match
 * throws IllegalStateException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.zenravel.smartcard.esmarttoken.jcp.ManifestInstall;

/**
 * The code location of the package jar, found as the jar whose manifest names ManifestInstall as
 * its Main-Class.
 */
public final class ManifestLocationAction implements PrivilegedAction<URL> {

    public URL run() {
        try {
            Enumeration<URL> manifests = ManifestLocationAction.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
            while (manifests.hasMoreElements()) {
                URL manifest = manifests.nextElement();
                try (InputStream in = manifest.openStream()) {
                    String mainClass = new Manifest(in).getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
                    if (ManifestInstall.class.getName().equals(mainClass)) {
                        // The cast holds only for a manifest read from inside a jar; getJarFileURL
                        // drops the entry path and leaves the URL of the jar itself.
                        return ((JarURLConnection) manifest.openConnection()).getJarFileURL();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("No jar names " + ManifestInstall.class.getName() + " in its manifest");
    }
}
