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
    private static final Logger LOGGER = Logger.getLogger(MetametadataParser.class.getName());

    private Metametadata metametadata;

    /**
     * @param resourceFileName Resolved relative to the code source root of {@link
     *     APEXLangCompiler} via the anchored loader (not the thread context classloader).
     */
    public MetametadataParser(String resourceFileName) {
        // If the loader returns null, that null is passed on to parse. try-with-resources simply
        // skips closing a null stream.
        try (InputStream input =
                AnchoredResourceLoader.open(APEXLangCompiler.class, resourceFileName)) {
            metametadata = parse(input, resourceFileName);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed loading the Metametadata content");
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public MetametadataParser(InputStream input, String sourceName) {
        try {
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
     * Parses metametadata from a zip resource stream.
     *
     * <p>Only the entry {@code apexlangmeta/apexlang_meta_data.json} is read, and it is streamed
     * directly into Jackson.
     */
    private static Metametadata parse(InputStream input, String sourceName) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Metametadata metadata = null;
        try (ZipFile zipFile = CommonsZipFiles.open(input)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipEntry = entries.nextElement();
                // Only this exact entry name is read. The loop breaks after it, so other entries
                // are ignored.
                if (!"apexlangmeta/apexlang_meta_data.json".equals(zipEntry.getName())) {
                    continue;
                }
                try (InputStream entryInput = zipFile.getInputStream(zipEntry)) {
                    metadata = mapper.readValue(entryInput, Metametadata.class);
                }
                break;
            }
        }
        // A missing entry is reported as an IOException, so a parser never holds a null result
        // from a zip without it.
        if (metadata == null) {
            throw new IOException(
                    "Unable to find metametadata entry 'apexlangmeta/apexlang_meta_data.json' in"
                            + " resource: "
                            + sourceName);
        }
        return metadata;
    }
}
