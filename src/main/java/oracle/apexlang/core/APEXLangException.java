package oracle.apexlang.core;

/**
 * A checked error raised while reading or checking APEXLang input.
 */
public class APEXLangException extends Exception {

    public APEXLangException(String message) {
        super(message);
    }
}
