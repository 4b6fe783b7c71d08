/*
 * Runs the generated ANTLR lexer and parser over APEXlang text the way the compiler's
 * readParameters does. One APEXLangErrorListener collects syntax errors, and a walk with
 * APEXLangListener turns the tree into raw components. The sample test checks components, their
 * parent link, each parameter's key, group, value and line, and the token types at component
 * boundaries and complex values. The parameterized test checks that a malformed line is reported
 * with its line, column and file name.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The grammar as APEXLangCompiler.readParameters drives it: lexer, parser, and the core listener
 * that turns the tree into raw components.
 */
class GrammarTest {

  /**
   * Covers each value form in turn: quoted and bare strings, a decimal, a negative, a boolean, and
   * a URL whose // is not a comment. It also has a block comment, a backtick multi-line string, an
   * array, a colon-form complex value, a group block and a nested region.
   */
  private static final String SAMPLE = """
      // leading comment
      app DEMO (
        name: "Demo App"
        alias: DEMO
        version: 1.5
        count: -3
        enabled: true
        link: https://example.com//path
        /* block
           comment */
        description: ```
          first line
          second line
        ```
        tags: [
          one
          "two words"
        ]
        settings: {
          mode: fast
          size: 3
        }
        layout {
          sequence: 10
          slot: body
        }
        region "My Region" (
          source: @other
        )
      )
      """;

  /** Parse as readParameters does; tokens, syntax errors and the listener come back in a Parse. */
  private record Parse(List<Token> tokens, List<APEXLangSyntaxError> syntaxErrors, APEXLangListener listener) {}

  /**
   * The lexer and parser share one error listener, so both kinds of error land in one list. The
   * default listeners are removed first, so errors go only to that list.
   */
  private static Parse parse(String source) {
    APEXLangErrorListener errorListener = new APEXLangErrorListener("f.apx");
    APEXLangLexer lexer = new APEXLangLexer(CharStreams.fromString(source));
    lexer.removeErrorListeners();
    lexer.addErrorListener(errorListener);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    // fill reads every token up front, so getTokens returns the whole stream, EOF included.
    tokens.fill();
    APEXLangParser parser = new APEXLangParser(tokens);
    parser.removeErrorListeners();
    parser.addErrorListener(errorListener);
    APEXLangParser.ProgramContext tree = parser.program();
    APEXLangListener listener = new APEXLangListener("f.apx");
    new ParseTreeWalker().walk(listener, tree);
    return new Parse(tokens.getTokens(), new ArrayList<>(errorListener.getErrors()), listener);
  }

  /**
   * initPendingParameters runs before getPendingRawParameters. Keys are "group.key" for group
   * lines and the bare key otherwise, kept in source order by the LinkedHashMap.
   */
  private static Map<String, RawParameter> parameters(RawComponent component) {
    component.initPendingParameters();
    Map<String, RawParameter> byKey = new LinkedHashMap<>();
    for (RawParameter parameter : component.getPendingRawParameters()) {
      byKey.put((parameter.getGroupName() == null ? "" : parameter.getGroupName() + ".") + parameter.getKey(), parameter);
    }
    return byKey;
  }

  @Test
  void sampleParsesIntoComponentsAndParameters() {
    Parse parse = parse(SAMPLE);
    assertTrue(parse.syntaxErrors().isEmpty(), () -> "syntax errors: " + parse.syntaxErrors());
    assertTrue(parse.listener().getErrors().isEmpty(), () -> "listener errors: " + parse.listener().getErrors());

    List<RawComponent> components = parse.listener().getRawComponents();
    assertEquals(2, components.size());
    RawComponent app = components.get(0);
    RawComponent region = components.get(1);
    assertEquals("app", app.getComponentTypeName());
    assertEquals("DEMO", app.getExternalIdentifierValue());
    assertEquals(2, app.getLine());
    assertNull(app.getParent());
    assertEquals("region", region.getComponentTypeName());
    assertEquals("My Region", region.getExternalIdentifierValue());
    assertSame(app, region.getParent());

    // Direct lines and group lines of app only; comments give nothing, child lines stay with the child.
    Map<String, RawParameter> appParameters = parameters(app);
    // settings is written with a colon, so it is one complex value rather than a group. layout has
    // no colon and becomes a group whose lines are prefixed.
    assertEquals(List.of("name", "alias", "version", "count", "enabled", "link", "description", "tags", "settings",
        "layout.sequence", "layout.slot"), List.copyOf(appParameters.keySet()));
    assertEquals("Demo App", appParameters.get("name").getValue());
    assertEquals("DEMO", appParameters.get("alias").getValue());
    // Numbers stay as the text written, including the sign.
    assertEquals("1.5", appParameters.get("version").getValue());
    assertEquals("-3", appParameters.get("count").getValue());
    assertEquals("true", appParameters.get("enabled").getValue());
    assertEquals("https://example.com//path", appParameters.get("link").getValue());
    // The backtick string keeps its fences and inner whitespace, so only the two lines are
    // matched.
    assertTrue(appParameters.get("description").getValue().matches("(?s)```\\s*first line\\s*second line\\s*```"),
        appParameters.get("description").getValue());
    assertTrue(appParameters.get("tags").isArray());
    // Array items are joined with newlines and lose their quotes.
    assertEquals("one\ntwo words", appParameters.get("tags").getValue());
    assertTrue(appParameters.get("settings").isComplexType());
    assertTrue(appParameters.get("settings").getValue().contains("mode: fast"));
    assertEquals("10", appParameters.get("layout.sequence").getValue());
    assertEquals(24, appParameters.get("layout.sequence").getLine());
    assertEquals(List.of("layout"), app.getComponentGroups().stream().map(ComponentGroup::getName).toList());

    Map<String, RawParameter> regionParameters = parameters(region);
    assertEquals(List.of("source"), List.copyOf(regionParameters.keySet()));
    assertEquals("@other", regionParameters.get("source").getValue());

    // The compiler counts component depth by token types 2 and 9, and keeps 4 and 5 inside
    // complex values.
    List<Integer> types = parse.tokens().stream().map(Token::getType).toList();
    assertEquals(2, types.get(0));
    assertEquals(List.of(9, 9, Token.EOF), types.subList(types.size() - 3, types.size()));
    Token tags = parse.tokens().stream().filter(t -> t.getText().startsWith("tags:")).findFirst().orElseThrow();
    Token settings = parse.tokens().stream().filter(t -> t.getText().startsWith("settings:")).findFirst().orElseThrow();
    assertEquals(5, tags.getType());
    assertEquals(4, settings.getType());
  }

  /** A lexer error (a line that is no property) and a parser error (a stray close) at their place. */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "broken line here | 3 | 2",
      "  }              | 3 | 2",
  })
  void malformedLineGivesSyntaxErrorAtItsLineAndColumn(String line, int expectedLine, int expectedColumn) {
    String source = "app DEMO (\n  name: Demo\n  " + line.strip() + "\n  alias: D\n)\n";
    Parse parse = parse(source);
    assertFalse(parse.syntaxErrors().isEmpty(), "no syntax error for: " + line);
    APEXLangSyntaxError first = parse.syntaxErrors().get(0);
    assertEquals(APEXLangSyntaxError.ErrorType.SYNTAX, first.getErrorType());
    assertEquals(expectedLine, first.getLine());
    assertEquals(expectedColumn, first.getColumn());
    assertEquals("f.apx", first.getFilename());
  }
}
