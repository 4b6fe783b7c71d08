/*
 * Checks that the version manifest maps a version and its build-ID alias to one archive, and that
 * every request for the latest version returns one shared compiler. It also checks that an unknown
 * version reuses that compiler but makes its next compile report an invalid version.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Supported versions and the compiler chosen for a version. */
class VersionsTest {

  @Test
  void manifestListsTheVersionAndItsBuildIdAlias() {
    Map<String, String> versions = SupportedVersionManifest.getSupportedVersions();
    // Comparing a list copy also checks key order, so the version must come before its alias.
    assertEquals(List.of("24.2", "24.2.0"), List.copyOf(versions.keySet()));
    assertEquals("mmd/24.2/apexlang.zip", versions.get("24.2"));
    assertEquals("mmd/24.2/apexlang.zip", versions.get("24.2.0"));
    assertEquals("24.2", SupportedVersionManifest.getLatestVersionKey());

    APEXLangCompiler latest = APEXLangCompiler.getInstance();
    // The build ID, null and no argument all resolve to the same instance, so any state set on it
    // is seen by every caller.
    assertSame(latest, APEXLangCompiler.getInstance("24.2.0"));
    assertSame(latest, APEXLangCompiler.getInstance(null));
    assertEquals("24.2", latest.getVersion());
    assertEquals("24.2.0", latest.getBuildID());
  }

  @Test
  void unknownVersionFallsBackToLatestAndItsCompileReportsIt() {
    try {
      APEXLangCompiler fallback = APEXLangCompiler.getInstance("1.0");
      // An unknown version gets no compiler of its own; it gets the latest one.
      assertSame(APEXLangCompiler.getInstance("24.2"), APEXLangCompiler.getInstance("1.0"));
      APEXLangCompilationResult result = fallback.compile(JobApps.files(JobApps.sources()));
      assertEquals(1, result.getErrors().length);
      assertEquals(APEXLangSyntaxError.ErrorType.INVALID_VERSION, result.getErrors()[0].getErrorType());
    } finally {
      // The flag sits on the shared instance; asking for a supported version clears it.
      APEXLangCompiler.getInstance();
    }
    APEXLangCompilationResult again = APEXLangCompiler.getInstance().compile(JobApps.files(JobApps.sources()));
    // The supplier builds the alert text only when the assertion fails.
    assertEquals(0, again.getErrors().length, () -> JobApps.alerts(again));
  }
}
