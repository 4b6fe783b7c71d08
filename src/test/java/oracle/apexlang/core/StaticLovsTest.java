/*
 * Calls resolveStaticLovs on property 5106 of the bundled model, whose static list offers modal
 * and normal. A value is either resolved to its return value or reported as unknown, and in both
 * cases the display names are added as suggestions. The error and suggestion lists are instance
 * fields, and JUnit creates a new instance for each test, so each test starts empty. The helpers
 * build the raw parameter with its token and, if asked, the parsed string value that the call
 * rewrites.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.apexlang.metametadata.Property;

import org.antlr.v4.runtime.CommonToken;
import org.junit.jupiter.api.Test;

/** resolveStaticLovs: display names of a static list of values against the bundled model. */
class StaticLovsTest {

  private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();
  private final Property pageMode = compiler.getMetametadata().getProperties().get("5106");
  private final List<APEXLangSyntaxError> errors = new ArrayList<>();
  private final List<APEXLangSuggestion> suggestions = new ArrayList<>();

  private static RawParameter raw(String value) {
    CommonToken token = new CommonToken(4, "mode: " + value);
    token.setLine(5);
    token.setCharPositionInLine(4);
    token.setStartIndex(60);
    token.setStopIndex(65 + value.length());
    return new RawParameter("mode", value, "settings", token, false);
  }

  /**
   * A null value passes no raw parameter at all; withData decides whether a parsed string value is
   * passed for the call to check and rewrite.
   */
  private String resolve(Property property, String value, boolean withData, Boolean ignoreErrors) {
    return compiler.resolveStaticLovs(property, value == null ? null : raw(value),
        withData ? new APEXLangStringDataType(value, "string", ":value") : null,
        "pages/p1.apx", errors, ignoreErrors, suggestions, new APEXLangCompilerContext());
  }

  private List<String> suggestionValues() {
    return suggestions.stream().map(APEXLangSuggestion::getValue).toList();
  }

  @Test
  void turnsADisplayNameIntoItsReturnValueAndReportsAnUnknownOne() {
    APEXLangStringDataType data = new APEXLangStringDataType("modal", "string", ":value");
    assertEquals("MODAL", compiler.resolveStaticLovs(pageMode, raw("modal"), data, "pages/p1.apx", errors, false,
        suggestions, new APEXLangCompilerContext()));
    // The parsed value is rewritten in place from the display name modal to the return value
    // MODAL.
    assertEquals("MODAL", data.getValue());
    assertEquals(List.of(), errors);
    // Suggestions are filled even when the value is valid.
    assertEquals(List.of("modal", "normal"), suggestionValues());

    suggestions.clear();
    // An unknown value comes back unchanged and adds exactly one error.
    assertEquals("sideways", resolve(pageMode, "sideways", true, false));
    assertEquals(1, errors.size());
    APEXLangSyntaxError error = errors.get(0);
    assertEquals(APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, error.getErrorType());
    assertEquals("pages/p1.apx", error.getFilename());
    assertEquals(5, error.getLine());
    // The message ends with group - key (type) and then lists the valid display names.
    assertTrue(error.getMsg().endsWith("settings - mode (string)\nValid parameters are: modal\n-normal"), error.getMsg());
    assertEquals(List.of("modal", "normal"), error.getSuggestions().stream().map(APEXLangSuggestion::getValue).toList());
  }

  @Test
  void errorsAndRewritesNeedTheirInputs() {
    // ignoreErrors only logs the unknown value
    assertEquals("sideways", resolve(pageMode, "sideways", true, true));
    assertEquals(List.of(), errors);
    suggestions.clear();
    // without a raw parameter only the suggestions are given (editor completion)
    assertNull(resolve(pageMode, null, false, false));
    assertEquals(List.of("modal", "normal"), suggestionValues());
    // without parsed data (the form outside callers have) nothing is checked or rewritten
    assertEquals("sideways", resolve(pageMode, "sideways", false, false));
    assertEquals(List.of(), errors);

    // a property without a static list is left alone
    suggestions.clear();
    // Property 1002 has no static list, so the call returns null and adds neither suggestions nor
    // errors.
    assertNull(resolve(compiler.getMetametadata().getProperties().get("1002"), "x", true, false));
    assertEquals(List.of(), suggestions);
    assertEquals(List.of(), errors);
  }
}
