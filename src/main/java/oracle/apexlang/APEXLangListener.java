package oracle.apexlang;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import oracle.apexlang.antlr.APEXLangBaseListener;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.ComponentGroup;
import oracle.apexlang.core.ParsingUtil;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Walks the parse tree and builds one RawComponent per component, keeping a stack so that
 * parameters and groups attach to the innermost component being entered.
 */
public class APEXLangListener extends APEXLangBaseListener {


    /*
     *  Instance variables
     */
    private List<APEXLangSyntaxError> errors;   // List of errors found in the parse. This is an output variable and is populated as the listener interacts with the parser.
    private String filename;                    // The file name of the source file. This is provided to the listener in order to be able to reference the originating source file to the user when errors are found.
    private List<RawComponent> rawComponents;
    /**
     * The top of this stack is the component whose body is being processed. enterComponent pushes
     * and exitComponent pops, so it is empty again once the walk has finished.
     */
    private Stack<RawComponent> currentRawComponentStack;


    /*
     *  getters and setters
     */

    /**
     * getErrors - return any list of errors that were found during the parse.
     */
    public List<APEXLangSyntaxError> getErrors(){ return this.errors; }

    public List<RawComponent> getRawComponents(){ return rawComponents; }


    /**
     * Constructor
     */
    public APEXLangListener(String filename) {
        this.filename = filename;
        this.errors = new ArrayList<APEXLangSyntaxError>();
        this.rawComponents = new ArrayList<>();
        this.currentRawComponentStack = new Stack<>();
    }

    /*
     *  Private methods
     */

    /**
     * addParameter - Helper method to add either a single value or a list of values
     * @param terminalNode  The parameter syntax node of the AST
     * @param groupName     The group name (if any) for the parsed parameter
     * @param isArray       A boolean value to indicate if the current parameter is a regular value or an array
     */
    private void addParameter(TerminalNode terminalNode, String groupName, boolean isArray){
        // A parameter line may carry only one of its two token kinds, so a missing node adds
        // nothing.
        if (terminalNode == null) return;
        Token t = terminalNode.getSymbol();

        String value;
        ParsingUtil.ParseResult propResult = ParsingUtil.parseProperty(t);
        boolean isComplexType = propResult.isComplexType();
        if (isComplexType){
            List<ParsingUtil.ParseResult> entryResults = ParsingUtil.parseComplexType(t);
            // Log any parsing errors of the entries
            entryResults.stream().forEach(r -> {
                ParsingUtil.logError(r, errors, filename);
            });
            // Drops the first and last character of the parsed value, so a 5-character value keeps
            // its middle 3. This assumes the value is non-null and at least 2 characters long.
            value = propResult.getValue().substring(1, propResult.getValue().length() -1);

        } else if (isArray) {
            // Entries are joined one per line, and a null entry becomes an empty line so positions
            // are kept. For example, "a", null, "b" gives "a\n\nb".
            List<ParsingUtil.ParseResult> entryResults = ParsingUtil.parseArrayProperty(t);
            value = entryResults.stream()
                    .map(r -> (r.getValue() == null) ? "" : r.getValue())
                    .collect(Collectors.joining("\n"));
            // Log any parsing errors of the entries
            entryResults.stream().forEach(r -> {
                ParsingUtil.logError(r, errors, filename);
            });
        } else {
            value = propResult.getValue();
            ParsingUtil.logError(propResult, errors, filename);
        }


        RawParameter parameter = new RawParameter(
                propResult.getKey(),
                value,
                groupName,
                t,
                isArray,
                isComplexType
                );
//      Add the parameter to the current component definition that we are processing
        RawComponent topComponent = currentRawComponentStack.peek();
        topComponent.addRawParameter(parameter);


    }

    /**
     * handleComponentExit - helper method to clean up on exit of a component
     */
    private void handleComponentExit(){
        // remove the top component
        currentRawComponentStack.pop();
    }



    /*
     *  Overridden methods
     */

    /**
     * Handler for Component entry. This is used to process the incoming component and pull out the meaningful
     * components from the Component structure (albeit in an unstructured/raw form).
     *
     * @param ctx the parse tree
     */
    @Override
    public void enterComponent(APEXLangParser.ComponentContext ctx) {
        Integer rangeStart = ctx.getStart().getStartIndex();
        // The range runs from the start index of the first token to the stop index of the last,
        // with both ends inclusive.
        Integer rangeEnd = ctx.getStop().getStopIndex();
        Integer line = ctx.getStart().getLine();
        Integer column = ctx.getStart().getCharPositionInLine();
        TerminalNode declarationNode = ctx.COMPONENT_DECLARATION();
        RawComponent parentRawComponent = null;
        // A top-level component has a null parent.
        if (!currentRawComponentStack.isEmpty()) {
            parentRawComponent = currentRawComponentStack.peek();
        }
        // These defaults are kept when the component has no declaration token.
        String componentTypeName = "";
        String externalIdValue = "";
        Range idRange = null;
        Range idKeyRange = null;
        Range idValueRange = null;

        /*
         *  Get the declaration details (type name and optional ID) details
         */
        if (declarationNode != null){
            ParsingUtil.ParseResult parseResult = ParsingUtil.parseComponentDeclaration(declarationNode.getSymbol());
            componentTypeName = parseResult.getKey();
            idRange = parseResult.getFullRange();
            idKeyRange = parseResult.getKeyRange();
            idValueRange = parseResult.getValueRange();
            externalIdValue = parseResult.getValue();
            ParsingUtil.logError(parseResult, errors, filename);
        }

        /*
         *  Create the RawComponent item and add any parameters etc to it.
         *
         *  1. Create the RawComponent
         *  2. Push it to the stack
         *  3. Add it to the list of RawComponent items that need to be returned for the consumer to process
         *  4. Process all parameters and set them within this RawComponent object
         */
        RawComponent rawComponent = new RawComponent(
                componentTypeName, filename,
                line, column,
                rangeStart, rangeEnd,
                parentRawComponent, externalIdValue,
                idRange, idKeyRange, idValueRange
        );


        // Must be pushed before the parameters below are processed, since addParameter peeks the
        // stack to find its owner. Children are entered after this method returns, so they see
        // this component as their parent.
        currentRawComponentStack.push(rawComponent);
        // Components are listed in entry order, with each parent before its children.
        rawComponents.add(rawComponent);


        /*
         * Process all parameters within this component so that we can add it to the current parameter list
         */
        APEXLangParser.ComponentBodyContext bodyCtx = ctx.componentBody();
        if (bodyCtx != null){
            // Both token kinds are checked, so a line holding each adds two parameters.
            for (APEXLangParser.ParamLineContext paramCtx : bodyCtx.paramLine()) {
                TerminalNode arrayNode = paramCtx.ARRAY();
                if (arrayNode != null) {
                    addParameter(arrayNode, null, true);
                }
                TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
                if (paramNode != null) {
                    addParameter(paramNode, null, false);
                }
            }
        }
    }

    /**
     * Handler for component exit
     * @param ctx the parse tree
     */
    @Override
    public void exitComponent(APEXLangParser.ComponentContext ctx) {
        handleComponentExit();
    }


    /**
     * A listener handler for parsing component body group elements
     *
     * @param ctx the parse tree
     */

    @Override
    public void enterComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx) {
        TerminalNode groupStart = ctx.GROUP_IDENTIFICATION();
        String groupToken = groupStart.getText();
        // Keeps all but the last character and then trims. An 8-character token gives at most a
        // 7-character name.
        groupToken = groupToken.substring(0, groupToken.length() -1).trim(); // remove the trailing delimiter and whitespace from the group name
        TerminalNode groupEnd = ctx.CLOSE_GROUP();
        // The group itself is recorded only when it is closed, but its parameters below are added
        // with the group name either way.
        if (groupEnd != null) {
            RawComponent topComponent = currentRawComponentStack.peek();
            int start = groupStart.getSymbol().getStartIndex();
            int end = groupEnd.getSymbol().getStopIndex();
            // Converts the inclusive stop index to an exclusive end. A start of 10 and a stop of
            // 40 give Range(10, 41).
            Range range = new Range(start, end + 1);
            // Measures the trimmed name from the token start. A 3-character name at 10 gives
            // Range(10, 13).
            Range nameRange = new Range(start, start + groupToken.length());
            ComponentGroup grp = new ComponentGroup(groupToken, range, nameRange);
            topComponent.addComponentGroup(grp);
        }
        for (APEXLangParser.ParamLineContext paramCtx : ctx.paramLine()) {
            TerminalNode arrayNode = paramCtx.ARRAY();
            if (arrayNode != null) {
                addParameter(arrayNode, groupToken, true);
            }
            TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
            if (paramNode != null) {
                addParameter(paramNode, groupToken, false);
            }
        }
    }


}
