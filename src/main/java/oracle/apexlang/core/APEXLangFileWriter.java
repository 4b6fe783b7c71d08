/*
 * Unpacks a starter-app zip onto disk, writing only non-directory entries whose names pass an
 * optional list of regex filters. Each entry name is checked to be relative and not to climb above
 * its start, then rewritten by replacing pathPrefix with pathPrefixReplacement. Entries named
 * application.apx have their name, alias and schema placeholders replaced by the overrides, or by
 * defaults when an override is null or blank. Every other entry is copied byte for byte.
 */
package oracle.apexlang.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

class APEXLangFileWriter {

    static void writeStarterAppFilesFromZipInputStream(InputStream input, List<String> filters, String pathPrefix, String pathPrefixReplacement,
                                                               String appNameOverride, String appAliasOverride, String parsingSchemaOverride
    ) throws IOException {

        try (ZipFile zipFile = CommonsZipFiles.open(input)) {

            // iterate over entries in the zip file
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();

                if (!entry.isDirectory()) {

                    // The rewrite below uses String.replace, which swaps every occurrence of
                    // pathPrefix in the name, not only a leading one.
                    String filename = entry.getName();

                    // This check runs before filtering, so one bad name fails the whole extraction
                    // even if no filter would have selected it.
                    if (!isRelativeEntryName(filename)) {
                        throw new IOException("Invalid zip entry name: " + filename);
                    }

                    // continue only if filename matches a filter
                    if (filters != null && !filters.isEmpty() && filters.stream().noneMatch(filter -> filename.matches(filter))) continue;

                    // filename in zip file needs prefix matching, base directory removal, and replacement
                    Path outputFilePath = !pathPrefix.isEmpty() ? Path.of(filename.replace(pathPrefix, pathPrefixReplacement)) : Path.of(filename);

                    // After rewriting, the path is accepted when it lies inside
                    // pathPrefixReplacement or is still a relative name. An empty pathPrefix skips
                    // this check, since that name was already checked above.
                    if (!pathPrefix.isEmpty() && !isWithin(outputFilePath, Path.of(pathPrefixReplacement))
                            && !isRelativeEntryName(outputFilePath.toString())) {
                        throw new IOException("Invalid zip entry name: " + filename);
                    }

                    if (outputFilePath.getParent() != null) {
                        Files.createDirectories(outputFilePath.getParent());
                    }

                    try (InputStream entryInput = zipFile.getInputStream(entry)) {
                        // Path.endsWith compares whole name elements, so "app/application.apx"
                        // matches but "myapplication.apx" does not.
                        if (outputFilePath.endsWith("application.apx")) {
                            String fileData = new String(entryInput.readAllBytes(), StandardCharsets.UTF_8);
                            // replace takes placeholder and override literally, so "$" or "\" in an
                            // override is copied as written.
                            fileData = fileData.replace(
                                APEXLangStarterApp.APP_NAME_PLACEHOLDER,
                                appNameOverride != null && !appNameOverride.isBlank() ? appNameOverride : APEXLangStarterApp.DEFAULT_APP_NAME
                            );
                            // Alias and schema overrides are upper-cased, while the app name keeps
                            // its case.
                            fileData = fileData.replace(
                                APEXLangStarterApp.APP_ALIAS_PLACEHOLDER,
                                appAliasOverride != null && !appAliasOverride.isBlank() ? appAliasOverride.toUpperCase() : APEXLangStarterApp.DEFAULT_APP_ALIAS
                            );
                            fileData = fileData.replace(
                                APEXLangStarterApp.APP_SCHEMA_PLACEHOLDER,
                                parsingSchemaOverride != null && !parsingSchemaOverride.isBlank() ? parsingSchemaOverride.toUpperCase() : APEXLangStarterApp.DEFAULT_APP_SCHEMA
                            );
                            Files.writeString(outputFilePath, fileData);
                        } else {
                            // An existing file at the target is overwritten.
                            Files.copy(entryInput, outputFilePath, StandardCopyOption.REPLACE_EXISTING);
                        }

                    }
                }
            }

        }

    }

    /**
     * Normalizing first folds away inner "..": "a/../../x" becomes "../x" and is rejected, while
     * "a/../x" becomes "x" and passes.
     */
    private static boolean isRelativeEntryName(String name) {
        Path path = Path.of(name).normalize();
        return path.getRoot() == null && !path.startsWith("..");
    }

    /**
     * Relative paths are resolved against the working directory before they are compared.
     */
    private static boolean isWithin(Path path, Path base) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(normalizedBase);
    }
    
}
