/*
 * Defines the two cyclic-check modes, IGNORE and SELF_ANCESTOR, as constants.
 */
package oracle.apexlang.metametadata;

public enum CyclicCheckType {
    IGNORE,
    SELF_ANCESTOR
}
