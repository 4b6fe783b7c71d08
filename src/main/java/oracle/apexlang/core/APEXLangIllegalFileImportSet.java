package oracle.apexlang.core;

/**
 * Simple exception class to ensure that illegal combinations of file importSet are detected
 * 
 */
public class APEXLangIllegalFileImportSet extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public APEXLangIllegalFileImportSet(String message) {
        super(message);
    }
}
