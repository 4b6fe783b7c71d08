/*
 * Reads application source files into a map keyed by relative path, either from a zip archive
 * given as a path or a stream, or from a directory tree. Zip entry names are normalised and
 * rejected if absolute or if they contain "." or ".." segments. Entries are then filtered by
 * regular expression and read fully into memory. Whenever the ZipSafetyLimits object is enabled,
 * running counters are checked against it: entry count, per-entry and total sizes, and compression
 * ratios. Directory files are not read while listing; each is wrapped in a DeferredAPEXAppFile
 * that reads from disk when its bytes are requested. Both paths skip macOS metadata names.
 */
package oracle.apexlang.core;

import java.io.ByteArrayOutputStream;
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
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class FileLoader {
  private static final String MACOS_METADATA_DIRECTORY = "__MACOSX";
  private static final String MACOS_METADATA_FILE = ".DS_Store";

  /**
   * Applies a default-constructed ZipSafetyLimits and no name filters.
   */
  public Map<String, APEXAppFile> getFilesFromZip(String zipFilePath) throws IOException {
    return getFilesFromZip(zipFilePath, new ZipSafetyLimits());
  }

  /**
   * The ZipFile stays open only while loadZipEntries copies every entry into byte arrays, so the
   * returned map does not depend on the archive afterwards.
   */
  public Map<String, APEXAppFile> getFilesFromZip(String zipFilePath, ZipSafetyLimits limits) throws IOException {
    Objects.requireNonNull(limits, "limits");
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    try (ZipFile zipFile = CommonsZipFiles.open(Path.of(zipFilePath))) {
      loadZipEntries(zipFile, fileMap, null, limits);
    }
    return fileMap;
  }

  public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input) throws IOException {
    return getFilesFromZipInputStream(input, null, new ZipSafetyLimits());
  }

  public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input, List<String> filters) throws IOException {
    return getFilesFromZipInputStream(input, filters, new ZipSafetyLimits());
  }

  /**
   * When limits are enabled, the temp-file threshold and total compressed cap go to
   * CommonsZipFiles.open; otherwise the plain overload is used. Filters are regular expressions
   * that must match the whole normalised name, because String.matches is used.
   */
  public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input, List<String> filters, ZipSafetyLimits limits) throws IOException {
    Objects.requireNonNull(limits, "limits");
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    try (ZipFile zipFile = limits.isEnabled()
        ? CommonsZipFiles.open(input, limits.getTempFileThresholdBytes(), limits.getMaxTotalCompressedBytes())
        : CommonsZipFiles.open(input)) {
      loadZipEntries(zipFile, fileMap, filters, limits);
    }
    return fileMap;
  }

  private void loadZipEntries(ZipFile zipFile, Map<String, APEXAppFile> fileMap, List<String> filters, ZipSafetyLimits limits) throws IOException {
    // Running totals for the whole archive; each limit check below compares against these after
    // the current entry is added.
    long entryCount = 0;
    long totalCompressedBytes = 0;
    long totalUncompressedBytes = 0;
    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
    while (entries.hasMoreElements()) {
      ZipArchiveEntry entry = entries.nextElement();
      if (entry.isDirectory()) {
        continue;
      }
      // Counted before the metadata and filter checks, so entries that are later skipped still
      // count toward the maximum.
      entryCount++;
      if (limits.isEnabled() && entryCount > limits.getMaxEntryCount()) {
        throw new ZipSafetyLimitException(
            ZipSafetyLimitException.LimitType.ENTRY_COUNT,
            "ZIP archive contains too many entries: " + entryCount,
            entryCount,
            limits.getMaxEntryCount(),
            null);
      }
      // Throws IOException for an absolute or traversal name, which aborts the whole load rather
      // than skipping the entry.
      String filename = normaliseZipEntryName(entry.getName());
      if (shouldIgnoreMacMetadata(filename)) {
        continue;
      }
      if (filters != null && !filters.isEmpty() && filters.stream().noneMatch(filter -> filename.matches(filter))) {
        continue;
      }
      // ZipArchiveEntry reports -1 when the compressed size is unknown; such entries bypass the
      // per-entry and total compressed checks.
      long compressedSize = entry.getCompressedSize();
      if (compressedSize >= 0) {
        if (limits.isEnabled() && compressedSize > limits.getMaxEntryCompressedBytes()) {
          throw new ZipSafetyLimitException(
              ZipSafetyLimitException.LimitType.ENTRY_COMPRESSED_BYTES,
              "ZIP entry exceeds maximum compressed size: " + filename,
              compressedSize,
              limits.getMaxEntryCompressedBytes(),
              filename);
        }
        if (limits.isEnabled()) {
          totalCompressedBytes = addWithLimit(
              totalCompressedBytes,
              compressedSize,
              limits.getMaxTotalCompressedBytes(),
              ZipSafetyLimitException.LimitType.TOTAL_COMPRESSED_BYTES,
              "ZIP archive compressed size");
        }
      }
      try (InputStream entryInput = zipFile.getInputStream(entry)) {
        // The per-entry uncompressed cap is enforced while streaming, so an oversized entry throws
        // before it is fully buffered.
        byte[] bytes = readZipEntryBytes(entryInput, limits, filename);
        long entryUncompressedBytes = bytes.length;
        if (limits.isEnabled()) {
          totalUncompressedBytes = addWithLimit(
              totalUncompressedBytes,
              entryUncompressedBytes,
              limits.getMaxTotalUncompressedBytes(),
              ZipSafetyLimitException.LimitType.TOTAL_UNCOMPRESSED_BYTES,
              "ZIP archive uncompressed size");
        }
        // Per-entry ratio, e.g. 1,000 compressed bytes expanding to 150,000 gives 150, which
        // throws if the maximum is 100. Zero sizes are excluded to avoid dividing by zero.
        if (limits.isEnabled() && compressedSize > 0 && entryUncompressedBytes > 0) {
          double ratio = (double) entryUncompressedBytes / compressedSize;
          if (ratio > limits.getMaxEntryCompressionRatio()) {
            throw new ZipSafetyLimitException(
                ZipSafetyLimitException.LimitType.ENTRY_COMPRESSION_RATIO,
                "ZIP entry exceeds maximum entry compression ratio: " + filename,
                ratio,
                limits.getMaxEntryCompressionRatio(),
                filename);
          }
        }
        // Archive-wide ratio from the running totals, re-checked after every entry, e.g. 10,000
        // compressed and 500,000 uncompressed so far give 50.
        if (limits.isEnabled() && totalCompressedBytes > 0 && totalUncompressedBytes > 0) {
          double ratio = (double) totalUncompressedBytes / totalCompressedBytes;
          if (ratio > limits.getMaxTotalCompressionRatio()) {
            throw new ZipSafetyLimitException(
                ZipSafetyLimitException.LimitType.TOTAL_COMPRESSION_RATIO,
                "ZIP exceeds maximum total compression ratio",
                ratio,
                limits.getMaxTotalCompressionRatio(),
                filename);
          }
        }
        // Names that normalise alike, such as "a\\b" and "a/b", share a key, so the later entry
        // replaces the earlier one.
        fileMap.put(filename, new APEXAppFile(bytes));
      }
    }
  }

  /**
   * Checks the size the buffer would reach before each write, so output never exceeds the cap. For
   * example, with a cap of 1,000, 900 bytes buffered and a 200-byte read, 1,100 throws.
   */
  private static byte[] readZipEntryBytes(InputStream inputStream, ZipSafetyLimits limits, String filename) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[ZipSafetyLimits.BUFFER_SIZE];
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        long nextSize = (long) output.size() + read;
        if (limits.isEnabled() && nextSize > limits.getMaxEntryUncompressedBytes()) {
          throw new ZipSafetyLimitException(
              ZipSafetyLimitException.LimitType.ENTRY_UNCOMPRESSED_BYTES,
              "ZIP entry exceeds maximum uncompressed size: " + filename,
              nextSize,
              limits.getMaxEntryUncompressedBytes(),
              filename);
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Adds delta to a running total and throws once it passes max. A negative delta leaves the total
   * unchanged. An overflow in Math.addExact is reported as the same limit, with Long.MAX_VALUE as
   * the observed value.
   */
  private static long addWithLimit(
      long current,
      long delta,
      long max,
      ZipSafetyLimitException.LimitType limitType,
      String label) throws IOException {
    if (delta < 0) {
      return current;
    }
    try {
      long next = Math.addExact(current, delta);
      if (next > max) {
        throw new ZipSafetyLimitException(
            limitType,
            label + " exceeds maximum: " + max,
            next,
            max,
            null);
      }
      return next;
    } catch (ArithmeticException e) {
      throw new ZipSafetyLimitException(
          limitType,
          label + " exceeds maximum: " + max,
          Long.MAX_VALUE,
          max,
          null);
    }
  }

  public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath) throws IOException {
    return getFilesFromDirectory(directoryPath, null);
  }

  public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters) throws IOException {
    return getFilesFromDirectory(directoryPath, filters, "");
  }

  /**
   * Recurses with a growing prefix so keys are slash-separated paths relative to the starting
   * directory, e.g. "a/b/c.txt" for c.txt inside a/b.
   */
  private Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters, String prefix) throws IOException {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    try (Stream<Path> stream = Files.list(Paths.get(directoryPath))) {
      // The listing is collected first and the stream is closed by try-with-resources.
      for (Path path : stream.collect(Collectors.toList())) {
        // Checked before the directory test, so "__MACOSX" folders are never descended into.
        if (shouldIgnoreMacMetadata(path.getFileName().toString())) {
          continue;
        }
        if (Files.isDirectory(path)) {
          Map<String, APEXAppFile> subMap = getFilesFromDirectory(path.toString(), filters, prefix + path.getFileName() + "/");
          fileMap.putAll(subMap);
        } else if (!Files.isSymbolicLink(path)) {
          String filename = prefix + path.getFileName().toString();
          // Filters apply only to file keys including their prefix; directories are always
          // descended.
          if (filters != null && !filters.isEmpty() && !filters.stream().anyMatch(filter -> filename.matches(filter))) {
            continue;
          }
          APEXAppFile content = new DeferredAPEXAppFile(path);
          fileMap.put(filename, content);
        }
      }
    }
    return fileMap;
  }

  /**
   * Converts backslashes to slashes and collapses repeated slashes, e.g. "a\\b//c" becomes
   * "a/b/c".
   */
  private static String normaliseEntryName(String filename) {
    return filename.replace("\\", "/").replaceAll("/+", "/");
  }

  private static String normaliseZipEntryName(String filename) throws IOException {
    String normalisedFilename = normaliseEntryName(filename);
    // Rejects names starting with "/" and drive forms such as "C:" or "C:/dir/file".
    if (normalisedFilename.startsWith("/") || normalisedFilename.matches("[A-Za-z]:(/.*|)")) {
      throw new IOException("ZIP entry must be a relative path: " + filename);
    }
    // Only whole segments are compared, so "a/../b" is rejected while "a..b" is kept.
    for (String pathPart : normalisedFilename.split("/")) {
      if (".".equals(pathPart) || "..".equals(pathPart)) {
        throw new IOException("ZIP entry must not contain traversal segments: " + filename);
      }
    }
    return normalisedFilename;
  }

  /**
   * True if any segment equals either metadata name, so both "x/__MACOSX/y" and "dir/.DS_Store"
   * are skipped.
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

  /**
   * Loads file content from {@code path}, supporting either a directory of APEXLang source files
   * or a zip file containing APEXLang source files.
   *
   * @param path Either a directory containing APEXLang source files or a zip file containing APEXLang source files.
   * @throws IOException if an I/O error occurs
   * @return the map containing all the APEXLang source files with relative path as key
   */
  public Map<String, APEXAppFile> loadAPEXLangSourceFiles(String path) throws IOException {
    // Stays empty when the path is neither a directory nor ends with ".zip" (case-sensitive). Zip
    // loading uses default limits and no filters.
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    Path sourcePath = Paths.get(path);
    if (Files.isDirectory(sourcePath)) {
      fileMap = getFilesFromDirectory(path);
    } else if (sourcePath.toString().endsWith(".zip")) {
      fileMap = getFilesFromZip(path);
    }
    return fileMap;
  }

  /**
   * Returns the suffix from the last dot, including the dot, e.g. ".json" for "a.b.json", or ""
   * when there is no dot.
   */
  public static String getFileExtension(String fileName) {
    int lastIndex = fileName.lastIndexOf(".");
    if (lastIndex == -1) {
      return "";
    }
    return fileName.substring(lastIndex);
  }

  /**
   * Holds only a path. getContentBytes reads the whole file whenever the inherited content is null
   * and stores nothing, so such calls read the disk each time. IOException is wrapped as
   * UncheckedIOException because the override cannot throw checked exceptions.
   */
  private static final class DeferredAPEXAppFile extends APEXAppFile {
    final Path path;

    private DeferredAPEXAppFile(Path path) {
      this.path = path;
    }

    @Override
    public byte[] getContentBytes() {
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
