/*
 * Pairs a key data type with a value data type and represents them as one JSON object, each part
 * placed at its own JSON path. Validation looks up the key and value property definitions from the
 * property type's metadata and hands each part to its own validate. toPlSql is not supported, so
 * this type is read only through getValue.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

class APEXLangKeyValueDataType extends APEXLangDataType {
    
    private final static JsonNodeFactory JSON_NODE_FACTORY = JsonNodeFactory.instance;
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final APEXLangDataType key;
    private final String keyJsonPath;

    private final APEXLangDataType value;
    private final String valueJsonPath;

    protected APEXLangKeyValueDataType(String rawValue, APEXLangDataType key, String keyJsonPath, APEXLangDataType value, String valueJsonPath, String template) {
        super(rawValue, template);
        this.key = key;
        this.keyJsonPath = keyJsonPath;
        this.value = value;
        this.valueJsonPath = valueJsonPath;
    }

    @Override
    String getValue() {
        ObjectNode jsonObject = JSON_NODE_FACTORY.objectNode();
        // A missing key or value is passed on as null rather than skipped.
        APEXLangCompilerUtils.addResolvedJsonValue(jsonObject, keyJsonPath, key == null ? null : key.getValue());
        APEXLangCompilerUtils.addResolvedJsonValue(jsonObject, valueJsonPath, value == null ? null : value.getValue());
        return jsonObject.toString();
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType, APEXLangCompilerContext compilerContext, Metametadata metametadata) throws APEXLangValidationException {
        Property keyProperty = metametadata.getProperties().get(propertyType.getKeyProperty().getPropertyId());
        // When the key property id is unknown, the empty string is used as the type name for the
        // lookup.
        PropertyType keyPropertyType = metametadata.getPropertyTypes().get(keyProperty != null ? keyProperty.getType() : "");
        key.validate(keyProperty, keyPropertyType, compilerContext, metametadata);

        Property valueProperty = metametadata.getProperties().get(propertyType.getValueProperty().getPropertyId());
        PropertyType valuePropertyType = metametadata.getPropertyTypes().get(valueProperty != null ? valueProperty.getType() : "");
        // The key is always validated, but a value whose raw text is null or empty is accepted
        // without checking.
        if (value.rawValue != null && !"".equals(value.rawValue)) {
            value.validate(valueProperty, valuePropertyType, compilerContext, metametadata);
        }
  }

    @Override
    String toPlSql() {
        throw new UnsupportedOperationException("This is not supposed to be used directly");
    }
    
}
