/*
 * Writes the bundled starter application into a temporary directory through
 * APEXLangCompiler.writeStarterAppFiles and reads the files back. The first test checks that the
 * name, alias and schema overrides reach application.apx and that the written files load and
 * compile without errors. The second checks that existing files are overwritten, that a null
 * version and blank overrides fall back to the latest version and the defaults, and that an
 * unknown version fails before any directory is created.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** writeStarterAppFiles: the bundled starter application written to disk. */
class StarterAppTest {

  /**
   * JUnit gives each test a fresh temporary directory and deletes it afterwards.
   */
  @TempDir
  Path dir;

  @Test
  void writesACompilableStarterAppWithTheOverrides() throws Exception {
    // The arguments are version, target directory, app name, alias and parsing schema.
    APEXLangCompiler.writeStarterAppFiles("24.2", dir.toString(), "My App", "my-app", "my_schema");

    String application = Files.readString(dir.resolve("application.apx"));
    // The alias my-app is written upper-cased as MY-APP for both the app id and alias, and the
    // name is quoted because it contains a space; the schema is upper-cased to MY_SCHEMA.
    assertTrue(application.startsWith("app MY-APP (\n  name: \"My App\"\n  alias: MY-APP\n"), application);
    assertTrue(application.contains("parsingSchema: MY_SCHEMA\n"), application);

    Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles(dir.toString());
    assertEquals(Set.of("application.apx", "pages/p1-home.apx", "shared-components/themes/42/theme.apx"), files.keySet());
    APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);
    assertEquals(0, result.getErrors().length);
    // The three written files compile to four components.
    assertEquals(4, result.getComponentsParameters().size());
  }

  @Test
  void latestVersionDefaultsOverwritingAndUnknownVersions() throws Exception {
    // Existing files with the text "old" show that the writer replaces them.
    Path application = dir.resolve("application.apx");
    Files.writeString(application, "old");
    Files.createDirectories(dir.resolve("pages"));
    Files.writeString(dir.resolve("pages/p1-home.apx"), "old");

    // no version: the latest; blank overrides: the defaults
    APEXLangCompiler.writeStarterAppFiles(null, dir.toString(), null, " ", "");
    String text = Files.readString(application);
    assertTrue(text.startsWith("app STARTER-APP (\n  name: \"Starter App\"\n  alias: STARTER-APP\n"), text);
    assertTrue(text.contains("parsingSchema: ORACLE\n"), text);
    assertTrue(Files.readString(dir.resolve("pages/p1-home.apx")).startsWith("page 1 ("));

    // The unknown version 1.0 is named in the IOException, and the target directory is checked
    // afterwards to show nothing was created.
    IOException e = assertThrows(IOException.class,
        () -> APEXLangCompiler.writeStarterAppFiles("1.0", dir.resolve("other").toString(), null, null, null));
    assertTrue(e.getMessage().contains("1.0"), e.getMessage());
    assertTrue(Files.notExists(dir.resolve("other")));
  }
}
