/**
 * Declares the compiler module, passing its four transitive dependencies on to any module that
 * reads it, and exporting and opening two packages.
 */
module oracle.dbtools.apexlang.compiler {
    requires  transitive java.logging;
    requires  transitive org.antlr.antlr4.runtime;
    requires  transitive com.fasterxml.jackson.databind;
    requires transitive org.apache.commons.compress;

    // A static requirement is needed only at compile time and is optional at run time.
    requires  static lombok;

    exports   oracle.apexlang.core;
    exports   oracle.apexlang.metametadata;

    // Opening lets any module, such as Jackson databind, reflect on non-public members at run
    // time.
    opens oracle.apexlang.metametadata;
    opens oracle.apexlang.core;
}
