package oracle.apexlang.core;

/**
 * Receives each PL/SQL block of a compilation output, one block per call.
 */
@FunctionalInterface
public interface APEXLangPlSqlBlockProcessor {

    void call(String plsqlBlock) throws APEXLangPlSqlBlockProcessingException;
}
