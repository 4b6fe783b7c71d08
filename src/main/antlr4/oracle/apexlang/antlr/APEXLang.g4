/*
 * Grammar of .apx source files.
 *
 * The language is line oriented. A component is opened by a declaration line ending in "(" and
 * closed by a line holding ")". Inside it are property lines, groups ("name {" ... "}") and child
 * components. The lexer hands every property over as ONE token that holds the whole construct,
 * key and value, including a value that spans lines (fenced text, complex value or array). The
 * key/value split is done later on the token text, so the token text always begins at the key and
 * never at the indentation.
 *
 * The code refers to some token types by number, so the order of the lexer rules below must not
 * change: 2 opens a component, 9 closes one, 4 is a property line and 5 an array.
 */
grammar APEXLang;

// ---------------------------------------------------------------------------------------------
// Parser
// ---------------------------------------------------------------------------------------------

// Property lines outside any component parse without error but are not used.
program
  : ( component | paramLine )* EOF
  ;

component
  : COMPONENT_DECLARATION componentBody CLOSE_COMPONENT
  ;

// Only the direct property lines of a component are paramLine children of its body; the lines of
// its groups and child components sit below those nodes.
componentBody
  : ( paramLine | componentBodyGroup | component )*
  ;

componentBodyGroup
  : GROUP_IDENTIFICATION paramLine* CLOSE_GROUP
  ;

paramLine
  : LINE_UNKNOWN
  | ARRAY
  ;

// ---------------------------------------------------------------------------------------------
// Lexer. Rules are numbered in the order they are defined; the numbers are given on the right.
// ---------------------------------------------------------------------------------------------

// Group name and its opening brace: "layout {". The name is the text without the last character,
// trimmed.
GROUP_IDENTIFICATION                                                                        // 1
  : NAME HWS* '{'
  ;

// Component type name, optional id, and the opening parenthesis: "region facets (". The text ends
// at "(" with white space before it. An unquoted id may contain white space here, so that the
// compiler can report that it must be quoted.
COMPONENT_DECLARATION                                                                       // 2
  : NAME ( HWS+ COMPONENT_ID )? HWS+ '('
  ;

CLOSE_GROUP                                                                                 // 3
  : '}'
  ;

// One whole property: "key: value". The value is the rest of the line (a "//" in it stays part
// of the value), a fenced text that may span lines and may also begin on the next line, or a
// complex value "{" NL entries "}" that spans lines. Trailing white space is not part of the token.
LINE_UNKNOWN                                                                                // 4
  : KEY ':' ( HWS* PROPERTY_VALUE | HWS* NL HWS* FENCED_TEXT )?
  ;

// One whole multi-line array: "key: [" NL one entry per line "]".
ARRAY                                                                                       // 5
  : KEY ':' HWS* ARRAY_VALUE
  ;

LINE_COMMENT                                                                                // 6
  : LINE_COMMENT_TEXT -> skip
  ;

BLOCK_COMMENT                                                                               // 7
  : BLOCK_COMMENT_TEXT -> skip
  ;

WS                                                                                          // 8
  : [ \t\r\n]+ -> skip
  ;

CLOSE_COMPONENT                                                                             // 9
  : ')'
  ;

fragment HWS
  : [ \t]
  ;

fragment NL
  : '\r'? '\n'
  ;

// Unquoted names and keys. They hold no white space, colon, quote, bracket or backtick, and do not
// start with "/", so that comments are never taken for them.
fragment NAME
  : ~[ \t\r\n:"`(){}[\]/] ~[ \t\r\n:"`(){}[\]]*
  ;

fragment QUOTED
  : '"' ( '\\' ~[\r\n] | ~["\\\r\n] )* '"'
  ;

fragment KEY
  : QUOTED
  | NAME
  ;

fragment COMPONENT_ID
  : QUOTED
  | ID_WORD ( HWS+ ID_WORD )*
  ;

fragment ID_WORD
  : ~[ \t\r\n"()]+
  ;

fragment PROPERTY_VALUE
  : FENCED_TEXT
  | COMPLEX_VALUE
  | LINE_VALUE
  ;

// The rest of the line, without trailing white space.
fragment LINE_VALUE
  : ~[ \t\r\n] ( ~[\r\n]* ~[ \t\r\n] )?
  ;

// ``` text ```. An inner fence is written \```; an unescaped ``` always ends the text.
fragment FENCED_TEXT
  : '```' FENCE_PART* '```'
  ;

fragment FENCE_PART
  : FENCE_CHAR
  | '`' FENCE_CHAR
  | '``' FENCE_CHAR
  ;

fragment FENCE_CHAR
  : ~[`\\]
  | '\\'+ '```'?
  ;

// "{" at the end of the key line, one entry (or comment, or nothing) per line, and "}" alone on
// its line. Entries are properties as above, arrays, or nested complex values.
fragment COMPLEX_VALUE
  : '{' HWS* NL ( HWS* ( COMPLEX_ITEM HWS* )? NL )* HWS* '}'
  ;

fragment COMPLEX_ITEM
  : KEY ':' ( HWS* PROPERTY_VALUE | HWS* NL HWS* FENCED_TEXT | HWS* ARRAY_VALUE )?
  | LINE_COMMENT_TEXT
  | BLOCK_COMMENT_TEXT
  ;

// "[" at the end of the key line, one entry per line, and "]" first on its line. An entry is any
// line that does not start with "]"; comment lines are entries too.
fragment ARRAY_VALUE
  : '[' HWS* NL ( HWS* ARRAY_ENTRY? NL )* HWS* ']'
  ;

fragment ARRAY_ENTRY
  : ~[ \t\r\n\]] ~[\r\n]*
  ;

fragment LINE_COMMENT_TEXT
  : '//' ~[\r\n]*
  ;

fragment BLOCK_COMMENT_TEXT
  : '/*' ( ~'*' | '*'+ ~[*/] )* '*'+ '/'
  ;
