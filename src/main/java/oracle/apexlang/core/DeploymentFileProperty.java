/*
 * Immutable holder describing one deployment file property: the component type and property it
 * targets, its group, the compiler parameter and PL/SQL getter tied to it, and its data types. The
 * two constants give dotted JSON paths of the subscription settings.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.PropertyType;

/* Objects of this class represent deployment file compiler properties.
 */
public class DeploymentFileProperty {

    /**
     * Dotted paths of the subscription settings in the deployment file's JSON.
     */
    public static final String SUBSCRIPTION_MASTER_APPS_JSON_PROPERTY_PATH = "subscription.masterApps";
    public static final String SUBSCRIPTION_MODE_JSON_PROPERTY_PATH = "subscription.mode";
    
    private final String componentTypeId;
    private final String componentTypeName;
    private final String propertyId;
    private final String propertyName;
    private final String propertyGroupName;
    private final String compilerParameter;
    private final String plsqlGetterApi;
    /**
     * Kept as the enum; the getter exposes only its string value.
     */
    private final PropertyType.APEXPropertyDataType propertyType;
    private final String apiParameterDataType;
    private final boolean propertyGroupNameOptional;

    public DeploymentFileProperty(String componentTypeId, String componentTypeName, String propertyId, String propertyName,
            String propertyGroupName, String compilerParameter, String plsqlGetterApi,
            PropertyType.APEXPropertyDataType propertyType, String apiParameterDataType,
            boolean propertyGroupNameOptional) {
        this.componentTypeId = componentTypeId;
        this.componentTypeName = componentTypeName;
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.propertyGroupName = propertyGroupName;
        this.compilerParameter = compilerParameter;
        this.plsqlGetterApi = plsqlGetterApi;
        this.propertyType = propertyType;
        this.apiParameterDataType = apiParameterDataType;
        this.propertyGroupNameOptional = propertyGroupNameOptional;
    }

    public String getComponentTypeId() {
        return componentTypeId;
    }

    public String getComponentTypeName() {
      return componentTypeName;
   }

    public String getPropertyId() {
        return propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyGroupName() {
        return propertyGroupName;
    }

    public String getCompilerParameter() {
        return compilerParameter;
    }
    
    public String getPlsqlGetterApi() {
        return plsqlGetterApi;
    }
    
    /**
     * Returns the enum's string value rather than the enum itself; a null property type throws
     * NullPointerException here.
     */
    public String getPropertyType() {
        return propertyType.getValue();
    }

    public String getApiParameterDataType() { return apiParameterDataType; }

    public boolean isPropertyGroupNameOptional() {
        return propertyGroupNameOptional;
    }
}
