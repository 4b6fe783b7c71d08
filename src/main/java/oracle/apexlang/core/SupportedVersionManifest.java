/*
 * Builds the table of supported language versions from a JSON manifest on the classpath, mapping
 * each version key to the ZIP resource that holds its metadata. Each public call re-reads the
 * manifest, trying the build-specific one first and falling back to the bundled one. The manifest
 * must carry non-blank artifactBaseUrl text and a non-empty versions array of non-blank strings.
 * After the explicit keys are mapped, each ZIP is opened to read its build ID, which is added as
 * an extra key for the same resource. Bad content raises IllegalStateException, and read errors
 * raise UncheckedIOException.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.apexlang.internal.AnchoredResourceLoader;

public class SupportedVersionManifest {
    private static final String SUPPORTED_VERSIONS_RESOURCE = "apexlang-supported-versions.json";
    private static final String BUILD_SUPPORTED_VERSIONS_RESOURCE = "mmd/apexlang-build-supported-versions.json";
    private static final String METAMETADATA_ENTRY = "apexlangmeta/apexlang_meta_data.json";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Iteration order follows the manifest's versions order, then the build-ID aliases in the
     * order of their versions; for versions ["a","b"] that is a, b, a's build ID, b's build ID.
     * Every listed ZIP is opened, so one that exists but lacks the metadata entry fails the whole
     * call.
     */
    public static Map<String, String> getSupportedVersions() {
        Map<String, String> supportedVersions = new LinkedHashMap<>();
        JsonNode manifest = readEffectiveManifest();
        JsonNode versions = requiredArray(manifest, "versions");

        for (JsonNode version : versions) {
            String key = versionKey(version);
            String resource = resource(key);
            putVersionMapping(supportedVersions, key, resource);
        }

        addAvailableBuildIdAliases(supportedVersions);
        return Collections.unmodifiableMap(supportedVersions);
    }

    /**
     * The first element of versions counts as the latest; no ordering is checked, and only that
     * element is validated as a string.
     */
    public static String getLatestVersionKey() {
        JsonNode manifest = readEffectiveManifest();
        JsonNode versions = requiredArray(manifest, "versions");
        return versionKey(versions.get(0));
    }

    /**
     * The bundled manifest is read only when opening the build one raises FileNotFoundException;
     * any other failure on the build manifest propagates instead of falling back.
     */
    private static JsonNode readEffectiveManifest() {
        JsonNode manifest = readOptionalManifest(BUILD_SUPPORTED_VERSIONS_RESOURCE)
            .orElseGet(() -> readRequiredManifest(SUPPORTED_VERSIONS_RESOURCE));
        requiredText(manifest, "artifactBaseUrl");
        return manifest;
    }

    private static Optional<JsonNode> readOptionalManifest(String resource) {
        try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resource)) {
            return Optional.of(OBJECT_MAPPER.readTree(input));
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read supported versions manifest: " + resource, e);
        }
    }

    private static JsonNode readRequiredManifest(String resource) {
        try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resource)) {
            return OBJECT_MAPPER.readTree(input);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read supported versions manifest: " + resource, e);
        }
    }

    private static void addAvailableBuildIdAliases(Map<String, String> supportedVersions) {
        // Entries are copied first because adding aliases while iterating the live entry set would
        // throw ConcurrentModificationException; the copy also keeps the aliases themselves from
        // being probed for build IDs.
        List<Map.Entry<String, String>> explicitMappings = new ArrayList<>(supportedVersions.entrySet());
        for (Map.Entry<String, String> mapping : explicitMappings) {
            Optional<String> buildId = readBuildId(mapping.getValue());
            buildId.ifPresent(value -> putAliasMapping(supportedVersions, value, mapping.getValue()));
        }
    }

    /**
     * A missing ZIP yields empty, so that version gets no alias; a ZIP without the metadata entry
     * throws IllegalStateException, and a blank or non-text buildID throws from requiredText.
     */
    private static Optional<String> readBuildId(String resource) {
        try (InputStream input = AnchoredResourceLoader.open(APEXLangCompiler.class, resource);
             ZipInputStream zipInput = new ZipInputStream(input)) {
            for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
                if (METAMETADATA_ENTRY.equals(entry.getName())) {
                    JsonNode metametadata = OBJECT_MAPPER.readTree(zipInput);
                    return Optional.of(requiredText(metametadata, "buildID"));
                }
                zipInput.closeEntry();
            }
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read build ID from metametadata resource: " + resource, e);
        }
        throw new IllegalStateException("Unable to find metametadata entry " + METAMETADATA_ENTRY
                + " in resource: " + resource);
    }

    private static JsonNode requiredArray(JsonNode node, String fieldName) {
        JsonNode value = node.get(fieldName);
        // Rejecting empty arrays here is what lets getLatestVersionKey read element 0 without a
        // bounds check.
        if (value == null || !value.isArray() || value.isEmpty()) {
            throw new IllegalStateException("Supported versions manifest field must be a non-empty array: " + fieldName);
        }
        return value;
    }

    private static String requiredText(JsonNode node, String fieldName) {
        JsonNode value = node.get(fieldName);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalStateException("Supported versions manifest field must be non-empty text: " + fieldName);
        }
        return value.asText();
    }

    private static String versionKey(JsonNode version) {
        if (!version.isTextual() || version.asText().isBlank()) {
            throw new IllegalStateException("Supported versions manifest entries must be non-empty strings");
        }
        return version.asText();
    }

    /**
     * Key "v1" maps to "mmd/v1/apexlang.zip".
     */
    private static String resource(String key) {
        return "mmd/" + key + "/apexlang.zip";
    }

    private static void putVersionMapping(Map<String, String> supportedVersions, String key, String resource) {
        // The non-null return from putIfAbsent is how a repeated version key is detected.
        String previous = supportedVersions.putIfAbsent(key, resource);
        if (previous != null) {
            throw new IllegalStateException("Supported versions manifest must not declare duplicate version key: " + key);
        }
    }

    /**
     * A colliding alias is dropped without error, so a build ID equal to a version key or to an
     * earlier alias keeps the earlier mapping.
     */
    private static void putAliasMapping(Map<String, String> supportedVersions, String key, String resource) {
        supportedVersions.putIfAbsent(key, resource);
    }
}
