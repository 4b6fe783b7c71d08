/*
 * Generates the EBNF grammar once from the bundled compiler's model and checks its text by
 * substring. The checks cover the header, the top-level rules, one rule per component type, and
 * how static and plug-in value lists are written. They also cover how each property's data type
 * and condition show up in its value rule and trailing comment. Every check searches one shared
 * string, so fragments include their leading newline or indent where the exact start of a rule
 * matters.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import oracle.apexlang.core.APEXLangEbnfGrammar.GenerateGrammarRequest;

import org.junit.jupiter.api.Test;

/** The EBNF grammar of the bundled model. */
class EbnfGrammarTest {

  /**
   * Built once for the class; every assertion reads this string.
   */
  private static final String EBNF = APEXLangEbnfGrammar.generateEbnf(
      new GenerateGrammarRequest(APEXLangCompiler.getInstance(), new APEXLangCompilerContext()));

  /**
   * Fails on the first part not found, with that part as the message.
   */
  private static void assertContains(String... parts) {
    for (String part : parts) {
      assertTrue(EBNF.contains(part), part);
    }
  }

  @Test
  void generatesARulePerComponentTypeWithListAndPluginAlternatives() {
    assertTrue(EBNF.startsWith("(* APEXlang buildID: 24.2.0 *)\n"), EBNF);
    assertContains("\n<program> ::= <blank_lines> { <component_declaration> <blank_lines> }\n",
        "\n<known_component> ::= <component>\n");
    assertContains("\n<component> ::= <app>\n  | <file>\n  | <page>\n  | <region>\n  | <plugin>\n  | <attribute>\n"
        + "  | <theme>\n  | <global_template_option>\n  | <template>\n  | <slot>\n  | <template_option>\n");
    // Counts lines that open a component rule: a quoted keyword followed by an optional component
    // id. The expected eleven matches the eleven alternatives of <component> above.
    List<String> componentRules = Arrays.stream(EBNF.split("\n"))
        .filter(line -> line.matches("<[a-z_]+> ::= \"\\w+\" \\[ <required_ws> <component_id> ].*")).toList();
    assertEquals(11, componentRules.size(), componentRules.toString());

    // A page body line is a direct property, a group block or a child component, and region is the
    // page's only child type.
    assertContains("\n<page> ::= \"page\" [ <required_ws> <component_id> ] <ws> \"(\" <line_end> { <page_body_line> } <indent> \")\" <line_end>\n",
        "\n<page_body_line> ::= <page_direct_property_line>\n  | <page_group_block>\n  | <page_child_component>\n",
        "\n<page_settings> ::= <indent> \"settings\" <ws> \"{\" <line_end> { <page_settings_property_line> } <indent> \"}\" <line_end>\n",
        "\n<page_child_component> ::= <region>\n");
    // a static list inline, a plug-in list as its own production
    assertContains("  | \"mode\" \":\" <ws> ( \"normal\" | \"modal\" ) (* required; data type: string; lov: STATIC *)\n",
        "  | \"type\" \":\" <ws> <region_type_plugin_lov> (* required; data type: string; lov: PLUGINS *)\n",
        "\n(* Plug-in LOV productions *)\n<region_type_plugin_lov> ::= \"facetedSearch\"\n  | \"staticContent\"\n");
    // the attributes of the plug-ins, documented in the plug-in contexts of the region
    assertContains("\n<region_source_property> ::= \"filteredRegion\" \":\" <ws> <reference> (* required; data type: string; lov: COMPONENT; references: region; dynamic values omitted *)\n"
        + "  | \"html\" \":\" <ws> <string_like_value> (* data type: string *)\n"
        + "  | \"showCounts\" \":\" <ws> <boolean> (* required; data type: boolean *)\n"
        + "  | \"sql\" \":\" <ws> <multiline_string> (* conditional; data type: string *)\n");
  }

  @Test
  void valueRulesFollowTheDataTypeAndConditionsBecomeComments() {
    // Each fragment pairs a property with the value rule picked from it: integer gives <number>,
    // datetime gives <datetime_value>, and complex gives <value>. keywords and templateOptions
    // take the array rule even though their data type is string.
    assertContains(
        "\"id\" \":\" <ws> <number> (* required; data type: integer *)",
        "\"createdOn\" \":\" <ws> <datetime_value> (* conditional; data type: datetime *)",
        "\"session\" \":\" <ws> <value> (* conditional; data type: complex *)",
        "\"keywords\" \":\" <ws> <array_of_string_like_value> (* conditional; data type: string *)",
        "\"templateOptions\" \":\" <ws> <array_of_string_like_value> (* conditional; data type: string; lov: TEMPLATE_OPTIONS *)",
        "\"helpText\" \":\" <ws> <multiline_string> (* conditional; data type: string *)",
        "\"theme\" \":\" <ws> <reference> (* conditional; data type: string; lov: COMPONENT; references: theme; dynamic values omitted *)",
        // a stored Y of a boolean condition reads as true
        "\"authorization\" \":\" <ws> <string_like_value> (* conditional; data type: string; applies when requiresAuthentication = true *)",
        // the default group's properties are direct lines, other groups are blocks
        "(* direct properties use default group: identification *)\n<slot> ::= ",
        "\n<slot_group_block> ::= <slot_supports>\n",
        "\n<template_option_direct_property> ::= \"group\" \":\" <ws> <string_like_value> (* conditional; data type: string *)\n  | \"id\"");
  }
}
