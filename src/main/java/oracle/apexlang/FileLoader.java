/*
 * Builds a map from slash-separated relative file names to APEXAppFile contents, reading from a
 * zip file path, a zip input stream or a directory tree, and skipping macOS metadata entries in
 * each case. Zip entries are read into memory at once, while directory files are wrapped so their
 * bytes are read from disk only when requested. Optional filters are regular expressions tested
 * against the full relative name. loadAPEXLangSourceFiles picks the directory or zip path by
 * looking at the given path.
 */
package oracle.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.CommonsZipFiles;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public  class FileLoader {

    private static final String MACOS_METADATA_DIRECTORY = "__MACOSX";
    private static final String MACOS_METADATA_FILE = ".DS_Store";

    /*
     *  Constructor
     */
    public FileLoader(){}


    /**
     * Every non-directory entry is kept, with no filtering; the zip is closed when the loop ends
     * or when an entry fails to read.
     */
    public Map<String, APEXAppFile> getFilesFromZip(String zipFilePath) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try (ZipFile zipFile = CommonsZipFiles.open(Path.of(zipFilePath))) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // Each pair of slashes becomes one, so an entry named "pages//p1.apx" is
                    // stored under "pages/p1.apx".
                    String filename = entry.getName().replaceAll("//", "/");
                    if (shouldIgnoreMacMetadata(filename)) {
                        continue;
                    }
                    // Each entry stream is closed before the next entry is read, and its bytes are
                    // copied into the map value.
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        APEXAppFile content = new APEXAppFile(inputStream.readAllBytes());
                        fileMap.put(filename, content);
                    }
                }
            }
        }

        return fileMap;
    }

    public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input) throws IOException {
        return getFilesFromZipInputStream(input, null);
    }

    /**
     * A null or empty filter list keeps every non-metadata entry.
     */
    public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input, List<String> filters) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try (ZipFile zipFile = CommonsZipFiles.open(input)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    String filename = entry.getName().replaceAll("//", "/");
                    if (shouldIgnoreMacMetadata(filename)) {
                        continue;
                    }
                    // Skip any file whose name matches none of the provided filters, if specified
                    if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter))) {
                        try (InputStream entryInput = zipFile.getInputStream(entry)) {
                            APEXAppFile content = new APEXAppFile(entryInput.readAllBytes());
                            fileMap.put(filename, content);
                        }
                    }
                }
            }
        }
        return fileMap;
    }


    public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath) throws IOException {
        return getFilesFromDirectory(directoryPath, null);
    }

    public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters) throws IOException {
        return getFilesFromDirectory(directoryPath, filters, "");
    }

    /**
     * The prefix builds the map key relative to the starting directory, so a start directory "src"
     * holding "pages/p1.apx" yields the key "pages/p1.apx" rather than an absolute path.
     */
    private Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters, String prefix) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();

        try (Stream<Path> stream = Files.list(Paths.get(directoryPath))) {
            for (Path path : stream.collect(Collectors.toList())) {
                // A metadata directory is skipped before recursion, so nothing beneath it is
                // visited.
                if (shouldIgnoreMacMetadata(path.getFileName().toString())) {
                    continue;
                }
                if (Files.isDirectory(path)) {
                    // Keys from the subdirectory already carry their full relative prefix, so
                    // merging them cannot overwrite keys from this level.
                    Map<String, APEXAppFile> subMap = getFilesFromDirectory(path.toString(), filters, prefix + path.getFileName() + "/");
                    fileMap.putAll(subMap);
                } else {
                    String filename = prefix + path.getFileName().toString();
                    if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter))) {
                        APEXAppFile content = new DeferredAPEXAppFile(path);
                        fileMap.put(filename, content);
                    }
                }
            }
        }

        return fileMap;
    }

    private static String normaliseEntryName(String filename) {
        return filename.replace("\\", "/").replaceAll("/+", "/");
    }

    /**
     * Backslashes and runs of slashes are normalised first, then each path segment is compared
     * exactly, so "__MACOSX/pages/x.apx" and "a\\.DS_Store" are ignored, but "my__MACOSX/x" is
     * not.
     */
    private static boolean shouldIgnoreMacMetadata(String filename) {
        String[] pathParts = normaliseEntryName(filename).split("/");
        for (String pathPart : pathParts) {
            if (MACOS_METADATA_DIRECTORY.equals(pathPart) || MACOS_METADATA_FILE.equals(pathPart)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, APEXAppFile> loadAPEXLangSourceFiles(String path) throws IOException {

        Map<String, APEXAppFile> fileMap = new HashMap<>();
        Path sourcePath = Paths.get(path);

        // A directory is checked first; any other path that does not end in ".zip", including one
        // that does not exist, gives an empty map.
        if (Files.isDirectory(sourcePath)) {
            // If the provided path is a directory, loop through all the files within the directory
            // and add them to the list
            fileMap = getFilesFromDirectory(path);
        } else if (sourcePath.toString().endsWith(".zip")) {
            // If the provided path is a zip file, extract the files from the zip and add them to the list
            fileMap = getFilesFromZip(path);
        }

        return fileMap;
    }

    /**
     * The returned extension keeps its leading dot and comes from the last dot, so "a.b.txt" gives
     * ".txt" and "README" gives "".
     */
    public static String getFileExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex == -1) {
            return ""; // empty extension
        }
        return fileName.substring(lastIndex);
    }

    /**
     * Holds only the path; the file's bytes are not read when the map is built.
     */
    private static final class DeferredAPEXAppFile extends APEXAppFile {

        final Path path;

        private DeferredAPEXAppFile(Path path) {
            this.path = path;
        }

        @Override
        public byte[] getContentBytes() {
            // When the inherited content is null, the file is read from disk and any IOException
            // is rethrown unchecked, because the overridden method declares no checked exceptions.
            byte[] bytes = super.getContentBytes();
            if (bytes == null) {
                try {
                    bytes = Files.readAllBytes(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return bytes;
        }
    }
}
