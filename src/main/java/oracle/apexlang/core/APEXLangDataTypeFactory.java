/*
 * Turns a raw text value and an APEX property data type into the matching data type object. The
 * fullest overload checks the flags in order, array first, then complex type, then boolean, and
 * gives everything else to the simple overload. That overload maps number, integer and the two
 * date-time types and falls back to a string type. Source values can first be trimmed and
 * uppercased as the property type asks. Override values get yes/no values and a delimiter from the
 * property or, failing that, from the property type.
 */
package oracle.apexlang.core;

import static oracle.apexlang.metametadata.PropertyType.APEXPropertyDataType.BOOLEAN;

import java.util.Locale;
import java.util.Set;

import oracle.apexlang.metametadata.ComponentType.ApiParameter;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import oracle.apexlang.metametadata.PropertyType.APEXPropertyDataType;
import oracle.apexlang.parsing.APEXLangComplexTypeParsing;

/**
 * Factory to create an APEXLangDataType
 */
class APEXLangDataTypeFactory {

  /**
   * Creates and returns the {@link APEXLangDataType} for given value and data type.
   *
   * @param value    the raw value
   * @param dataType the apex property data type
   * @param template the template string
   * @return the APEXLangDataType
   */
  static APEXLangDataType createDataType(String value, APEXPropertyDataType dataType,
                                         String outputType, String template, int column) {
    // Delegates with isEnquoted false.
    return createDataType(value, dataType, outputType, template, column, false);
  }

  static APEXLangDataType createDataType(String value, APEXPropertyDataType dataType,
                                         String outputType, String template, int column,
                                         boolean isEnquoted) {
    // This overload has no boolean case, so BOOLEAN and every unlisted type become a string data
    // type; only the overload taking yes/no values builds booleans.
    switch (dataType) {
      case NUMBER:
        return new APEXLangNumberDataType(value, outputType, template);
      case INTEGER:
        return new APEXLangIntegerDataType(value, outputType, template);
      case DATE_TIME:
        return new APEXLangLocalDateTimeDataType(value, outputType, template);
      case DATE_TIME_TZ:
        return new APEXLangDatetimeWithTimeZoneDataType(value, outputType, template);
      default:
        return new APEXLangStringDataType(value, outputType, template, column, isEnquoted);
    }
  }

  static APEXLangDataType createDataType(String value, APEXPropertyDataType dataType,
                                         String yesValue, String noValue,
                                         String outputType, boolean isArray, boolean isComplexType,
                                         String multivalueDelimiter, String template, int column,
                                         Metametadata metametadata, Integer maxDataLength) {
    // Delegates with isEnquoted false.
    return createDataType(value, dataType, yesValue, noValue, outputType, isArray, isComplexType,
        multivalueDelimiter, template, column, metametadata, maxDataLength, false);
  }

  static APEXLangDataType createDataType(String value, APEXPropertyDataType dataType,
                                         String yesValue, String noValue,
                                         String outputType, boolean isArray, boolean isComplexType,
                                         String multivalueDelimiter, String template,
                                         int column, Metametadata metametadata,
                                         Integer maxDataLength,
                                         boolean isEnquoted) {

    // The array flag is checked before the complex type flag, so an array is never parsed as a
    // complex type; each element is built through the non-array path.
    if (isArray) {
      return createArrayDataType(value, dataType, yesValue, noValue, outputType,
          multivalueDelimiter, template, metametadata, maxDataLength);
    }

    if (isComplexType) {
      // The raw text is parsed into raw parameters at creation; matching them to nested properties
      // waits until validation.
      return new APEXLangComplexDataType(value, template, parseComplexType(value));
    }

    if (!BOOLEAN.equals(dataType)) {
      return createDataType(value, dataType, outputType, template, column, isEnquoted);
    } else {
      // Booleans keep the yes/no values used to read the raw text.
      return new APEXLangBooleanDataType(value, yesValue, noValue, outputType, template);
    }
  }

  /**
   * A null value or null property type leaves the value unchanged. Otherwise the value is trimmed
   * and then uppercased with Locale.ROOT unless it was quoted. For example, "  abc " with both
   * flags gives "ABC" when unquoted and "abc" when quoted.
   */
  static String normalizeSourceValue(String value, PropertyType propertyType, boolean isEnquoted) {
    String val = value;

    if (value != null && propertyType != null) {
      // trim
      if (Boolean.TRUE.equals(propertyType.getTrimValue())) {
        val = val.trim();
      }

      // uppercase if necessary
      if (Boolean.TRUE.equals(propertyType.getUppercaseWithoutQuotes())
          && !isEnquoted) {
        val = val.toUpperCase(Locale.ROOT);
      }
    }

    return val;
  }

  static APEXLangDataType createSourceDataType(String value, PropertyType propertyType,
                                               Integer maxDataLength,
                                               String yesValue, String noValue,
                                               String outputType, boolean isArray,
                                               boolean isComplexType,
                                               String multivalueDelimiter,
                                               String template, int column,
                                               Metametadata metametadata,
                                               boolean isEnquoted) {
    // Unlike normalizeSourceValue, this needs a non-null property type, since its data type picks
    // the class.
    return createDataType(normalizeSourceValue(value, propertyType, isEnquoted),
        propertyType.getDataType(),
        yesValue, noValue, outputType, isArray, isComplexType, multivalueDelimiter,
        template, column, metametadata, maxDataLength, isEnquoted);
  }

  private static APEXLangArrayDataType createArrayDataType(String values,
                                                           APEXPropertyDataType dataType,
                                                           String yesValue, String noValue,
                                                           String outputType,
                                                           String multivalueDelimiter,
                                                           String template,
                                                           Metametadata metametadata,
                                                           Integer maxDataLength) {
    // Each element is trimmed and built as a plain non-array, non-complex value with no delimiter
    // and column 0, sharing the array's template and maximum length.
    return APEXLangArrayDataType.buildArrayDataTypeFromMultilineString(values,
        multivalueDelimiter, template, maxDataLength,
        entry -> createDataType(entry.trim(), dataType, yesValue, noValue, outputType, false,
            false, "",
            template, 0, metametadata, maxDataLength));
  }

  private static Set<RawParameter> parseComplexType(String value) {
    return APEXLangComplexTypeParsing.readComplexType(value);
  }

  /**
   * The output data type comes from the API parameter when one is set. Yes/no values fall back to
   * the property type when null or empty. The delimiter falls back only when null, so an empty
   * delimiter is kept. The value is built as a non-array, non-complex value using the API
   * expression as template, column 0 and no metametadata.
   */
  static APEXLangDataType createAPEXLangDataTypeForOverride(String overrideValue,
                                                            oracle.apexlang.metametadata.Property property,
                                                            PropertyType propertyType,
                                                            ComponentProperty componentProperty)
      throws APEXLangException {
    ApiParameter apiParameter = componentProperty.getApiParameter();
    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
    String yesValue = property.getYesValue();
    if (yesValue == null || yesValue.isEmpty()) {
      yesValue = propertyType.getDefaultYesValue();
    }

    String noValue = property.getNoValue();
    if (noValue == null || noValue.isEmpty()) {
      noValue = propertyType.getDefaultNoValue();
    }

    String multivalueDelimiter = property.getMultiValueDelimiter();
    if (multivalueDelimiter == null) {
      multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
    }

    // Get maxLen from metametadata Property definition
    Integer maxDataLength = property == null ? null : property.getMaxLen();

    return APEXLangDataTypeFactory.createDataType(overrideValue,
        propertyType.getDataType(),
        yesValue, noValue,
        outputDataType, false, false,
        multivalueDelimiter, componentProperty.getApiExpression(), 0, null, maxDataLength);
  }

}
