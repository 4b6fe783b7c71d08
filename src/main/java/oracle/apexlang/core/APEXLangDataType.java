package oracle.apexlang.core;

import java.util.Set;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Abstract class for any APEXLangDataType.
 * Subclasses have to implement the abstract method
 * {@link #validateImpl(Property, PropertyType, APEXLangCompilerContext, Metametadata)}.
 */
abstract class APEXLangDataType {

  protected String rawValue;
  protected String template;

  protected APEXLangDataType(String rawValue, String template) {
    this.rawValue = rawValue;
    this.template = template;
  }

  /**
   * Final, so the null check on the raw value always runs first and subclasses never see a null
   * rawValue.
   */
  final void validate(
      Property property, PropertyType propertyType,
      APEXLangCompilerContext compilerContext, Metametadata metametadata)
      throws APEXLangValidationException {
    if (this.rawValue == null) {
      throw new APEXLangValidationException("Missing data value for datatype");
    }

    this.validateImpl(property, propertyType, compilerContext, metametadata);
  }

  /**
   * Validate, if the datatype supports the datatype value range, string length, etc
   */
  protected abstract void validateImpl(
      Property property, PropertyType propertyType,
      APEXLangCompilerContext compilerContext, Metametadata metametadata)
      throws APEXLangValidationException;

  protected String getTemplate() {
    return template;
  }

  /**
   * Returns the value that can be used for the replacement in the template.
   *
   * @return the raw value as string
   */
  String getValue() {
    return this.rawValue;
  }

  /**
   * The import set is ignored unless a subclass overrides this method.
   */
  String toPlSql(Set<String> importFileSet) {
    return toPlSql();
  }

  abstract String toPlSql();
}
