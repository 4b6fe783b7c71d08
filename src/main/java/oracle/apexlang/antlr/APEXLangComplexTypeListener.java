package oracle.apexlang.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link APEXLangComplexTypeParser}.
 */
public interface APEXLangComplexTypeListener extends ParseTreeListener {
  /**
   * Enter a parse tree produced by {@link APEXLangComplexTypeParser#program}.
   * @param ctx the parse tree
   */
  void enterProgram(APEXLangComplexTypeParser.ProgramContext ctx);
  /**
   * Exit a parse tree produced by {@link APEXLangComplexTypeParser#program}.
   * @param ctx the parse tree
   */
  void exitProgram(APEXLangComplexTypeParser.ProgramContext ctx);
  /**
   * Enter a parse tree produced by {@link APEXLangComplexTypeParser#padded_component}.
   * @param ctx the parse tree
   */
  void enterPadded_component(APEXLangComplexTypeParser.Padded_componentContext ctx);
  /**
   * Exit a parse tree produced by {@link APEXLangComplexTypeParser#padded_component}.
   * @param ctx the parse tree
   */
  void exitPadded_component(APEXLangComplexTypeParser.Padded_componentContext ctx);
  /**
   * Enter a parse tree produced by {@link APEXLangComplexTypeParser#paramLine}.
   * @param ctx the parse tree
   */
  void enterParamLine(APEXLangComplexTypeParser.ParamLineContext ctx);
  /**
   * Exit a parse tree produced by {@link APEXLangComplexTypeParser#paramLine}.
   * @param ctx the parse tree
   */
  void exitParamLine(APEXLangComplexTypeParser.ParamLineContext ctx);
}
