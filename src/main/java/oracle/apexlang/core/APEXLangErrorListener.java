package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.LexerNoViableAltException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Collects syntax errors instead of failing, so all of a file's errors are reported together.
 */
class APEXLangErrorListener extends BaseErrorListener {
    private static final Logger LOGGER = Logger.getLogger(APEXLangErrorListener.class.getName());

    private ArrayList<APEXLangSyntaxError> errors;
    private String filename;

    APEXLangErrorListener(String filename) {
        this.filename = filename;
        this.errors = new ArrayList<>();
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        Token token = (Token) offendingSymbol;

        // With no token this is a lexer error, and e is cast to LexerNoViableAltException. The
        // error keeps the lexer start index and a zero token range.
        if (token == null) { // invalid character => lexer error not parser error!
            // TODO convert this into warning or filter out in ParserBaseListener
            LexerNoViableAltException exp = (LexerNoViableAltException) e;
            int start = exp.getStartIndex();
            errors.add(new APEXLangSyntaxError(line, charPositionInLine, msg, start, msg, 0, 0, filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
        } else {
            // ToDo find a way to use antlr recognition services in order to provide suggestions for common spelling mistakes like in subl
            // check out the class org.antlr.v4.runtime.Parser and its superclass org.antlr.v4.runtime.Recognizer
            errors.add(new APEXLangSyntaxError(line, charPositionInLine, "Invalid token: " + token.getText(), 0, msg, token.getStartIndex(), token.getStopIndex(), filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
        }
    }

    /**
     * Returns the live list; later syntax errors still appear in it.
     */
    ArrayList<APEXLangSyntaxError> getErrors() {
        return errors;
    }
}
