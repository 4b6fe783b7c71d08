/*
 * Shared fixtures for the compile and install-script tests. sources builds an ordered map of path
 * to source text from a two-file application, and files or zip turn that map into compiler input
 * or zip bytes. The one-argument compiler reads the bundled 24.2 model JSON from the working tree,
 * lets the caller change it, re-zips it and builds a compiler from it together with the native
 * plug-in sources loaded from the bundled zip. alerts flattens errors and warnings into an
 * assertion message.
 */
package oracle.apexlang.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A small good application against the bundled 24.2 language data, for the compile-job tests. */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.apexlang.metametadata.MetametadataParser;

final class JobApps {

  static final String APPLICATION = """
      app DEMO (
        name: Demo
        alias: DEMO
      )
      """;

  static final String PAGE = """
      page 1 (
        name: Home
        alias: home

        region welcome (
          name: Welcome
          type: staticContent
          layout {
            sequence: 10
          }
        )
      )
      """;

  private JobApps() {
  }

  /** application.apx and pages/p1-home.apx, with the given files added or replaced. */
  static Map<String, String> sources(String... pathsAndTexts) {
    // Insertion order puts application.apx first; putting an existing path again replaces its text
    // but keeps its place, so a caller can override either default file.
    Map<String, String> sources = new LinkedHashMap<>();
    sources.put("application.apx", APPLICATION);
    sources.put("pages/p1-home.apx", PAGE);
    // The arguments come in path and text pairs; with an odd count the last pair's i + 1 runs past
    // the array.
    for (int i = 0; i < pathsAndTexts.length; i += 2) {
      sources.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
    }
    return sources;
  }

  static Map<String, APEXAppFile> files(Map<String, String> sources) {
    Map<String, APEXAppFile> files = new LinkedHashMap<>();
    sources.forEach((path, text) -> files.put(path, new APEXAppFile(text.getBytes(StandardCharsets.UTF_8))));
    return files;
  }

  static byte[] zip(Map<String, String> sources) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the ZipOutputStream writes the zip's trailing directory, so toByteArray must run
    // only after the try block has closed it.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, String> source : sources.entrySet()) {
        out.putNextEntry(new ZipEntry(source.getKey()));
        out.write(source.getValue().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  static APEXLangCompiler compiler() {
    return APEXLangCompiler.getInstance();
  }

  /**
   * A compiler on the bundled 24.2 model as changed by the test, with the bundled native plugins
   * and no central theme.
   */
  static APEXLangCompiler compiler(Consumer<ObjectNode> modelChange) throws IOException {
    // The path is relative, so this works only when the tests run from the project root; the cast
    // assumes the model file's top level is a JSON object.
    ObjectNode model = (ObjectNode) new ObjectMapper().readTree(
        Path.of("src/main/mmd/24.2/apexlangmeta/apexlang_meta_data.json").toFile());
    modelChange.accept(model);
    // The changed model is packed as a zip holding the single entry
    // apexlangmeta/apexlang_meta_data.json, the form MetametadataParser is given here.
    byte[] modelZip = zip(Map.of("apexlangmeta/apexlang_meta_data.json", model.toString()));
    try (InputStream bundled = APEXLangCompiler.class.getResourceAsStream("/mmd/24.2/apexlang.zip")) {
      // Only the bundled zip's entries matching the regex, .apx files under
      // apexlangmeta/native-plugins, are loaded as plug-ins; the try closes the resource stream
      // once they are read.
      return APEXLangCompiler.getInstance(
          new MetametadataParser(new ByteArrayInputStream(modelZip), "changed model").getMetametadata(), Map.of(),
          new FileLoader().getFilesFromZipInputStream(bundled, List.of("^apexlangmeta/native-plugins/.*[.]apx$")), "24.2");
    }
  }

  /** Errors and warnings of a result, for assertion messages. */
  static String alerts(APEXLangCompilationResult result) {
    return Arrays.toString(result.getErrors()) + " " + Arrays.toString(result.getWarnings());
  }
}
