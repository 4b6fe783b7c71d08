package oracle.apexlang.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

/**
 * Loads resources relative to a concrete APEXLang class without using the thread context
 * classloader.
 */
public final class AnchoredResourceLoader {

    private AnchoredResourceLoader() {
        // No instantiation.
    }

    /**
     * Opens a resource included in the same code source as {@code anchor}.
     *
     * <p>The location of the anchor's own {@code .class} resource is taken and its class path is
     * replaced by the requested resource name, so the resource is resolved against the root of
     * the anchor's code source.</p>
     *
     * @param anchor Concrete runtime class whose code source contains the resource. It must have a
     *     straightforward {@code package.path + "/" + ClassName + ".class"} resource name.
     * @param resourceName Path relative to the anchor resource root, using unix-style separators.
     * @return stream for the requested resource, or {@code null} if the anchor resource itself
     *     cannot be found.
     * @throws IOException if the resource name is empty, absolute or escapes the resource root, or
     *     if opening the resource fails.
     */
    public static InputStream open(Class<?> anchor, String resourceName) throws IOException {
        // The leading slash makes the lookup absolute, so the name also matches the tail of the
        // URL text; for example, class a.b.C gives "/a/b/C.class".
        String anchorResourceName = "/" + anchor.getName().replace('.', '/') + ".class";
        URL anchorResourceUrl = anchor.getResource(anchorResourceName);
        if (anchorResourceUrl == null) {
            return null;
        }

        // Every occurrence of the class path in the URL text is swapped for the resource path, so
        // jar:file:x.jar!/a/b/C.class becomes jar:file:x.jar!/data/m.zip.
        String resourceUrl =
                anchorResourceUrl
                        .toString()
                        .replace(anchorResourceName, "/" + normalizeResourceName(resourceName));
        // The anchor URL is the context, so a relative result still resolves against the anchor's
        // location.
        return new URL(anchorResourceUrl, resourceUrl).openStream();
    }

    private static String normalizeResourceName(String resourceName) throws IOException {
        if (resourceName == null || resourceName.isBlank()) {
            throw new IOException("Resource name must not be empty");
        }
        // Backslashes become slashes first, so Windows-style names go through the same checks.
        String normalizedSeparators = resourceName.replace('\\', '/');
        if (normalizedSeparators.startsWith("/")) {
            throw new IOException("Resource name must be relative: " + resourceName);
        }
        // normalize() folds "." and inner "..": "a/../b" becomes "b", and "a/../../b" becomes
        // "../b", which the check below rejects.
        Path normalizedPath = Path.of(normalizedSeparators).normalize();
        if (normalizedPath.isAbsolute()) {
            throw new IOException("Resource name must be relative: " + resourceName);
        }
        // On Windows the path string uses backslashes again, so it is converted back for the URL.
        String normalized = normalizedPath.toString().replace('\\', '/');
        // A blank result comes from names like "." or "a/..", which normalize to the root itself.
        if (normalized.isBlank()
                || "..".equals(normalized)
                || normalized.startsWith("../")
                || normalized.contains("/../")) {
            throw new IOException("Resource name must not escape the code source: " + resourceName);
        }
        return normalized;
    }
}
