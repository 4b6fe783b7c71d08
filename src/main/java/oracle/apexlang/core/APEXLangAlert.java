package oracle.apexlang.core;

import java.util.List;

/**
 * Common information of an error or warning found while compiling: where it is, its message,
 * the offending text and optional suggestions. The suggestion list is stored as given and may
 * be null.
 */
public abstract class APEXLangAlert {
    private final int line;
    private final int column;
    private final String msg;
    // An extra position: a column, a lexer start index or a range start, depending on the caller.
    private final int charPositionInLine;
    private final String offendingSymbol;
    private final int startCharIndex;
    private final int endCharIndex;
    private final String filename;
    private final List<APEXLangSuggestion> suggestions;

    protected APEXLangAlert(int line, int column, String msg, int charPositionInLine, String offendingSymbol,
                            int startCharIndex, int endCharIndex, String filename,
                            List<APEXLangSuggestion> suggestions) {
        this.line = line;
        this.column = column;
        this.msg = msg;
        this.charPositionInLine = charPositionInLine;
        this.offendingSymbol = offendingSymbol;
        this.startCharIndex = startCharIndex;
        this.endCharIndex = endCharIndex;
        this.filename = filename;
        this.suggestions = suggestions;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMsg() {
        return msg;
    }

    public int getCharPositionInLine() {
        return charPositionInLine;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    public int getStartCharIndex() {
        return startCharIndex;
    }

    public int getEndCharIndex() {
        return endCharIndex;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * A new Range built from the start and end character indexes.
     */
    public Range getRange() {
        return new Range(startCharIndex, endCharIndex);
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return suggestions;
    }

    @Override
    public String toString() {
        return filename + ":" + line + ":" + column + ": " + msg;
    }
}
