/*
 * Wraps a non-null override value for a property together with a marker that says whether it is
 * already in internal form or in APEXLang form. getValue converts an APEXLang value to the
 * internal one, through the property's static list of values when there is one, and then builds a
 * typed value with APEXLangDataTypeFactory. Both constructors reject null values.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class DeploymentValue {

	public enum Type {APEX_INTERNAL, APEXLANG}

	private final Object rawValue;
	private final Type type;

	/**
	 * Leaves the type null; getValue then handles the value like APEX_INTERNAL, since only
	 * APEXLANG triggers conversion.
	 */
	@Deprecated
	public DeploymentValue(Object rawValue) {
		if(rawValue == null) {
			throw new IllegalArgumentException("rawValue must not be null");
		}
		this.rawValue = rawValue;
		this.type = null;
	}

	public DeploymentValue(Object rawValue, Type type) {
		if(rawValue == null) {
			throw new IllegalArgumentException("rawValue must not be null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		this.rawValue = rawValue;
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public Object getRawValue() {
		return rawValue;
	}

	/**
	 * Gets the value in internal representation.
	 */
	@Deprecated
	public String getValue() {
		return rawValue != null ? rawValue.toString() : null;
	}

	/**
	 * Returns the APEXLang-native value representation.
	 * 
	 * @param property the property metadata
	 * @param propertyType the property type metadata
	 * @param componentProperty the component property metadata
	 */
	public APEXLangDataType getValue(Property property, PropertyType propertyType, ComponentType.ComponentProperty componentProperty) throws APEXLangException {
		if (rawValue == null) {
			throw new APEXLangException("No value available for property override");
		}
		final String valueToUse;
		if (type == Type.APEXLANG) {
			Object apexlangValue = rawValue;
			// Only string values are normalized against the property type first; other objects go
			// to the conversion unchanged.
			if (apexlangValue instanceof String stringValue) {
				apexlangValue = APEXLangDataTypeFactory.normalizeSourceValue(stringValue, propertyType, false);
			}
			valueToUse = convertApexlangToInternalValue(apexlangValue, property).toString();
		} else {
			// Internal values are taken as they are, by their string form.
			valueToUse = rawValue.toString();
		}
		return APEXLangDataTypeFactory.createAPEXLangDataTypeForOverride(valueToUse, property, propertyType, componentProperty);
	}

	/*
	 * Convert from APEXLang representation to internal value.
	 */
	private Object convertApexlangToInternalValue(Object apexlangRepresentation, Property property) throws APEXLangException {
		if (apexlangRepresentation == null) {
			return null;
		}
		// Without a static list of values the APEXLang form already is the internal value and is
		// returned unchanged.
		LOV lov = property.getLov();
		if (lov == null || lov.getType() != LOV.LOVType.STATIC) {
			return apexlangRepresentation;
		}
		// Static lists map display names to internal values: a value equal to an entry's name
		// yields that entry's r value, compared with equals and skipping null entries.
		for (LOVValue lovValue : lov.getValues()) {
			if (lovValue != null && apexlangRepresentation.equals(lovValue.getName())) {
				return lovValue.getR();
			}
		}
		// No entry matched; the message lists every non-null entry's name as the supported values.
		throw new APEXLangException("Unsupported value '" + apexlangRepresentation + "' for deployment file property '" + property.getName() + "'. Supported values: " + lov.getValues().stream().filter(v -> v != null).map(LOVValue::getName).toList());
	}
}
