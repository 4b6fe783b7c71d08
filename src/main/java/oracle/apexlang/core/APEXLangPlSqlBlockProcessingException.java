package oracle.apexlang.core;

/**
 * Raised when a PL/SQL block cannot be produced or processed.
 */
public class APEXLangPlSqlBlockProcessingException extends Exception {

    public APEXLangPlSqlBlockProcessingException(Throwable cause) {
        super(cause);
    }
}
