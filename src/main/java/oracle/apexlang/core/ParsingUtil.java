package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Static helpers that split ApexLang token text into keys and values, strip quoting and escapes,
 * and record source ranges and errors without stopping at the first error.
 */
public class ParsingUtil {

    /**
     * Ranges hold absolute character offsets in the source, counted from the token start index.
     * Fields are written only inside this class.
     */
    @Getter
    public static class ParseResult {
        private String key;
        private String value;
        private int line;
        private int column;
        private Range fullRange;
        private Range keyRange;
        private Range valueRange;
        // true when the value starts with {, ends with } and contains a new line
        private boolean isComplexType;
        // May be enquoted.  The string contents could be surrounded with ""
        private boolean isEnquoted;

        // Error messages that arise during parsing.
        private String errorMessage;
        private String keyErrorMessage;
    }

    /**
     * The key is either a quoted run, which the lazy match ends at the first `":`, or a run with
     * no spaces and no colon. The colon must follow the key directly. DOTALL lets the value span
     * lines. Example: `  label: "Name"` gives key `label` and value `"Name"`.
     */
    private static final Pattern PROPERTY_DECLARATION_PATTERN =
            Pattern.compile(
                    "^\\s*" +          // skip leading white space
                            "(\".*?\"|" +      // match a string surrounded with double quotes, OR
                            "[^\\s:]+)" +      // match a group of non-space, non-colon characters
                            ":\\s*" +          // gobble back separator and any spaces
                            "(.*)"             // match anything
                    , Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Group 1 is the indentation and group 2 is the entry. A line of only whitespace does not
     * match.
     */
    private static final Pattern ARRAY_ENTRY_PATTERN =
            Pattern.compile(
                    "^(\\s*)" +        // match any leading whitespace
                            "([^\\s].*)$",     // match at least one non-whitespace character followed by anything
                    Pattern.DOTALL);

    /**
     * Used with matches(), so the whole text must end at the open parenthesis. Group 2 is absent
     * when only the identifier comes before it. Example: `region "Main" (` gives `region` and
     * `"Main"`.
     */
    private static final Pattern COMPONENT_DECLARATION_PATTERN =
            Pattern.compile(
                    "^\\s*" +          // skip leading white space
                            "(\\S+)" +         // match identifier
                            "\\s+" +           // gobble back separator and any spaces
                            "(?:(.*?\\S)\\s+)?" + // match component property optional
                            "\\("              // stop at open parenthesis
            );

    /**
     * Unquoted text splits at the first colon, or -1 if there is none. Quoted text splits at the
     * colon after the first `":` whose quote is not escaped by a backslash. For `"a\":b": c` the
     * result is 7.
     * If no `":` is found, the result is 0.
     */
    private static int findSeparatorIndex(String nodeText) {
        int separatorIndex = nodeText.indexOf(":");
        if (nodeText.startsWith("\"")) {
            int lastQuoteIndex = 1;
            int possibleClosingQuote;
            while (true) {
                possibleClosingQuote = nodeText.indexOf("\":", lastQuoteIndex);
                // The quote is escaped only when an odd run of backslashes comes right before it;
                // an even run is escaped backslashes, as in `"a\\": b`.
                int backslashIndex = possibleClosingQuote - 1;
                while (backslashIndex > 0 && nodeText.charAt(backslashIndex) == '\\') {
                    backslashIndex--;
                }
                if (possibleClosingQuote == -1 || (possibleClosingQuote - backslashIndex) % 2 == 1) {
                    break;
                }
                // A possible closing quote was escaped.  Carry
                // on searching
                lastQuoteIndex = possibleClosingQuote + 1;
            }
            separatorIndex = possibleClosingQuote + 1;
        }
        return separatorIndex;
    }

    /**
     * `{\n a: 1\n}` is complex. `{a: 1}` is not, because it has no newline.
     */
    private static boolean isComplexType(String value) {
        return value.startsWith("{") && value.endsWith("}") && value.indexOf("\n") > 0;
    }

    /**
     * Helper function to create RawParameter object with default value
     *
     * @param terminalNode terminal node
     * @param groupName    group name
     * @return RawParameter
     */
    public static RawParameter contentParser(TerminalNode terminalNode, String groupName) {
        Token token = terminalNode.getSymbol();
        String nodeText = terminalNode.getText();
        int separatorIndex = findSeparatorIndex(nodeText);

        String key = nodeText.substring(0, separatorIndex).trim();
        // The value is resolved before the brace check, so an enquoted `"{\n}"` is also treated as
        // complex. Resolution errors fall back to the trimmed raw text.
        String value = normalizeComplexTypeValue(nodeText.substring(separatorIndex + 1, nodeText.length()));
        boolean isComplexType = false;

        // if value is complex type, trim the { and }
        if (isComplexType(value)) {
            // Only the outer braces are removed. Inner newlines stay.
            value = value.substring(1, value.length() - 1);
            isComplexType = true;
        }

        return new RawParameter(key, value, groupName, token, false, isComplexType);
    }

    /**
     * Helper function to create RawParameter object with array value
     *
     * @param terminalNode terminal node
     * @param groupName    groupName
     * @return RawParameter
     */
    public static RawParameter contentParserArray(TerminalNode terminalNode, String groupName) {
        Token token = terminalNode.getSymbol();
        String nodeText = terminalNode.getText();
        int separatorIndex = findSeparatorIndex(nodeText);

        String key = nodeText.substring(0, separatorIndex).trim();
        // The first line (key) and the last line (closing line) are dropped. `items: [\n a\n b\n]`
        // gives `a\nb`. The text must split into at least two lines, or Arrays.stream throws.
        String[] lines = nodeText.split("\n");

        String[] list = Arrays.stream(lines, 1, lines.length - 1)
                // Resolve and trim each line
                .map(s -> normalizeComplexTypeValue(s))
                .toArray(String[]::new);

        String value = String.join("\n", list);
        return new RawParameter(key, value, groupName, token, true, false);
    }

    /**
     * Helper function to create RawParameter object (object in array type)
     *
     * @param terminalNode terminal node
     * @return RawParameter
     */
    public static RawParameter contentParserObject(TerminalNode terminalNode) {
        Token token = terminalNode.getSymbol();
        String nodeText = terminalNode.getText();
        int separatorIndex = findSeparatorIndex(nodeText);

        String key = nodeText.substring(0, separatorIndex).trim();
        String value = normalizeComplexTypeValue(nodeText.substring(separatorIndex + 1, nodeText.length()));
        boolean isComplexType = false;

        // if value is complex type, trim the { and }
        if (isComplexType(value)) {
            value = value.substring(1, value.length() - 1);
            isComplexType = true;
        }
        // An empty group name maps under `.key`, which is distinct from a null group.
        return new RawParameter(key, value, "", token, false, isComplexType);
    }

    /**
     * Never throws APEXLangException. Parse errors are left to the parseSource path.
     */
    private static String normalizeComplexTypeValue(String value) {
        try {
            return resolveTextValue(value);
        } catch (APEXLangException ee) {
            return value == null ? null : value.trim();
        }
    }

    /**
     * Helper function that adds the errors of the parseResult to the given list
     *
     * @param parseResult ParseResult
     * @param errors      List of APEXLangSyntaxError
     * @param filename    ApexLang file name
     */
    public static void logError(ParseResult parseResult, List<APEXLangSyntaxError> errors, String filename) {
        // Key and value errors are independent, so one result can add two errors. A missing range
        // is reported as 0 to 0.
        if (parseResult.getKeyErrorMessage() != null) {
            int start = 0;
            int end = 0;

            Range range = parseResult.getKeyRange();
            if (range != null) {
                start = range.getStart();
                end = range.getEnd();
            }
            errors.add(new APEXLangSyntaxError(parseResult.getLine(), parseResult.getColumn(),
                    parseResult.getKeyErrorMessage(),
                    parseResult.getColumn(),
                    parseResult.getKey(),
                    start,
                    end,
                    filename,
                    APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                    null));
        }

        if (parseResult.getErrorMessage() != null) {
            int start = 0;
            int end = 0;

            Range range = parseResult.getValueRange();
            if (range != null) {
                start = range.getStart();
                end = range.getEnd();
            }
            errors.add(new APEXLangSyntaxError(parseResult.getLine(), parseResult.getColumn(),
                    parseResult.getErrorMessage(),
                    parseResult.getColumn(),
                    parseResult.getValue(),
                    start,
                    end,
                    filename,
                    APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                    null));
        }
    }

    /**
     * Parse property
     *
     * @param token token
     * @return ParseResult
     */
    public static ParseResult parseProperty(Token token) {
        String nodeText = token.getText();
        int line = token.getLine();
        int column = token.getCharPositionInLine();
        // The start index is added to match positions so ranges are absolute.
        int tokenStart = token.getStartIndex();

        return parseSource(nodeText, PROPERTY_DECLARATION_PATTERN,
                line, column, tokenStart, null);
    }

    /**
     * Parse array (property) by lines
     *
     * @param token token
     * @return a list of parseResult
     */
    public static List<ParseResult> parseArrayProperty(Token token) {
        List<ParseResult> results = new ArrayList<>();
        String nodeText = token.getText();
        int line = token.getLine();

        String[] lines = nodeText.split("\n");
        int offset = token.getStartIndex();
        for (int i = 1; i < lines.length - 1; i++) {
            // Moves to the start of line i. The +1 is the newline removed by split. A token at 100
            // whose first line is `items: [` puts line 1 at 109.
            offset += lines[i - 1].length() + 1;
            ParseResult parseResult =
                    parseSource(lines[i], ARRAY_ENTRY_PATTERN, 0, 0, offset, null);
            // Fix the line and column
            parseResult.line += line + i;
            // Group 1 holds the indentation, so the key length is the column. An unmatched line
            // keeps a null key, gets column 0 and a null value, and is still added.
            parseResult.column = parseResult.key == null ? 0 : parseResult.key.length();
            // The indentation is not a key, so the key and its range are cleared.
            parseResult.key = null;
            parseResult.keyRange = null;
            results.add(parseResult);
        }
        return results;
    }

    /**
     * Parse component declaration
     *
     * @param token token
     * @return ParseResult
     */
    public static ParseResult parseComponentDeclaration(Token token) {
        String nodeText = token.getText();
        int line = token.getLine();
        int column = token.getCharPositionInLine();
        int tokenStart = token.getStartIndex();

        return parseSource(nodeText,
                COMPONENT_DECLARATION_PATTERN,
                line,
                column,
                tokenStart,
                "^.*\\s+.*$");
    }

    /**
     * Parse items for complex type
     *
     * @param token token
     * @return list of parseresult
     */
    public static List<ParseResult> parseComplexType(Token token) {
        List<ParseResult> results = new ArrayList<>();
        String nodeText = token.getText();
        int line = token.getLine();

        String[] lines = nodeText.split("\n");
        int offset = token.getStartIndex();
        for (int i = 1; i < lines.length - 1; i++) {
            offset += lines[i - 1].length() + 1;
            ParseResult parseResult =
                    parseSource(lines[i], PROPERTY_DECLARATION_PATTERN, line + i, 0, offset, null);
            // Lines that do not match, such as blank lines or lines with no colon, are skipped
            // silently.
            if (parseResult.key != null && parseResult.value != null) {
                results.add(parseResult);
            }
        }
        return results;
    }

    private static ParseResult parseSource(String text,
                                           Pattern pattern,
                                           int sourceLine,
                                           int sourceColumn,
                                           int sourceOffset,
                                           String requiresEnquoting) {
        ParseResult result = new ParseResult();
        result.line = sourceLine;
        result.column = sourceColumn;

        Matcher matcher = pattern.matcher(text);
        // With no match, only line and column are set. Key, value and ranges stay null.
        if (matcher.matches()) {

            String key = matcher.group(1);
            try {
                // A bad key is kept raw with its message, so parsing continues.
                result.key = resolveText(key, null);
            } catch (APEXLangException e) {
                // If the key isn't valid it will get reported later.
                // Make some attempt at making progress regardless.
                result.key = key;

                // Make an error available to ApexLang.
                result.keyErrorMessage = e.getMessage();
            }

            String value = matcher.group(2);
            // Null only when an optional group did not take part, as in a component declaration
            // with no property.
            if (value != null) {
                value = value.trim();
                // Ranges use the untrimmed group. Leading spaces were consumed by `\s*`, so only
                // trailing whitespace can fall inside valueRange.
                result.fullRange = new Range(sourceOffset + matcher.start(1),
                        sourceOffset + matcher.end(2));
                result.keyRange = new Range(sourceOffset + matcher.start(1),
                        sourceOffset + matcher.end(1));
                result.valueRange = new Range(sourceOffset + matcher.start(2),
                        sourceOffset + matcher.end(2));

                // Both flags are read from the text before resolveText strips the quotes, so
                // isEnquoted records whether quotes were written.
                result.isComplexType = isComplexType(value);

                result.isEnquoted = isEnquotedValue(value);

                try {
                    result.value = resolveText(value, requiresEnquoting);
                } catch (APEXLangException e) {
                    // Make some attempt to make progress.
                    result.value = value;

                    // Make an error available to ApexLang.
                    result.errorMessage = e.getMessage();
                }
            } else {
                // The value is empty and the ranges stay null.
                result.value = "";
            }
        }
        return result;
    }

    /**
     * A lone `"` has length 1 and is not enquoted. Null gives false.
     */
    public static boolean isEnquotedValue(String text) {
        if (text == null) return false;

        String trimmedText = text.trim();

        return trimmedText.startsWith("\"")
                && trimmedText.endsWith("\"")
                && trimmedText.length() > 1;
    }

    /**
     * Helper function that automatically trim the text and calls resolveText
     *
     * @param text text to resolve
     * @return resolved text value
     * @throws APEXLangException if the text is not validly enquoted or escaped
     */
    public static String resolveTextValue(String text) throws APEXLangException {
        // Trimming first stops surrounding whitespace from hiding the quotes.
        if (text == null) return null;
        return resolveText(text.trim(), null);
    }

    /**
     * Resolves an enquoted string or a multiline text block to its contents,
     * validating and removing escapes.
     *
     * @param text              text to resolve
     * @param requiresEnquoting pattern of unquoted values that must be enquoted, or null
     * @return resolved text
     * @throws APEXLangException if the text is not validly enquoted or escaped
     */
    private static String resolveText(String text, String requiresEnquoting) throws APEXLangException {
        String resolved = text;

        // Requiring more than one character keeps a lone `"` from counting as both the opening and
        // the closing quote.
        if (resolved.startsWith("\"") && resolved.endsWith("\"") && resolved.length() > 1) {
            // Node is an enquoted string.
            resolved = resolved.substring(1, resolved.length() - 1);

            // Keep it lightweight if there are no escapes in the string.
            // This is the common case.
            if (resolved.contains("\"") || resolved.contains("\\")) {

                StringBuilder sb = new StringBuilder();
                // Stepping by code point keeps supplementary characters whole.
                for (int i = 0, cp; i < resolved.length(); i+= Character.charCount(cp)) {
                    cp = resolved.codePointAt(i);
                    if (cp == '"') {
                        // At this point an enquoted string must not contain
                        // an unescaped "
                        throw new APEXLangException("Unescaped \" in an enquoted string.  Replace with \\\".");
                    } else if (cp == '\\') {
                        // Parse escaped sequence.  At this point only \\ and \" are valid.
                        cp = '!'; // This will end up throwing an exception unless the following is found!!
                        // Steps past the backslash, which is one char. If nothing follows, cp
                        // stays `!` and the check throws. `a\"b` resolves to `a"b`.
                        i+= Character.charCount(cp);
                        if (i < resolved.length()) {
                            cp = resolved.codePointAt(i);
                        }
                        if (cp != '\\' && cp != '"') {
                            throw new APEXLangException("Unescaped \\ in an enquoted string.  Replace with \\\\.");
                        }
                    }
                    // Appends the escaped character itself, without its backslash.
                    sb.append(Character.toChars(cp));
                }

                resolved = sb.toString();
            }
        } else if (resolved.startsWith("```") && resolved.endsWith("```") && resolved.length() > 6) {
            // Node is a multiline text block.
            if (!resolved.contains("\n")) {
                throw new APEXLangException("``` should only be used to surround a multiline text block.");
            }

            // Needs a preceding non-backslash character and at least one character after. So the
            // opening ``` at index 0 and the closing ``` at the end never match. The delimiters
            // remain in the returned text.
            Pattern p = Pattern.compile("[^\\\\]```.+", Pattern.DOTALL | Pattern.MULTILINE);
            Matcher m = p.matcher(resolved);
            if (m.find()) {
                throw new APEXLangException("Unescaped ``` in a multiline text block.  Replace with \\```.");
            }

            if (resolved.contains("\\```")) {
                // Regex form of a literal backslash followed by ```.
                resolved = resolved.replaceAll("\\\\```", "```");
            }
        } else {
            if (requiresEnquoting != null) {
                // String.matches tests the whole value, not a part of it.
                if (resolved.matches(requiresEnquoting)) {
                    // Node is not a string but it looks like it should be.
                    throw new APEXLangException("String value must be surrounded with double quotes.");
                }
            }
        }

        return resolved;
    }

    /**
     * Splits on `/`. A segment starting with `"` may contain `/` and the escapes `\\` and `\"`.
     * `"a/b"/c` gives [a/b, c]. `a//b` gives [a, , b]. `a/` gives [a]. Empty input gives an empty
     * list.
     */
    public static List<String> parseReference(String referenceText) throws APEXLangException {
        // Split the string on /, understanding that the string may be enquoted and/or escaped.
        List<String> values = new ArrayList<>();
        int i = 0;
        StringBuilder sb = new StringBuilder();
        boolean start = true;
        boolean enquoted = false;
        while (i < referenceText.length()) {
            int cp = referenceText.codePointAt(i);

            // Only a quote at the start of a segment opens quoting. A quote elsewhere is literal.
            if (start) {
                if (cp == '"') {
                    enquoted = true;
                    i+= Character.charCount(cp);
                    if (i >= referenceText.length()) {
                        throw new APEXLangException("Unterminated enquoted reference segment.");
                    } else {
                        cp = referenceText.codePointAt(i);
                    }
                }
            }
            start = false;

            if (enquoted) {
                if (cp == '"') {
                    // Characters after the closing quote, up to `/`, are appended unquoted.
                    enquoted = false;
                } else {
                    if (cp == '\\') {
                        // Parse escaped sequence.  At this point only \\ and \" are valid.
                        cp = '!'; // This will end up throwing an exception unless the following is found!!
                        i+= Character.charCount(cp);
                        if (i < referenceText.length()) {
                            cp = referenceText.codePointAt(i);
                        }
                        if (cp != '\\' && cp != '"') {
                            throw new APEXLangException("Unescaped \\ in an enquoted string.  Replace with \\\\.");
                        }
                    }
                    sb.append(Character.toChars(cp));
                }
                i+= Character.charCount(cp);
                // Input that ends inside quotes throws instead of adding a segment.
                if (i == referenceText.length()) {
                    // The last reference segment.
                    if (enquoted) {
                        throw new APEXLangException("Unterminated enquoted reference segment.");
                    } else {
                        values.add(sb.toString());
                    }
                }
            } else if (cp == '/') {
                // A trailing `/` leaves no final segment, because the loop ends before one is
                // added.
                values.add(sb.toString());
                start = true;
                sb = new StringBuilder();
                i+= Character.charCount(cp);
            } else {
                sb.append(Character.toChars(cp));
                i+= Character.charCount(cp);
                if (i == referenceText.length()) {
                    // The last reference segment.
                    values.add(sb.toString());
                }
            }

        }

        return values;
    }
}
