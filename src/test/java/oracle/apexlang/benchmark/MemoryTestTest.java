/*
 * Runs MemoryTest.main in two ways. The first runs it in this JVM against a two-entry zip, with
 * System.out redirected into a buffer to read the printed file count. The second starts a child
 * JVM with no argument, so the System.exit(1) in main ends only that process, and then checks its
 * exit code and its usage line.
 */
package oracle.apexlang.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line entry point: file count for an application zip, usage without an argument. */
class MemoryTestTest {

  @Test
  void printsFileCountOfApplicationZip(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("app.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("application.apx"));
      out.write("app DEMO (\n  name: Demo\n  alias: DEMO\n)\n".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("pages/p1-home.apx"));
      out.write("page 1 (\n  name: Home\n  alias: home\n)\n".getBytes(StandardCharsets.UTF_8));
    }
    // The original stream is kept so the finally block can restore it even if main throws;
    // otherwise later tests would print into this buffer.
    PrintStream original = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    try {
      MemoryTest.main(new String[] {zip.toString()});
    } finally {
      System.setOut(original);
    }
    assertEquals("Number of files: 2", captured.toString(StandardCharsets.UTF_8).strip());
  }

  /** main calls System.exit(1) here, so it runs in a child JVM. */
  @Test
  void withoutArgumentPrintsUsageAndExitsWithOne() throws IOException, InterruptedException {
    List<String> path = new ArrayList<>();
    // The child gets the same module path and class path as this JVM, joined with the platform
    // separator, so it can load MemoryTest; unset or blank properties are skipped.
    for (String property : new String[] {"jdk.module.path", "java.class.path"}) {
      String value = System.getProperty(property);
      if (value != null && !value.isBlank()) {
        path.add(value);
      }
    }
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // redirectErrorStream merges stderr into stdout, so the usage text is caught whichever stream
    // main writes it to.
    Process process = new ProcessBuilder(java, "-cp", String.join(File.pathSeparator, path), MemoryTest.class.getName())
        .redirectErrorStream(true).start();
    // waitFor returns false after the 60-second limit, so a hung child fails the test here instead
    // of blocking it.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "child JVM did not end");
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The child's output is the failure message, so a wrong exit code is reported together with
    // what the child printed.
    assertEquals(1, process.exitValue(), output);
    assertEquals("Usage: MemoryTest <file-path>", output.strip());
  }
}
