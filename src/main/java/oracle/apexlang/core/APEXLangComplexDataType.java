/*
 * Holds a nested parameter set whose keys map to the nested properties of a complex property type,
 * and checks it against the metametadata. The constructor keeps the parsed raw parameters.
 * validateImpl then fills valuesMap, keyed by property id, in repeated passes. Each pass adds
 * required defaults and then consumes raw parameters whose dependencies are settled. Visibility
 * and pending checks read the state built so far, so the order of passes matters. getValue and
 * toPlSql then write the resolved values as one JSON object, placed by each property's JSON path
 * in display order.
 */
package oracle.apexlang.core;

import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import oracle.apexlang.core.APEXLangLovResolver.LovResolution;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.DependingOn;
import oracle.apexlang.metametadata.ComponentType.ValueProperty;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import oracle.apexlang.metametadata.PropertyType.ComplexProperty;

/**
 * Class for complex type variables.
 */
class APEXLangComplexDataType extends APEXLangDataType {

  /**
   * Shared factory used by getValue to build the output JSON object.
   */
  private static final JsonNodeFactory JSON_NODE_FACTORY = JsonNodeFactory.instance;

  /**
   * Resolved nested values keyed by property id; stays null until validateImpl runs, and getValue
   * then yields an empty JSON object.
   */
  private Map<String, APEXLangDataType> valuesMap;
  /**
   * Nested property definitions keyed by property id; validateImpl replaces it with the property
   * type's map, and every pass and the output iterate over it.
   */
  private Map<String, ComplexProperty> complexPropertiesByPropertyId;
  /**
   * Parsed raw parameters; the constructor turns null into an empty set, so this is never null.
   */
  private final Set<RawParameter> rawParameters;
  /**
   * Raw parameters not yet matched, keyed by raw key; lookups compare that key with a nested
   * property's name, not its id, and whatever remains after validation is reported as not
   * recognized.
   */
  private Map<String, RawParameter> pendingRawParametersMap;
  /**
   * Property id to the raw parameter that supplied it, used to locate nested errors; default
   * values have no entry here.
   */
  private Map<String, RawParameter> propertyIdRawParameterMap;

  APEXLangComplexDataType(String rawValue, String template,
      Set<RawParameter> rawParameters) {
    super(rawValue, template);
    if (rawParameters == null) {
      this.rawParameters = Set.of();
    } else {
      this.rawParameters = rawParameters;
    }
    this.pendingRawParametersMap = new HashMap<>();
    this.complexPropertiesByPropertyId = new HashMap<>();
  }

  @Override
  protected void validateImpl(Property property, PropertyType propertyType,
      APEXLangCompilerContext compilerContext, Metametadata metametadata)
      throws APEXLangValidationException {
    List<APEXLangValidationException> nestedValidationErrors = new ArrayList<>();
    if (propertyType.getProperties() == null) {
      throw new APEXLangValidationException("Invalid property (not complex type): " + rawValue);
    }
    if (propertyType.getProperties() != null) {
      this.complexPropertiesByPropertyId = propertyType.getProperties();
    }
    // Rebuilt on each validation so a repeated call starts from the full parameter set; when two
    // raw parameters share a key, the later one in iteration order replaces the earlier.
    this.pendingRawParametersMap = new HashMap<>();
    for (RawParameter rawParameter : rawParameters) {
      pendingRawParametersMap.put(rawParameter.getKey(), rawParameter);
    }
    this.valuesMap = new HashMap<>();
    this.propertyIdRawParameterMap = new HashMap<>();

    // Loops until a pass consumes no raw parameter; each repeating pass removes at least one, so
    // there are at most as many passes as parameters plus one. Example: if A depends on B and A is
    // visited first, pass one skips A because B is still pending and consumes B; the size drops,
    // so pass two evaluates A against B's value.
    int pendingRawParametersCount = pendingRawParametersMap.size();
    do {
      pendingRawParametersCount = pendingRawParametersMap.size();

      addDefaultValues(propertyType, metametadata);

      addPropertyFromPendingList(compilerContext, metametadata, nestedValidationErrors);
    } while (pendingRawParametersCount != pendingRawParametersMap.size());

    // Gives defaults one more pass after the last resolution pass, so a default made visible by
    // values added in that pass can still be filled.
    addDefaultValues(propertyType, metametadata);

    // Check that all required properties have values in valuesMap
    for (Entry<String, ComplexProperty> nestedProperty
        : propertyType.getProperties().entrySet()) {
      if (valuesMap.get(nestedProperty.getKey()) != null) {
        continue;
      }
      // A missing required property counts as an error only when its depending-on rule makes it
      // visible against the values resolved so far.
      if (TRUE.equals(nestedProperty.getValue().getIsRequired())
          && isParameterVisibleAccordingDependOnRule(nestedProperty.getValue().getDependingOn())) {
        nestedValidationErrors.add(
            new APEXLangValidationException(
                "Missing required nested property: "
                    + nestedProperty.getValue().getPropertyName(),
                ErrorType.MISSING_PROPERTY_VALUE));
      }
    }

    Set<String> propertyIds = new HashSet<>();
    if (this.complexPropertiesByPropertyId != null) {
      for (Entry<String, ComplexProperty> complexPropertyEntry
          : this.complexPropertiesByPropertyId.entrySet()) {
        String propertyId = complexPropertyEntry.getKey();
        if (propertyId != null) {
          propertyIds.add(propertyId);
        }
      }
    }

    // Validate each nested value against its property definition
    for (String nestedValueKey : valuesMap.keySet()) {
      // Nested keys are property ids, looked up in the global metametadata properties; the
      // matching property type drives each nested validation.
      Property nestedProperty = metametadata.getProperties().get(nestedValueKey);
      PropertyType nestedPropertyType = metametadata.getPropertyTypes().get(
          nestedProperty.getType());
      try {
        valuesMap.get(nestedValueKey).validate(nestedProperty, nestedPropertyType, compilerContext,
            metametadata);
      } catch (APEXLangValidationException e) {
        // Null for values that came from defaults, so their error carries no source parameter.
        RawParameter rawParameter = propertyIdRawParameterMap.get(nestedValueKey);
        nestedValidationErrors.add(new APEXLangValidationException(
            "Invalid nested property: " + nestedProperty.getName(),
            ErrorType.INVALID_PROPERTY, rawParameter, List.of()));
      }
    }

    // Parameters still pending matched no visible nested property name, or their property or type
    // was missing from the metametadata.
    if (pendingRawParametersMap.size() > 0) {
      for (RawParameter rawParameter : pendingRawParametersMap.values()) {
        nestedValidationErrors.add(new APEXLangValidationException(
            "Invalid nested property, not recognized: " + rawParameter.getKey(),
            ErrorType.INVALID_PROPERTY));
      }
    }

    // All nested problems are gathered and thrown together as one exception rather than stopping
    // at the first.
    if (nestedValidationErrors.size() > 0) {
      throw new APEXLangValidationException(
          "Invalid nested property: ",
          ErrorType.INVALID_PROPERTY,
          nestedValidationErrors);
    }
  }

  /**
   * Fills in the default only for a property that is unset, required, has a default and is
   * visible, whose dependencies are not pending, and for which no raw parameter with its name is
   * pending, so an explicit value always wins.
   */
  private void addDefaultValues(PropertyType propertyType, Metametadata metametadata) {
    for (Entry<String, ComplexProperty> complexPropertyEntry
        : this.complexPropertiesByPropertyId.entrySet()) {

      ComplexProperty complexProperty = complexPropertyEntry.getValue();

      // try default json property values (only if property value was never set)
      if (valuesMap.get(complexPropertyEntry.getKey()) == null
          && TRUE.equals(complexProperty.getIsRequired())
          && complexProperty.getDefaultValue() != null
          && isParameterVisibleAccordingDependOnRule(complexProperty.getDependingOn())
          && !hasPendingRawParameters(complexProperty.getDependingOn())
          && pendingRawParametersMap.get(complexProperty.getPropertyName()) == null) {

        Property defaultPropertyProperty = metametadata.getProperties()
            .get(complexPropertyEntry.getKey());

        if (defaultPropertyProperty == null) {
          continue;  // defaultPropertyProperty does not exist in metametadata
        }

        PropertyType defaultPropertyPropertyType
            = metametadata.getPropertyTypes().get(defaultPropertyProperty.getType());

        if (defaultPropertyPropertyType == null) {
          continue;
        }

        // An empty or null yes/no value on the property falls back to the property type's
        // defaults.
        String yesValueDefaultProperty = defaultPropertyProperty.getYesValue();
        if (yesValueDefaultProperty == null || yesValueDefaultProperty.equals("")) {
          yesValueDefaultProperty = defaultPropertyPropertyType.getDefaultYesValue();
        }
        String noValueDefaultProperty = defaultPropertyProperty.getNoValue();
        if (noValueDefaultProperty == null || noValueDefaultProperty.equals("")) {
          noValueDefaultProperty = defaultPropertyPropertyType.getDefaultNoValue();
        }

        String value = complexProperty.getDefaultValue();
        // Boolean defaults are turned into "true" or "false" by comparing with the yes value; for
        // example, with yes value "Y" a default of "Y" becomes "true" and anything else becomes
        // "false".
        if (PropertyType.APEXPropertyDataType.BOOLEAN.equals(defaultPropertyPropertyType
            .getDataType())) {
          value = complexProperty.getDefaultValue().equals(yesValueDefaultProperty)
              ? "true"
              : "false";
        }

        // Get maxLen from metametadata Property definition
        Integer maxDataLength = defaultPropertyProperty == null ? null : defaultPropertyProperty.getMaxLen();

        // The nested expression's JSON path is passed as the template, with no array, complex type
        // or delimiter handling.
        valuesMap.put(complexPropertyEntry.getKey(), APEXLangDataTypeFactory.createDataType(
            // dataValue
            value,
            // dataType
            defaultPropertyPropertyType.getDataType(),
            // yesValue
            yesValueDefaultProperty,
            // noValue
            noValueDefaultProperty,
            // valueType
            complexProperty.getExpression().getDataType(),
            // isArray
            false,
            // isComplexType
            false,
            // multiValueDelimiter
            "",
            // template
            complexProperty.getExpression().getJsonPath(), 0,
            // metametadata
            metametadata,
            // maxDataLength
            maxDataLength));
      }
    }
  }

  /**
   * Consumes pending raw parameters by nested property name, creating a data type only when the
   * property is unset, its dependencies have no pending parameters and it is visible.
   */
  private void addPropertyFromPendingList(APEXLangCompilerContext compilerContext,
      Metametadata metametadata, List<APEXLangValidationException> errors) {
    for (Entry<String, ComplexProperty> complexPropertyEntry :
        this.complexPropertiesByPropertyId.entrySet()) {
      String propertyId = complexPropertyEntry.getKey();
      if (valuesMap.get(propertyId) != null) {
        continue;
      }

      // try to add values from pending parameters
      ComplexProperty complexProperty = complexPropertyEntry.getValue();

      if (hasPendingRawParameters(complexProperty.getDependingOn())) {
        continue;
      }

      if (isParameterVisibleAccordingDependOnRule(complexProperty.getDependingOn())) {
        RawParameter rawParameter = pendingRawParametersMap.get(complexProperty.getPropertyName());
        if (rawParameter != null) {
          Property nestedProperty = metametadata.getProperties()
              .get(propertyId);
          // If the property or its type is missing from the metametadata, the parameter stays
          // pending and is later reported as not recognized.
          if (nestedProperty != null && metametadata.getPropertyTypes().get(nestedProperty
              .getType()) != null) {
            APEXLangDataType nestedData = rawParameter.createDataType(nestedProperty,
                new ComponentProperty(), metametadata);
            LovResolution lovResolution = APEXLangLovResolver.resolveNestedLov(
                nestedProperty, nestedData, metametadata,
                compilerContext != null ? compilerContext.getPluginSet() : null, null,
                compilerContext != null && compilerContext.isInternalWorkspace());
            // An unmatched LOV value is recorded as an error, but the value is still stored and
            // the parameter consumed, so it is not also reported as not recognized.
            if (lovResolution != null && !lovResolution.matched()) {
              errors.add(new APEXLangValidationException("LOV not found", ErrorType.LOV_NOT_FOUND, rawParameter,
                  lovResolution.suggestions()));
            }
            valuesMap.put(propertyId, nestedData);
            pendingRawParametersMap.remove(complexProperty.getPropertyName());
            propertyIdRawParameterMap.put(propertyId, rawParameter);
          }
        }
      }
    }
  }

  @Override
  String toPlSql() {
    // The JSON text from getValue becomes a PL/SQL string literal and replaces ":value" in the
    // template.
    String jsonValue = APEXLangCompilerUtils.toPlSqlStringLiteral(getValue());
    return Transpiler.replaceAllSafely(template, ":value", jsonValue);
  }

  @Override
  String getValue() {
    ObjectNode jsonObject = JSON_NODE_FACTORY.objectNode();

    if (valuesMap != null && !valuesMap.isEmpty()) {
      // A TreeMap keyed by display order makes properties come out in ascending display order,
      // whatever the iteration order of the definition map.
      Map<Integer, String> displayOrder = new TreeMap<>();

      for (Entry<String, ComplexProperty> entry
          : this.complexPropertiesByPropertyId.entrySet()) {
        displayOrder.put(entry.getValue().getDisplayOrder(), entry.getKey());
      }

      // emit the values in display order
      for (String key : displayOrder.values()) {
        APEXLangDataType data = valuesMap.get(key);
        if (data == null) {
          continue;
        }

        ComplexProperty complexProperty = complexPropertiesByPropertyId.get(key);
        if (complexProperty == null) {
          continue;
        }

        // Properties without an expression or JSON path cannot be placed in the object and are
        // left out.
        if (complexProperty.getExpression() == null) {
          continue;
        }

        String jsonPath = complexProperty.getExpression().getJsonPath();
        if (jsonPath == null || jsonPath.isEmpty()) {
          continue;
        }

        String value = data.getValue();
        // Arrays are written as bracketed text, with string elements quoted; for example, string
        // elements a and b become ["a","b"], while numbers stay unquoted.
        if (data instanceof APEXLangArrayDataType) {
          value = "[";
          APEXLangArrayDataType arrayDT = (APEXLangArrayDataType) data;
          String[] arrayValues = new String[arrayDT.getData().length];
          for (int i = 0; i < arrayDT.getData().length; i++) {
            if (arrayDT.getData()[i] instanceof APEXLangStringDataType) {
              arrayValues[i] = "\"" + arrayDT.getData()[i].getValue() + "\"";
            } else {
              arrayValues[i] = arrayDT.getData()[i].getValue();
            }
          }
          value += String.join(",", arrayValues);
          value += "]";
        }
        if (data instanceof APEXLangStringDataType) {
          value = "\"" + data.getValue() + "\"";
        }
        // The value text is added to the object at its JSON path, which nests it as the path
        // describes.
        APEXLangCompilerUtils.addJsonValue(jsonObject, jsonPath, value);
      }
    }

    return jsonObject.toString();
  }

  /**
   * Null-safe wrapper that evaluates a nested property's depending-on rule against the current
   * values.
   */
  boolean isNestedPropertyVisible(ComplexProperty complexProperty) {
    return complexProperty != null && isParameterVisibleAccordingDependOnRule(
        complexProperty.getDependingOn());
  }

  /**
   * True when any condition's target property, directly or through its own dependencies, still has
   * an unconsumed raw parameter, which makes callers wait for another pass.
   */
  private boolean hasPendingRawParameters(DependingOn dependingOn) {
    if (dependingOn == null) {
      return false;
    }

    boolean hasPending = false;
    for (DependingOn dependingOnCondition : dependingOn.getConditions()) {
      ComplexProperty property = this.complexPropertiesByPropertyId.get(
          dependingOnCondition.getPropertyId());
      // A condition naming a property id outside this complex type blocks the dependent property
      // for good.
      if (property == null) {
        // unknown nested property: treat as still pending
        return true;
      }

      if (property.getDependingOn() != null) {
        hasPending |= hasPendingRawParameters(property.getDependingOn());
      }

      if (pendingRawParametersMap.get(property.getPropertyName()) != null) {
        return true;
      }
    }

    return hasPending;
  }

  private boolean isParameterVisibleAccordingDependOnRule(
      DependingOn dependingOn) {
    // Each condition is resolved against valuesMap, so the result changes as passes add values.
    return DependingOnVisibilityEvaluator.evaluate(dependingOn, (dependingOnCondition, isAndOperation) -> {
      String dependingOnPropertyId = resolveDependingOnPropertyId(
          dependingOnCondition.getPropertyId(),
          dependingOnCondition.getPluginAttributeStaticId());
      boolean parameterExists = hasParameter(valuesMap, dependingOnPropertyId);
      APEXLangDataType dependingOnData = getParameterData(valuesMap, dependingOnPropertyId);

      // A condition that needs its target to exist fails outright when the target has no value
      // yet.
      if (dependingOnCondition.isHasToExist() && !parameterExists) {
        return DependingOnVisibilityEvaluator.ResolvedCondition.forced(false);
      }

      String conditionValue = dependingOnCondition.getValue();
      String[] conditionValues = dependingOnCondition.getValues();
      ValueProperty valueProperty = dependingOnCondition.getValueProperty();
      // With a value property, the comparison values come from another nested value instead of the
      // fixed rule values: arrays give a list of element values, anything else gives one value,
      // and a missing one fails the condition.
      if (valueProperty != null) {
        String valuePropertyId = resolveDependingOnPropertyId(
            valueProperty.getPropertyId(),
            valueProperty.getPluginAttributeStaticId());
        APEXLangDataType valuePropertyData = getParameterData(valuesMap, valuePropertyId);
        if (valuePropertyData == null) {
          return DependingOnVisibilityEvaluator.ResolvedCondition.forced(false);
        }

        if (valuePropertyData instanceof APEXLangArrayDataType) {
          APEXLangDataType[] dataArray = ((APEXLangArrayDataType) valuePropertyData).getData();
          conditionValues = new String[dataArray.length];
          for (int i = 0; i < dataArray.length; i++) {
            conditionValues[i] = dataArray[i].getValue();
          }
          conditionValue = null;
        } else {
          conditionValue = valuePropertyData.getValue();
          conditionValues = null;
        }
      }

      switch (dependingOnCondition.getType()) {
        case FEATURES:
        case NOT_FEATURES:
        case FEATURE_IS_REQUIRED:
        case EXISTS:
        case NOT_EXISTS:
          // Feature and existence conditions are not checked here; the result is forced to
          // isAndOperation, so it is true within an AND and false within an OR.
          return DependingOnVisibilityEvaluator.ResolvedCondition.forced(isAndOperation);
        default:
          return DependingOnVisibilityEvaluator.ResolvedCondition.resolved(
              dependingOnData,
              parameterExists,
              conditionValue,
              conditionValues);
      }
    });
  }

  /**
   * Prefers the property id and falls back to the plugin attribute static id.
   */
  private static String resolveDependingOnPropertyId(String propertyId, String pluginAttributeStaticId) {
    if (propertyId != null) {
      return propertyId;
    }

    return pluginAttributeStaticId;
  }

  private static boolean hasParameter(
      Map<String, APEXLangDataType> parametersByPropertyId,
      String propertyId) {
    // Uses containsKey, so existence does not depend on the stored value.
    return propertyId != null && parametersByPropertyId != null
        && parametersByPropertyId.containsKey(propertyId);
  }

  private static APEXLangDataType getParameterData(
      Map<String, APEXLangDataType> parametersByPropertyId,
      String propertyId) {
    if (propertyId == null || parametersByPropertyId == null) {
      return null;
    }

    return parametersByPropertyId.get(propertyId);
  }

}
