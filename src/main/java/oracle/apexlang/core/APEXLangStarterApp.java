/*
 * Shared static constants: three @-delimited placeholder tokens for an app's name, alias and
 * schema, each paired with a default value.
 */
package oracle.apexlang.core;

public class APEXLangStarterApp {
    public static String APP_NAME_PLACEHOLDER = "@APP_NAME@";
    public static String APP_ALIAS_PLACEHOLDER = "@APP_ALIAS@";
    public static String APP_SCHEMA_PLACEHOLDER = "@APP_SCHEMA@";
    public static String DEFAULT_APP_ALIAS = "STARTER-APP";
    public static String DEFAULT_APP_NAME = "Starter App";
    public static String DEFAULT_APP_SCHEMA = "ORACLE";
}
