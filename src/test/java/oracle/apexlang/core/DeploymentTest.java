/*
 * Passes deployment overrides to the compiler alongside the sources and checks their effect on the
 * PL/SQL output. The overrides are a map from "componentTypeId:propertyId" keys, or subscription.*
 * keys, to DeploymentValue. The tests check which keys only warn, which values fail validation,
 * and that subscription entries are taken out of the caller's map. The last test reads the
 * compiler's list of changeable properties, which ties key 1000:1009 to the app's parsingSchema.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Deployment-time overrides of changeable properties. */
class DeploymentTest {

  /**
   * parsingSchema is written as DEV in the settings group, so an override has a written value to
   * replace.
   */
  private static final String APP_WITH_SCHEMA = """
      app DEMO (
        name: Demo
        alias: DEMO
        settings {
          parsingSchema: DEV
        }
      )
      """;

  /**
   * Wraps raw text as a value in APEXlang form.
   */
  private static DeploymentValue value(String raw) {
    return new DeploymentValue(raw, DeploymentValue.Type.APEXLANG);
  }

  /**
   * Compiles a single application.apx with the deployment map through the JobApps helpers. Callers
   * pass a mutable HashMap because the compiler may remove entries from it, as the subscription
   * test shows.
   */
  private static APEXLangCompilationResult compile(String application, Map<String, DeploymentValue> deployment) {
    return JobApps.compiler().compile(JobApps.files(JobApps.sources("application.apx", application)), deployment);
  }

  @Test
  void changeablePropertyIsOverriddenInTheOutput() {
    // Replaces the value written in the source ...
    APEXLangCompilationResult written = compile(APP_WITH_SCHEMA, new HashMap<>(Map.of("1000:1009", value("PROD"))));
    assertEquals(0, written.getErrors().length, () -> JobApps.alerts(written));
    assertEquals(0, written.getWarnings().length, () -> JobApps.alerts(written));
    assertTrue(written.getPlsqlOutput().contains("p_parsing_schema => 'PROD');"), written.getPlsqlOutput());
    // DEV must be gone from the output, not only followed by the new value.
    assertFalse(written.getPlsqlOutput().contains("'DEV'"), written.getPlsqlOutput());

    // ... and adds it when the source has none.
    APEXLangCompilationResult added = compile(JobApps.APPLICATION, new HashMap<>(Map.of("1000:1009", value("PROD"))));
    assertEquals(0, added.getErrors().length, () -> JobApps.alerts(added));
    assertTrue(added.getPlsqlOutput().contains("p_parsing_schema => 'PROD');"), added.getPlsqlOutput());
  }

  @Test
  void badKeysWarnAndBadValuesFail() {
    // Four entries: a key not in type:property form, an unknown property id, a property that is
    // not changeable, and a changeable property whose 200-character value fails validation.
    Map<String, DeploymentValue> deployment = new HashMap<>();
    deployment.put("nonsense", value("x"));
    deployment.put("1000:9999", value("x"));
    deployment.put("1000:1002", value("Other name"));
    deployment.put("1000:1009", value("X".repeat(200)));
    APEXLangCompilationResult result = compile(APP_WITH_SCHEMA, deployment);

    // Only deployment override warnings are compared, and as a set, so other warnings and their
    // order do not matter.
    assertEquals(Set.of(
            "Deployment info key in unexpected format: nonsense",
            "Property does not exist with ID 9999",
            "Deployment override for property name for component app is not allowed."),
        Set.copyOf(Arrays.stream(result.getWarnings())
            .filter(w -> w.getWarningType() == APEXLangWarning.WarningType.DEPLOYMENT_OVERRIDE_WARNING)
            .map(APEXLangAlert::getMsg).toList()), () -> JobApps.alerts(result));
    // The over-long value is the only error; the three bad keys only warn.
    assertEquals(1, result.getErrors().length, () -> JobApps.alerts(result));
    APEXLangSyntaxError error = result.getErrors()[0];
    assertEquals(APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR, error.getErrorType());
    assertTrue(error.getMsg().startsWith("Failed to validate deployment override update for property parsingSchema"), error.getMsg());
    // A refused value leaves the written one, and the not changeable name stays too.
    assertTrue(result.getPlsqlOutput().contains("p_parsing_schema => 'DEV');"), result.getPlsqlOutput());
    assertTrue(result.getPlsqlOutput().contains("p_name => 'Demo'"), result.getPlsqlOutput());

    // Refused too when the source has no value to replace: parsingSchema must be upper case.
    Map<String, DeploymentValue> lowercase = new HashMap<>(Map.of("1000:1009", value("prod")));
    APEXLangCompilationResult refused = compile(JobApps.APPLICATION, lowercase);
    assertEquals(List.of(APEXLangSyntaxError.ErrorType.DEPLOYMENT_OVERRIDE_ERROR),
        Arrays.stream(refused.getErrors()).map(APEXLangSyntaxError::getErrorType).toList(), () -> JobApps.alerts(refused));
  }

  @Test
  void subscriptionValuesGoIntoThePreImportAndLeaveTheMap() {
    Map<String, DeploymentValue> deployment = new HashMap<>();
    // The spaces around the mode are trimmed, as the expected "=> 2" shows.
    deployment.put("subscription.mode", value(" 2 "));
    // The quote in the master app list comes out doubled in the literal.
    deployment.put("subscription.masterApps", value("100,o'200"));
    APEXLangCompilationResult result = compile(JobApps.APPLICATION, deployment);
    assertEquals(0, result.getErrors().length, () -> JobApps.alerts(result));
    // Both subscription keys are consumed and removed from the caller's map.
    assertTrue(deployment.isEmpty(), deployment::toString);
    String plsql = result.getPlsqlOutput();
    assertTrue(plsql.contains("p_subscription_mode => 2,\n  p_subscription_master_app_ids => '100,o''200');"), plsql);

    // Only digits pass as the mode.
    APEXLangCompilationResult notDigits = compile(JobApps.APPLICATION, new HashMap<>(Map.of("subscription.mode", value("-1"))));
    // A mode such as -1 is written as null rather than failing the compilation.
    assertTrue(notDigits.getPlsqlOutput().contains("p_subscription_mode => null,"), notDigits.getPlsqlOutput());
  }

  @Test
  void deploymentFilePropertiesListTheChangeableProperties() {
    List<DeploymentFileProperty> properties = JobApps.compiler().getDeploymentFileProperties();
    // The bundled model has exactly one changeable property.
    assertEquals(1, properties.size());
    DeploymentFileProperty property = properties.get(0);
    assertEquals(List.of("1000", "app", "1009", "parsingSchema", "settings", "parsingSchema", "apexlang_imp.get_parsing_schema"),
        List.of(property.getComponentTypeId(), property.getComponentTypeName(), property.getPropertyId(),
            property.getPropertyName(), property.getPropertyGroupName(), property.getCompilerParameter(),
            property.getPlsqlGetterApi()));
    assertEquals("string", property.getPropertyType());
    // settings is not the app's default group, so the group must be named.
    assertFalse(property.isPropertyGroupNameOptional());
  }
}
