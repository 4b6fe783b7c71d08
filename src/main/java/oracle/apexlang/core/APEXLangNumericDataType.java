/*
 * Exposes a data type's parsed value as a Number.
 */
package oracle.apexlang.core;

interface APEXLangNumericDataType {

    Number getNumber();

}
