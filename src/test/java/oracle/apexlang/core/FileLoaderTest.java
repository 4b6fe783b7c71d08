/*
 * Checks that FileLoader reads the same files from a folder on disk and from a zip, and enforces
 * ZipSafetyLimits on zips. The zip helper builds archives in memory and load feeds them through
 * getFilesFromZipInputStream. Each limit case pairs one limit setter with an archive built to
 * exceed just that limit, and expects a ZipSafetyLimitException of the matching type. Further
 * tests cover disabled limits, spilling large entries to a temp file, and entry names that point
 * outside the folder, which fail with a plain IOException.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Loading sources from folders and zips, and the zip safety limits. */
class FileLoaderTest {

  /**
   * Writes entries in the map's iteration order with default compression. The stream is closed
   * before toByteArray so the archive's trailing directory is complete.
   */
  static byte[] zip(Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        out.write(entry.getValue());
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The fixed seed 7 gives the same bytes on every run, and random bytes barely compress, so
   * compressed and uncompressed sizes stay close.
   */
  private static byte[] noise(int size) {
    byte[] b = new byte[size];
    new Random(7).nextBytes(b);
    return b;
  }

  private static Map<String, APEXAppFile> load(byte[] zip, ZipSafetyLimits limits) throws IOException {
    return new FileLoader().getFilesFromZipInputStream(new ByteArrayInputStream(zip), null, limits);
  }

  @Test
  void folderAndZipLoadToTheSameRelativePaths(@TempDir Path dir) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<>();
    files.put("application.apx", text("app A (\n)\n"));
    files.put("pages/p1.apx", text("page 1 (\n)\n"));
    // .DS_Store and __MACOSX entries sit in both the folder and the zip, and the loader must skip
    // them, leaving two files.
    files.put(".DS_Store", text("x"));
    files.put("__MACOSX/pages/p1.apx", text("x"));
    Path folder = dir.resolve("app");
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      Path path = folder.resolve(file.getKey());
      Files.createDirectories(path.getParent());
      Files.write(path, file.getValue());
    }
    Path zipPath = dir.resolve("app.zip");
    Files.write(zipPath, zip(files));

    // Loads the folder path and the zip path in turn; both must give the same two relative paths
    // and contents.
    for (String source : new String[] {folder.toString(), zipPath.toString()}) {
      Map<String, APEXAppFile> loaded = new FileLoader().loadAPEXLangSourceFiles(source);
      assertEquals(Map.of("application.apx", "app A (\n)\n", "pages/p1.apx", "page 1 (\n)\n"),
          Map.of("application.apx", loaded.get("application.apx").getContentString(),
              "pages/p1.apx", loaded.get("pages/p1.apx").getContentString()), source);
      assertEquals(2, loaded.size(), () -> source + " " + loaded.keySet());
    }
  }

  /**
   * Each case sets one limit just below what its archive needs. For example, 101 random bytes meet
   * an entry limit of 100, and two 100-byte entries meet a total of 150.
   */
  static Stream<Arguments> zipsOverALimit() throws IOException {
    byte[] repetitive = text("a".repeat(1000));
    return Stream.of(
        Arguments.of(ZipSafetyLimitException.LimitType.ENTRY_COUNT,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxEntryCount(2),
            zip(Map.of("a.apx", text("a"), "b.apx", text("b"), "c.apx", text("c")))),
        Arguments.of(ZipSafetyLimitException.LimitType.ENTRY_UNCOMPRESSED_BYTES,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxEntryUncompressedBytes(100),
            zip(Map.of("a.apx", noise(101)))),
        Arguments.of(ZipSafetyLimitException.LimitType.ENTRY_COMPRESSED_BYTES,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxEntryCompressedBytes(100),
            zip(Map.of("a.apx", noise(300)))),
        Arguments.of(ZipSafetyLimitException.LimitType.ENTRY_COMPRESSION_RATIO,
            (Consumer<ZipSafetyLimits>) l -> { },
            zip(Map.of("a.apx", new byte[1_000_000]))),
        Arguments.of(ZipSafetyLimitException.LimitType.TOTAL_UNCOMPRESSED_BYTES,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxTotalUncompressedBytes(150),
            zip(Map.of("a.apx", noise(100), "b.apx", noise(100)))),
        Arguments.of(ZipSafetyLimitException.LimitType.TOTAL_COMPRESSION_RATIO,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxTotalCompressionRatio(2),
            zip(Map.of("a.apx", repetitive))),
        // The stream body itself is bigger than the compressed total allows.
        Arguments.of(ZipSafetyLimitException.LimitType.TOTAL_COMPRESSED_BYTES,
            (Consumer<ZipSafetyLimits>) l -> l.setMaxTotalCompressedBytes(200),
            zip(Map.of("a.apx", noise(300)))));
  }

  @ParameterizedTest
  @MethodSource("zipsOverALimit")
  void zipOverALimitIsRefused(ZipSafetyLimitException.LimitType expected, Consumer<ZipSafetyLimits> setLimit, byte[] zip) {
    // Starts from the default limits and lets the case change one.
    ZipSafetyLimits limits = new ZipSafetyLimits();
    setLimit.accept(limits);
    ZipSafetyLimitException e = assertThrows(ZipSafetyLimitException.class, () -> load(zip, limits));
    assertEquals(expected, e.getLimitType());
  }

  @Test
  void disabledLimitsAndTempFileSpillStillLoad() throws IOException {
    // A megabyte of zeros compresses to a tiny entry. The default ratio limit refuses it in the
    // limit cases, yet it loads in full once limits are disabled.
    byte[] bomb = zip(Map.of("a.apx", new byte[1_000_000]));
    assertEquals(1_000_000, load(bomb, new ZipSafetyLimits(ZipSafetyLimits.Mode.DISABLED))
        .get("a.apx").getContentBytes().length);

    // A body above the in-memory threshold goes through a temp file.
    ZipSafetyLimits spill = new ZipSafetyLimits();
    // A 10-byte threshold makes the 20,000-byte body go through the temp file.
    spill.setTempFileThresholdBytes(10);
    byte[] body = noise(20_000);
    // The content must match byte for byte after the round trip through the temp file.
    assertTrue(java.util.Arrays.equals(body, load(zip(Map.of("pages/p1.apx", body)), spill).get("pages/p1.apx").getContentBytes()));
  }

  @ParameterizedTest
  @ValueSource(strings = {"../evil.apx", "pages/../../evil.apx", "/etc/evil.apx", "C:/evil.apx", "pages\\..\\..\\evil.apx"})
  void entryLeavingTheFolderIsRefused(String name, @TempDir Path dir) throws IOException {
    Path zipPath = dir.resolve("bad.zip");
    Files.write(zipPath, zip(Map.of("application.apx", text("app A (\n)\n"), name, text("x"))));
    IOException e = assertThrows(IOException.class, () -> new FileLoader().getFilesFromZip(zipPath.toString()));
    // The refusal is an ordinary IOException rather than a limit breach, and its message names the
    // entry.
    assertFalse(e instanceof ZipSafetyLimitException);
    assertTrue(e.getMessage().contains("evil.apx"), e.getMessage());
  }
}
