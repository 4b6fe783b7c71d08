/*
 * Walks an ANTLR parse tree of components and collects a flat list of RawComponent objects in
 * entry order, each linked to its enclosing component. A stack tracks nesting: enterComponent
 * pushes and exitComponent pops. Every parameter line, inside or outside a named group, is
 * attached to the component on top of the stack. Problems found in declarations and parameter
 * lines are gathered as syntax errors rather than thrown.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import oracle.apexlang.antlr.APEXLangBaseListener;
import oracle.apexlang.antlr.APEXLangParser;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

class APEXLangListener extends APEXLangBaseListener {

    private List<APEXLangSyntaxError> errors;
    private String filename;
    private List<RawComponent> rawComponents;
    /**
     * peek on an empty stack throws EmptyStackException, so parameters and groups can only be
     * recorded while a component is open.
     */
    private Stack<RawComponent> currentRawComponentStack;

    APEXLangListener(String filename) {
        this.filename = filename;
        this.errors = new ArrayList<>();
        this.rawComponents = new ArrayList<>();
        this.currentRawComponentStack = new Stack<>();
    }

    List<APEXLangSyntaxError> getErrors() {
        return errors;
    }

    List<RawComponent> getRawComponents() {
        return rawComponents;
    }

    /**
     * Parses one parameter token and records it on the current component. The complex check comes
     * first, so complex values lose their first and last character even when isArray is true.
     * Array entries are joined with newlines, with a null entry becoming an empty line, and plain
     * values are kept as parsed. Parse errors are logged in every case. A null node is ignored, so
     * callers can pass both ARRAY and LINE_UNKNOWN without checking.
     */
    private void addParameter(TerminalNode terminalNode, String groupName, boolean isArray) {
        if (terminalNode == null){
            return;
        }
        Token token = terminalNode.getSymbol();
        ParsingUtil.ParseResult propResult = ParsingUtil.parseProperty(token);
        
        String value;
        
        boolean isComplexType = propResult.isComplexType();
        if (isComplexType) {	// complex array entries
        	List<ParsingUtil.ParseResult> entryResults = ParsingUtil.parseComplexType(token);
        	entryResults.stream().forEach(r -> ParsingUtil.logError(r, errors, filename));
        	value = propResult.getValue().substring(1, propResult.getValue().length() - 1);     
        } else if (isArray) {
        	List<ParsingUtil.ParseResult> entryResults = ParsingUtil.parseArrayProperty(token);
            
            // combine all values from the array into a single value
            value = entryResults.stream().map(r -> r.getValue() == null ? "" : r.getValue()).collect(Collectors.joining("\n"));

            // log all errors
            entryResults.stream().forEach(r -> ParsingUtil.logError(r, errors, filename));

        } else {
            value = propResult.getValue();
            ParsingUtil.logError(propResult, errors, filename);
        }
        
        RawParameter parameter = new RawParameter(propResult.getKey(), value, groupName, token, isArray, isComplexType);
        RawComponent topComponent = currentRawComponentStack.peek();
        topComponent.addRawParameter(parameter);
    }
    
    private void handleComponentExit() {
    	currentRawComponentStack.pop();
    }

    @Override
    public void enterComponent(APEXLangParser.ComponentContext ctx) {
        // The range runs from the first character of the component to the last character of its
        // final token, both indexes inclusive as ANTLR reports them.
        Integer rangeStart = ctx.getStart().getStartIndex();
        Integer rangeEnd = ctx.getStop().getStopIndex();
        Integer line = ctx.getStart().getLine();
        Integer column = ctx.getStart().getCharPositionInLine();

        TerminalNode declarationNode = ctx.COMPONENT_DECLARATION();

        RawComponent parentRawComponent = null;
        if (!currentRawComponentStack.isEmpty()) {
            parentRawComponent = currentRawComponentStack.peek();
        }

        String componentTypeName = "";
        String externalIdValue = "";
        Range idRange = null;
        Range idKeyRange = null;
        Range idValueRange = null;

        // Without a declaration node the component is still recorded, with an empty type name, an
        // empty external id and null ranges.
        if (declarationNode != null) {
            ParsingUtil.ParseResult parseResult = ParsingUtil.parseComponentDeclaration(declarationNode.getSymbol());
            componentTypeName = parseResult.getKey();
            idRange = parseResult.getFullRange();
            idKeyRange = parseResult.getKeyRange();
            idValueRange = parseResult.getValueRange();
            externalIdValue = parseResult.getValue();

            // log errors in component declaration
            ParsingUtil.logError(parseResult, errors, filename);
        }

        RawComponent rawComponent = new RawComponent(
            componentTypeName, filename, line, column, rangeStart, rangeEnd, parentRawComponent, externalIdValue, idRange, idKeyRange, idValueRange);
        // Pushed before the body parameters are read, so addParameter attaches them to this
        // component and nested components find it as their parent.
        currentRawComponentStack.push(rawComponent);
        rawComponents.add(rawComponent);

        APEXLangParser.ComponentBodyContext bodyCtx = ctx.componentBody();
        if ( bodyCtx != null ){
        	
        	for (APEXLangParser.ParamLineContext paramCtx : bodyCtx.paramLine()) {
        		
        		TerminalNode arrayNode = paramCtx.ARRAY();
        		if ( arrayNode != null ) {
        			addParameter(arrayNode, null, true);
        		}
				
				TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
				if ( paramNode != null) {
					addParameter(paramNode, null, false);
				}
			}
        }
    }

    @Override
    public void exitComponent(APEXLangParser.ComponentContext ctx) {
    	handleComponentExit();
    }

    @Override
    public void enterComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx) {
    	
        TerminalNode groupStart = ctx.GROUP_IDENTIFICATION();
        String groupToken = groupStart.getText();
        // Drops the token's last character and the surrounding whitespace to get the group name.
        groupToken = groupToken.substring(0, groupToken.length()-1).trim();
        
        TerminalNode groupEnd = ctx.CLOSE_GROUP();
        // A group range is recorded only when the group has a closing token, but its parameters
        // are added under the group name either way.
        if (groupEnd!=null) {
	        RawComponent topComponent = currentRawComponentStack.peek();
	        int start = groupStart.getSymbol().getStartIndex();
	        int end = groupEnd.getSymbol().getStopIndex();
	        // end + 1 turns ANTLR's inclusive stop index into an exclusive end; the name range
	        // likewise ends just past the trimmed name.
	        Range range = new Range(start, end + 1);
	        Range nameRange = new Range(start, start + groupToken.length());
	        ComponentGroup grp = new ComponentGroup(groupToken, range, nameRange);
	        
	        topComponent.addComponentGroup(grp);
        }
        
        for (APEXLangParser.ParamLineContext paramCtx : ctx.paramLine()) {
        	TerminalNode arrayNode = paramCtx.ARRAY();
        	if ( arrayNode != null) {
        		addParameter(arrayNode, groupToken, true);
        	}
			TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
			if ( paramNode != null) {
				addParameter(paramNode, groupToken, false);
			}
		}
    }
}
