/*
 * Checks the PL/SQL install script built for the JobApps application: its header, the begin_import
 * and end_import calls around one call per component, and the l_source assignment that comes
 * before each call. It also checks the blocks handed to processPlSqlOutput, both for the whole app
 * and for a set of files, and splitting by a size limit. Further tests cover refusing a file set
 * that cannot be imported alone and mapping a database import error back to file, line and column.
 * compileGoodApp, assertInOrder and oneLinePerCall are the shared helpers.
 */
package oracle.apexlang.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

/** The install script, its blocks handed to a caller, and database errors mapped back. */
class PlSqlOutputTest {

  /**
   * Every generated anonymous block ends with this handler, which sends the current l_source to
   * raise_import_error so a failure can be traced to its source position.
   */
  private static final String BLOCK_END = """
      exception
        when others then
          -- process the exception using l_source to determine the location
          apexlang_imp.raise_import_error(p_source => l_source);
      end;""";

  private static APEXLangCompilationResult compileGoodApp() {
    // The message supplier is evaluated only when the assertion fails, so alerts is built only
    // then.
    APEXLangCompilationResult result = JobApps.compiler().compile(JobApps.files(JobApps.sources()));
    assertEquals(0, result.getErrors().length, () -> JobApps.alerts(result));
    return result;
  }

  /** Fails unless every fragment occurs in the text, each after the one before. */
  private static void assertInOrder(String text, String... fragments) {
    // Each search starts just past the previous match, so fragments cannot overlap: "a", "a"
    // passes on "aa" but fails on "a".
    int from = 0;
    for (String fragment : fragments) {
      int at = text.indexOf(fragment, from);
      assertTrue(at >= 0, "missing after offset " + from + ": " + fragment + "\nin:\n" + text);
      from = at + fragment.length();
    }
  }

  /** Parameters are joined by ", \n"; one line per call makes the calls easy to compare. */
  private static String oneLinePerCall(String plsql) {
    return plsql.replace(", \n", ", ");
  }

  @Test
  void installScriptHasPreImportOneCallPerComponentPostImportAndHandler() {
    String plsql = oneLinePerCall(compileGoodApp().getPlsqlOutput());
    // The script runs in a SQL*Plus style client: substitution and echo are switched off, and any
    // SQL error exits with a rollback.
    assertTrue(plsql.startsWith("set define off verify off feedback off\nwhenever sqlerror exit sql.sqlcode rollback\ndeclare\n"), plsql);
    assertTrue(plsql.endsWith(BLOCK_END + "\n/\n\nset verify on feedback on define on\n"), plsql);
    assertInOrder(plsql,
        "begin\napexlang_imp.begin_import(",
        "p_central_theme_app_ids => null,",
        "p_component_import => false,",
        "p_subscription_mode => null,",
        "l_source := 'application.apx:1:0:app';\n"
            + "apexlang_imp.create_application(\np_id => 'DEMO', p_name => 'Demo', p_alias => 'DEMO', p_type => 'STANDARD');",
        "l_source := 'pages/p1-home.apx:1:0:page';\n"
            + "apexlang_imp.create_page(p_app_id => 'DEMO', p_id => 1, p_name => 'Home', p_alias => 'home', "
            + "p_requires_authentication => 'Y', p_mode => 'NORMAL');",
        "l_source := 'pages/p1-home.apx:5:2:region';\n"
            + "apexlang_imp.create_region(\np_page_id => '1', p_static_id => 'welcome', p_name => 'Welcome', "
            + "p_type => 'NATIVE_STATIC_CONTENT', p_sequence => 10);",
        "l_source := null;\napexlang_imp.end_import(p_component_import => false);\n" + BLOCK_END);
    // With limit -1 trailing empty pieces are kept, so pieces minus one counts the "\n/\n"
    // terminators; the script ends "\n/\n\nset …", giving 2 pieces and 1 block.
    assertEquals(1, plsql.split("\n/\n", -1).length - 1, "one block");
  }

  @Test
  void processorGetsTheWholeAppOrOnePageFile() throws Exception {
    APEXLangCompilationResult result = compileGoodApp();
    List<String> whole = new ArrayList<>();
    // A null file set asks for the whole application; under the default size limit it arrives as
    // one block.
    result.processPlSqlOutput(whole::add, null);
    assertEquals(1, whole.size());
    // The processor receives the block without its "\n/\n" terminator, which the script adds after
    // it.
    assertTrue(result.getPlsqlOutput().contains(whole.get(0) + "\n/\n"), whole.get(0));

    result.validateImportFileSet(Set.of("pages/p1-home.apx"));
    List<String> page = new ArrayList<>();
    // With only the page file, the script is a component import: begin_import and end_import get
    // true, and load_page comes before the page is created again.
    result.processPlSqlOutput(page::add, Set.of("pages/p1-home.apx"));
    assertEquals(1, page.size());
    String block = page.get(0);
    assertFalse(block.contains("create_application"), block);
    assertInOrder(block,
        "p_component_import => true,",
        "apexlang_imp.load_page(p_page_id => 1);",
        "l_source := 'pages/p1-home.apx:1:0:page';\napexlang_imp.create_page(",
        "l_source := 'pages/p1-home.apx:5:2:region';\napexlang_imp.create_region(",
        "apexlang_imp.end_import(p_component_import => true);\n" + BLOCK_END);
  }

  @Test
  void greatGrandparentHasToExistWhenItsFileIsLeftOutOfTheImport() throws Exception {
    // A new note type under regions, whose call tells whether its app has to exist.
    APEXLangCompiler compiler = JobApps.compiler(model -> {
      // Adds component type 5120 under 5110, the region type, so a note sits under region, page
      // and app; its API call binds :great_grandparent_has_to_exist, which for a note is whether
      // the app must already exist.
      ObjectNode note = model.with("componentTypes").putObject("5120").put("insertOrder", 52).put("defaultGroupId", "1");
      note.with("name").put("singular", "note").put("plural", "notes");
      note.with("parent").put("componentTypeId", "5110");
      note.with("api").put("expression", "apexlang_imp.create_note(p_app_has_to_exist => :great_grandparent_has_to_exist);");
    });
    APEXLangCompilationResult result = compiler.compile(JobApps.files(JobApps.sources("pages/p1-home.apx",
        JobApps.PAGE.replace("    }\n  )", "    }\n    note n (\n    )\n  )"))));
    assertEquals(0, result.getErrors().length, () -> JobApps.alerts(result));
    // In the full script the app is created in the same run, so the bind is false; when only the
    // page file is imported the app is outside the set and the bind becomes true.
    assertInOrder(result.getPlsqlOutput(), "apexlang_imp.create_note(p_app_has_to_exist => false);");
    List<String> page = new ArrayList<>();
    result.processPlSqlOutput(page::add, Set.of("pages/p1-home.apx"));
    assertInOrder(page.get(0), "apexlang_imp.create_note(p_app_has_to_exist => true);");
  }

  @Test
  void blocksSplitBetweenComponentsWhenTooLarge() throws Exception {
    APEXLangCompilationResult result = compileGoodApp();
    List<String> blocks = new ArrayList<>();
    // The size limit is static and shared, so finally resets it with null; 400 is far below the
    // whole script's length, which forces a split.
    Transpiler.setMaxAnonBlockSize(400);
    try {
      result.processPlSqlOutput(blocks::add, null);
    } finally {
      Transpiler.setMaxAnonBlockSize(null);
    }
    assertTrue(blocks.size() > 1, () -> String.join("\n====\n", blocks));
    String all = String.join("\n", blocks);
    // Each call must appear exactly once over all blocks, so a split neither loses nor repeats a
    // component; the parenthesis is escaped because split takes a regex.
    for (String call : List.of("begin_import(", "create_application(", "create_page(", "create_region(", "end_import(")) {
      assertEquals(1, all.split("apexlang_imp\\." + call.replace("(", "\\("), -1).length - 1, call);
    }
    for (String block : blocks) {
      // Every block begins with its own declare section, so each one can run alone.
      assertTrue(block.startsWith("declare\n  l_source varchar2(4000);\n  LF constant varchar2(1) := chr(10);\nbegin\n"), block);
      assertTrue(block.endsWith(BLOCK_END), block);
    }
    assertTrue(blocks.get(0).contains("begin_import("));
    assertTrue(blocks.get(blocks.size() - 1).contains("end_import("));
  }

  @Test
  void fileSetThatCannotBeImportedAloneIsRefused() throws Exception {
    // A file in the app that holds no component.
    Map<String, APEXAppFile> files = JobApps.files(JobApps.sources("notes/readme.txt", "not a component"));
    APEXLangCompilationResult result = JobApps.compiler().compile(files);
    assertEquals(0, result.getErrors().length, () -> JobApps.alerts(result));

    assertThrows(APEXLangIllegalFileImportSet.class, () -> result.validateImportFileSet(Set.of("notes/readme.txt")));
    List<String> blocks = new ArrayList<>();
    // processPlSqlOutput checks the set before producing anything and wraps the refusal as the
    // cause, even though the set also contains an importable page.
    APEXLangPlSqlBlockProcessingException e = assertThrows(APEXLangPlSqlBlockProcessingException.class,
        () -> result.processPlSqlOutput(blocks::add, Set.of("pages/p1-home.apx", "notes/readme.txt")));
    assertInstanceOf(APEXLangIllegalFileImportSet.class, e.getCause());
    assertTrue(blocks.isEmpty(), "nothing may reach the processor");
    // A path that is not in the compiled application is an IllegalArgumentException, not a refused
    // file set.
    assertThrows(IllegalArgumentException.class, () -> result.validateImportFileSet(Set.of("pages/p9.apx")));

    // Without a pre-import, no component type imports alone; a whole page family still does.
    APEXLangCompilationResult noPreImport = JobApps.compiler(model -> model.remove("preImport")).compile(files);
    assertThrows(APEXLangIllegalFileImportSet.class, () -> noPreImport.validateImportFileSet(Set.of("application.apx")));
    noPreImport.validateImportFileSet(Set.of("pages/p1-home.apx"));
  }

  @Test
  void importErrorIsMappedBackToFileLineAndColumn() {
    String plsql = compileGoodApp().getPlsqlOutput();
    // The database message carries a JSON object between two <<IMPORT-ERROR>> markers, with the
    // source file, line, column, token and the original ORA error; the ORA-06512 line after it is
    // stack text.
    String message = "ORA-20999: <<IMPORT-ERROR>>{\"filename\":\"pages/p1-home.apx\",\"line\":5,\"column\":2,"
        + "\"token\":\"region\",\"error\":\"ORA-00001: unique constraint violated\"}<<IMPORT-ERROR>>\nORA-06512: at line 30";
    List<String> logged = new ArrayList<>();
    // A handler on the Transpiler logger records what processImportError logs; it is removed in
    // finally so no later test sees it.
    Logger logger = Logger.getLogger(Transpiler.class.getName());
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    logger.addHandler(handler);
    APEXLangSyntaxError error;
    try {
      error = APEXLangCompiler.processImportError(new Exception(message), plsql);
    } finally {
      logger.removeHandler(handler);
    }
    assertEquals(APEXLangSyntaxError.ErrorType.PLSQL_ERROR, error.getErrorType());
    // toString is file:line:column: followed by the inner ORA message only.
    assertEquals("pages/p1-home.apx:5:2: ORA-00001: unique constraint violated", error.toString());
    assertEquals("region", error.getOffendingSymbol());
    // The failing call is found through its l_source line and logged.
    assertEquals(1, logged.size());
    assertInOrder(logged.get(0), "Calling:\napexlang_imp.create_region(", "p_static_id => 'welcome'");
    // The logged call is cut off at the next statement, so the end_import that follows the region
    // call is not included.
    assertFalse(logged.get(0).contains("end_import"), logged.get(0));
  }

  @Test
  void importErrorWithoutMarkerKeepsTheCleanedMessage() {
    // Without markers the blank line and the force_print line are dropped; with no file, line or
    // column the prefix becomes ":0:0:".
    APEXLangSyntaxError plain = APEXLangCompiler.processImportError(new Exception("ORA-1\n\nforce_print\nline 2\n"), (String) null);
    assertEquals(":0:0: ORA-1\nline 2", plain.toString());
    assertEquals(APEXLangSyntaxError.ErrorType.PLSQL_ERROR, plain.getErrorType());
    // Text between markers that is not valid JSON gives null, as does a null exception.
    assertNull(APEXLangCompiler.processImportError(new Exception("x <<IMPORT-ERROR>>{bad<<IMPORT-ERROR>>"), (String) null));
    assertNull(APEXLangCompiler.processImportError(null, (String) null));
  }
}
