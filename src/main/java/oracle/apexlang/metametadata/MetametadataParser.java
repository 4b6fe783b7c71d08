/*
 * Loads a Metametadata object from a zip archive by finding one fixed JSON entry and binding it
 * with Jackson. Both constructors parse immediately: one opens a bundled resource located relative
 * to APEXLangCompiler, the other reads a caller-supplied stream. Any IOException is logged and
 * rethrown as IllegalStateException, so a constructed parser holds a non-null result.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.CommonsZipFiles;
import oracle.apexlang.internal.AnchoredResourceLoader;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class MetametadataParser {
    private Metametadata metametadata;
    private static final Logger LOGGER = Logger.getLogger(MetametadataParser.class.getName());

    public MetametadataParser(final String resourceFileName) {
        try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resourceFileName)) {
            metametadata = parse(input, resourceFileName);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed loading the Metametadata content");
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public MetametadataParser(final InputStream input, final String sourceName) {
        try {
            // Unlike the resource constructor, this one does not close the stream itself.
            metametadata = parse(input, sourceName);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed loading the Metametadata content");
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public Metametadata getMetametadata() {
        return metametadata;
    }

    /**
     * Walks the archive's entries in order and binds the first one whose name matches the path
     * exactly; the whole zip is closed before returning.
     */
    private static Metametadata parse(final InputStream input, final String sourceName) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Metametadata parsedMetametadata = null;

        try (ZipFile zipFile = CommonsZipFiles.open(input)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipEntry = entries.nextElement();
                if ("apexlangmeta/apexlang_meta_data.json".equals(zipEntry.getName())) {
                    try (InputStream entryInput = zipFile.getInputStream(zipEntry)) {
                        parsedMetametadata = mapper.readValue(entryInput, Metametadata.class);
                    }
                    // Stopping at the first match means any later entry with the same name is
                    // ignored.
                    break;
                }
            }
        }

        // Null here means either no matching entry or an entry whose JSON body is literally null;
        // both are reported with the source name.
        if (parsedMetametadata == null) {
            throw new IOException("Unable to find metametadata entry 'apexlangmeta/apexlang_meta_data.json' in resource: " + sourceName);
        }

        return parsedMetametadata;
    }
}
