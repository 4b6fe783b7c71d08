/*
 * Models one plugin component from the metametadata and derives what the compiler needs to know
 * about it: its prefixed name, its feature set, its action templates and positions, the required
 * flags of its standard attributes, and one CustomAttribute per qualifying custom-attribute child.
 * The public constructor first resolves the API expression and then hands over to the private
 * constructor, which fills the fields in a fixed order. Custom attributes, the action maps and
 * allFeatures are built only when the component's type id equals the plugins component type id.
 * Afterwards callers read features, read custom attributes filtered by scope visibility for a
 * given component, and look up the ComponentProperty made for each attribute. The static
 * supportsComponentType overloads decide whether a component's declared supported-component list
 * admits a given component type name.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Plugins;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Fields assigned after the type-id check in the private constructor (pluginType, apiExpression,
 * actionTemplates, actionPositions, customAttributes, allFeatures) are only set for components of
 * the plugins component type. getActionTemplates, getActionPositions, getFeatures(Metametadata),
 * getCustomAttributes and getPluginType therefore assume that check passed.
 */
class ComponentPlugin {
    /**
     * Used for metametadata problems: a required flag or a standard-attribute flag that is not
     * boolean data is logged as a warning instead of stopping construction.
     */
    private static final Logger LOGGER = Logger.getLogger(ComponentPlugin.class.getName());
    /**
     * Holds the custom attributes that passed the type, scope and supported-component filters, in
     * child order, as an unmodifiable list produced by Stream.toList.
     */
    private List<CustomAttribute> customAttributes;
    // Mapping of customAttribute to ComponentProperty
    private Map<CustomAttribute, ComponentType.ComponentProperty> customAttributeComponentProperties = Map.of();
    /**
     * Value of the plugin's internal-name parameter, or an empty string when the parameter is
     * absent; getName adds a prefix to it.
     */
    private String internalName;
    private boolean nativePlugin;
    private boolean templatePlugin;
    private String pluginType;
    private Component plugin;
    private Set<String> features;
    /**
     * Features declared on the component type matching the plugin's type id. Each one is added to
     * allFeatures only when its condition holds for this plugin's parameters.
     */
    private ComponentType.Feature[] conditionalFeatures;
    /**
     * Keyed by the value of each action-template child's apexlang-name parameter; children without
     * that parameter are absent.
     */
    private Map<String, Component> actionTemplates;
    private Map<String, Component> actionPositions;
    private boolean isCentral;
    /**
     * Maps a standard attribute's identifier to its required flag. It stays null when no
     * standard-attribute config exists or no flag was found, and the getter turns null into an
     * empty map.
     */
    private Map<String, Boolean> stdAttributesIsRequired;
    /**
     * Union of the unconditional features and the conditional features whose condition matched the
     * plugin; getFeatures(Metametadata) hands out copies of it.
     */
    private Set<String> allFeatures;
    /**
     * Scope name mapped to the depending-on rule that decides whether that scope is visible on a
     * given component; getCustomAttributes evaluates these rules.
     */
    private Map<String, ComponentType.DependingOn> customAttributesScopes;
    private Metametadata metametadata;
    private ComponentType.Plugin.APIExpression apiExpression;

    /**
     * Assigned only by the public constructor, after delegation, because the private constructor
     * takes no such argument.
     */
    private String apexlangName;

    /**
     * Resolves the API expression before delegating, since a this(...) call must come first and
     * the expression is an argument to it. The component type name and attribute scopes come from
     * the plugin component type.
     */
    ComponentPlugin(Component pluginComponent, ComponentType.Plugin pluginComponentType, String pluginType, Metametadata metametadata,
                    boolean nativePlugin, boolean isCentral, String apexlangName) {
        this(pluginComponent, getPluginAPIExpression(pluginComponentType, metametadata), metametadata, nativePlugin,
                pluginType, pluginComponentType.getComponentTypeName(), pluginComponentType.getAttributeScopes(), isCentral);
        this.apexlangName = apexlangName;
    }

    /**
     * A null component type is treated as unsupported. A type without plugin info passes a null
     * name, and the other overload treats that as supported.
     */
    static boolean supportsComponentType(Component pluginComponent, ComponentType componentType, String[] componentTypePropertyIds) {
        if (componentType == null) {
            return false;
        }
        String componentTypeName = componentType.getPlugin() == null ? null : componentType.getPlugin().getComponentTypeName();
        return supportsComponentType(pluginComponent, componentTypeName, componentTypePropertyIds);
    }

    /**
     * Returns true when no listed property id carries a non-empty in-source declaration, or when
     * some declaration lists the name. Example: the value "REGION:ITEM" with name "ITEM" splits
     * into REGION and ITEM and returns true; with name "PAGE" a declaration exists but nothing
     * matches, so the result is false.
     */
    static boolean supportsComponentType(Component pluginComponent, String componentTypeName, String[] componentTypePropertyIds) {
        if (pluginComponent == null || componentTypePropertyIds == null) {
            return false;
        }
        // A null type name leaves nothing to match against, so every component passes, including
        // those with a declared list.
        if (componentTypeName == null) {
            // No component type
            return true;
        }
        // Becomes true once any qualifying declaration is seen; if no match is found, this flag
        // alone decides the result at the end.
        boolean declaresSupportedComponents = false;
        // Look at existence of parameter
        for (Map.Entry<String, ComponentParameter> parameter : pluginComponent.getParameters().entrySet()) {
            // The id array is wrapped for each parameter, so this check scans the ids linearly;
            // the order of parameter iteration does not change the result.
            if (Arrays.asList(componentTypePropertyIds).contains(parameter.getKey())) {
                // Extract actual value of that parameter
                ComponentParameter supportedComponents = parameter.getValue();
                // Parameters that are not in the source, or whose declaration is empty, do not
                // count as a declaration and cannot cause a false result.
                if (supportedComponents != null && supportedComponents.isInSource() && !isEmptyComponentTypeSupport(supportedComponents)) {
                    declaresSupportedComponents = true;
                    // Array data is matched element by element on each element's value; anything
                    // else falls through to splitting the flat value on colons.
                    if (supportedComponents.getData() instanceof APEXLangArrayDataType values) {
                        for (APEXLangDataType value : values.getData()) {
                            if (componentTypeName.equals(value.getValue())) {
                                return true;
                            }
                        }
                    }
                    else {
                        // Must be extracted as colon-separated value
                        for (String value : supportedComponents.getValue().split(":")) {
                            if (componentTypeName.equals(value)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no declared entry matched: false if a real declaration existed, true
        // if none did.
        return !declaresSupportedComponents;
    }

    /**
     * Treats null data, a zero-length array and a null or blank scalar value as "declares
     * nothing", so such parameters keep supportsComponentType permissive.
     */
    private static boolean isEmptyComponentTypeSupport(ComponentParameter supportedComponents) {
        if (supportedComponents == null || supportedComponents.getData() == null) {
            return true;
        }
        if (supportedComponents.getData() instanceof APEXLangArrayDataType values) {
            return values.getData().length == 0;
        }
        String value = supportedComponents.getValue();
        return value == null || value.isBlank();
    }

    /**
     * Prefers the API expression of the component type referenced by componentTypeId in the
     * metametadata. It falls back to the plugin type's own API definition and returns null when
     * neither defines one.
     */
    private static ComponentType.Plugin.APIExpression getPluginAPIExpression(ComponentType.Plugin pluginComponentType, Metametadata metametadata) {
        if (pluginComponentType.getComponentTypeId() != null) {
            ComponentType componentType = metametadata.getComponentTypes().get(pluginComponentType.getComponentTypeId());
            if (componentType != null && componentType.getPlugin() != null && componentType.getPlugin().getApi() != null) {
                return componentType.getPlugin().getApi().getExpression();
            }
        }
        return pluginComponentType.getApi() != null ? pluginComponentType.getApi().getExpression() : null;
    }

    /**
     * Steps run in dependency order. Features and the standard-attribute flags are read for every
     * component. The type-id check then ends construction early for components that are not
     * plugins. nativePlugin and templatePlugin are set before the custom-attribute stream because
     * getName and getGroupNameValueFromComponent read them there.
     */
    private ComponentPlugin(Component plugin, ComponentType.Plugin.APIExpression apiExpression, Metametadata metametadata, boolean nativePlugin, String pluginType,
                            String componentTypeName, Map<String ,ComponentType.DependingOn> customAttributeScopes, boolean isCentral) {
        this.plugin = plugin;
        this.metametadata = metametadata;
        // The metametadata must hold a component type for the plugin's type id; its feature list
        // may be null, which the loop at the end allows for.
        this.conditionalFeatures = metametadata.getComponentTypes().get(plugin.getTypeId()).getFeatures();
        this.features = getFeatures(plugin, metametadata);
        this.isCentral = isCentral;
        Plugins plugins = this.metametadata.getPlugins();
        // The standard-attribute flags are computed only when both the config block and its
        // is-required property id exist; otherwise the field stays null.
        if ((plugins.getStdAttributes() != null) && (plugins.getStdAttributes().getIsRequiredPropertyId() != null)) {
            this.stdAttributesIsRequired =
                    extractStdAttributesIsRequired(plugin, plugins.getStdAttributes().getComponentTypeId(),
                            plugins.getStdAttributes().getIsRequiredPropertyId(), plugins.getStdAttributes().getNamePropertyIds());
        }
        this.internalName = getInternalName(plugin, metametadata);
        this.nativePlugin = nativePlugin;
        // Non-plugin components stop here, so pluginType, apiExpression, the action maps, custom
        // attributes and allFeatures remain unset, and customAttributeComponentProperties keeps
        // its empty Map.of().
        if(!plugin.getTypeId().equals(plugins.getComponentTypeId())){
            return;
        }
        this.pluginType = pluginType;
        this.apiExpression = apiExpression;
        // pluginType must be non-null here. getName uses the resulting flag to choose the TMPL_
        // prefix, so it has to be set before custom attributes read getName.
        this.templatePlugin = this.pluginType.equals("TEMPLATE COMPONENT");
        List<Component> pluginComponentFirstGenChildren = plugin.getChildrenList();
        // A null child list is treated as empty, so the action maps and custom attributes come out
        // empty instead of failing.
        if (pluginComponentFirstGenChildren == null) {
            pluginComponentFirstGenChildren = List.of();
        }
        this.actionTemplates = getActionTemplates(pluginComponentFirstGenChildren, metametadata);
        this.actionPositions = getActionPositions(pluginComponentFirstGenChildren, metametadata);
        this.customAttributesScopes = customAttributeScopes;
        // This assigns the field, not the parameter, so a null scope map becomes an empty one.
        // With no scopes, the scope filter below rejects every custom attribute and
        // getCustomAttributes can still iterate safely.
        if (customAttributesScopes == null) {
            customAttributesScopes = new HashMap<>();
        }
        // Snapshot of the known scope names used by the stream filter; an attribute whose scope
        // parameter is missing yields an empty string, which passes only if that key exists in the
        // map.
        List<String> customAttributesScopesList = Arrays.asList(customAttributesScopes.keySet().toArray(new String[0]));
        // Keeps children of the custom-attribute type whose scope is known and which support this
        // plugin's component type name. Each survivor is built into a CustomAttribute, and nulls
        // are dropped; null means no template matched the attribute's property type.
        this.customAttributes = pluginComponentFirstGenChildren.stream()
                .filter(component -> component.getTypeId().equals(plugins.getCustomAttributes().getComponentTypeId()))
                .filter(component -> customAttributesScopesList.contains(findScopeForCustomAttribute(component, plugins)))
                .filter(component -> supportsComponentType(component, componentTypeName,
                        this.metametadata.getPlugins().getCustomAttributes().getComponentTypePropertyIds()))
                .map(customAttributeComponent -> createCustomAttributeFromComponent(plugins, metametadata,
                        apiExpression, customAttributeComponent, getName()))
                .filter(customAttribute -> customAttribute != null)
                .toList();
        // Each attribute maps to a separate ComponentProperty copied from its own. The map is a
        // HashMap keyed by CustomAttribute, which does not override equals or hashCode, so lookups
        // work only with the same instances stored here.
        Map<CustomAttribute, ComponentType.ComponentProperty> customAttributeComponentProperties = new HashMap<>();
        for (CustomAttribute customAttribute : customAttributes) {
            customAttributeComponentProperties.put(customAttribute, createComponentPropertyFromCustomAttribute(
                    customAttribute));
        }
        this.customAttributeComponentProperties = customAttributeComponentProperties;
        // Built last, so conditional features are checked against the fully parsed plugin; a fresh
        // set keeps features unchanged.
        allFeatures= new HashSet<>();
        allFeatures.addAll(features);
        if (conditionalFeatures != null) {
            for (ComponentType.Feature conditional : conditionalFeatures) {
                // Conditions are evaluated against the plugin component itself, not against the
                // components that later use the plugin.
                if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(plugin, conditional.getCondition(),
                        this.metametadata)) {
                    allFeatures.add(conditional.getName());
                }
            }
        }
    }

    /**
     * Identity-based lookup; returns null for attributes not created by this plugin, and always
     * returns null for non-plugin components.
     */
    ComponentType.ComponentProperty getComponentPropertyFromCustomAttribute(CustomAttribute customAttribute) {
        return customAttributeComponentProperties.get(customAttribute);
    }

    String getApexlangName() {
        return apexlangName;
    }

    /**
     * Maps each action-position child's apexlang-name value to the child. Children without that
     * parameter are skipped, and when two children share a name the later one in list order
     * replaces the earlier.
     */
    private Map<String, Component> getActionPositions(List<Component> pluginChildren, Metametadata metametadata) {
        Map<String, Component> actionPositions = new HashMap<>();
        String actionPositionComponentTypeId = metametadata.getPlugins().getActionPositions().getComponentTypeId();
        String actionPositionsNamePropertyId = metametadata.getPlugins().getActionPositions().getApexLangNamePropertyId();
        for (Component children : pluginChildren) {
            if (children.getTypeId().equals(actionPositionComponentTypeId)) {
                ComponentParameter actionPositionIdentifier = children.getParameters().get(actionPositionsNamePropertyId);
                if (actionPositionIdentifier != null) {
                    actionPositions.put(actionPositionIdentifier.getValue(), children);
                }
            }
        }
        return actionPositions;
    }

    boolean isCentral() {
        return isCentral;
    }

    ComponentType.Plugin.APIExpression getApiExpression() {
        return apiExpression;
    }

    /**
     * Never returns null, so callers can read entries without a null check.
     */
    Map<String, Boolean> getStdAttributesIsRequired() {
        return stdAttributesIsRequired != null ? stdAttributesIsRequired : Map.of();
    }

    /**
     * Only children of the standard-attribute type whose flag parameter exists are considered. The
     * key is the first present name parameter in namePropertyIds order, or the child's type id
     * when that value is null or blank. Example: a child with name value LABEL and true gives
     * {LABEL=true}. Non-boolean flags are logged and skipped.
     */
    private Map<String,Boolean> extractStdAttributesIsRequired(Component plugin, String stdComponentTypeId, String propertyId, String[] namePropertyIds) {
        if (stdComponentTypeId == null || propertyId == null) {return null;}
        List<Component> children = plugin.getChildrenList();
        if (children == null) { return null;}
        Map<String, Boolean> requirementByComponent = new HashMap<>();
        for (Component child : children) {
            if (stdComponentTypeId.equals(child.getTypeId())) {
                ComponentParameter parameter = child.getParameters().get(propertyId);
                if (parameter == null) {
                    continue;
                }
                if (parameter.getData() instanceof APEXLangBooleanDataType booleanDataType) {
                    String externalIdentifier = null;
                    // namePropertyIds must be non-null once a boolean flag is found; the first id
                    // with a parameter wins even if its value is blank, and blank then falls back
                    // to the type id.
                    for (String namePropertyId : namePropertyIds) {
                        if (child.getParameters().get(namePropertyId) != null) {
                            externalIdentifier = child.getParameters().get(namePropertyId).getValue();
                            break;
                        }
                    }
                    if (externalIdentifier == null || externalIdentifier.isBlank()) {
                        externalIdentifier = child.getTypeId();
                    }
                    // Keys repeat when two children resolve to the same identifier; the later
                    // child's flag replaces the earlier.
                    requirementByComponent.put(externalIdentifier, booleanDataType.booleanValue());
                }
                else {
                    LOGGER.warning("Metametadata error with casting standard attribute is required to boolean for component: " + child.getExternalIdentifier());
                }
            }
        }
        // Null marks "nothing found" for the getter. Map.copyOf accepts the keys because each is
        // either a non-null name value or the matched, non-null type id.
        return requirementByComponent.isEmpty() ? null : Map.copyOf(requirementByComponent);
    }

    /**
     * An unknown position name gives an empty set instead of null; otherwise the features come
     * from the position child component.
     */
    Set<String> getFeaturesActionPosition(String actionPosition, Metametadata metametadata) {
        Component actionPositionComponent = actionPositions.get(actionPosition);
        if (actionPositionComponent != null)
            return actionPositionComponent.getFeatures(metametadata);
        return Set.of();
    }

    /**
     * Same rule as for positions: an unknown template name yields an empty immutable set.
     */
    Set<String> getFeaturesActionTemplates(String actionTemplate, Metametadata metametadata) {
        Component actionTemplateComponent = actionTemplates.get(actionTemplate);
        if (actionTemplateComponent != null)
            return actionTemplateComponent.getFeatures(metametadata);
        return Set.of();
    }


    /**
     * Maps each action-template child by the value of its apexlang-name parameter. Children
     * lacking the parameter are skipped, and duplicate names keep the last child in list order.
     */
    private Map<String, Component> getActionTemplates(List<Component> pluginChildren, Metametadata metametadata) {
        Map<String, Component> actionTemplates = new HashMap<>();
        String actionTemplateComponentTypeId = metametadata.getPlugins().getActionTemplates().getComponentTypeId();
        String actionTemplatesNamePropertyId = metametadata.getPlugins().getActionTemplates().getApexLangNamePropertyId();
        for (Component children : pluginChildren) {
            if (children.getTypeId().equals(actionTemplateComponentTypeId)) {
                ComponentParameter actionTemplateIdentifier = children.getParameters().get(actionTemplatesNamePropertyId);
                    if (actionTemplateIdentifier != null) {
                    actionTemplates.put(actionTemplateIdentifier.getValue(), children);
                }
            }
        }

        return actionTemplates;
    }

    Component getPlugin() {
        return this.plugin;
    }

    /**
     * The native flag is checked first, so a native template plugin still gets NATIVE_. Example:
     * internal name X gives NATIVE_X, TMPL_X or PLUGIN_X; a missing internal name gives just the
     * prefix.
     */
    String getName() {
        if (nativePlugin) {
            return "NATIVE_" + internalName;
        }
        if (isTemplatePlugin()) {
            return "TMPL_" + internalName;
        }
        return "PLUGIN_" + internalName;
    }

    /**
     * An empty string stands in when the internal-name parameter is absent, so getName never
     * concatenates null.
     */
    private String getInternalName(Component plugin, Metametadata metametadata) {
        ComponentParameter internalNameParameter = plugin.getParameters().get(metametadata.getPlugins().getInternalNamePropertyId());
        return internalNameParameter != null ? internalNameParameter.getValue() : "";
    }

    /**
     * Returns the map's live key-set view, not a copy; removing from it would remove the template
     * from this plugin.
     */
    Set<String> getActionTemplates() {
        return actionTemplates.keySet();
    }

    Set<String> getActionPositions() {
        return actionPositions.keySet();
    }

    /**
     * Collects values of every standard-attribute property present on the plugin: array data
     * contributes each element's value, other data its single value. Example: an array with A and
     * B plus a scalar C gives {A, B, C}. Absent properties are skipped.
     */
    private Set<String> getFeatures(Component plugin, Metametadata metametadata) {
        Plugins plugins = metametadata.getPlugins();
        String[] stdAttributesPropertyIds = plugins.getStdAttributesPropertyIds();
        Set<String> featuresList = new HashSet<>();
        for (String stdAttributePropertyId : stdAttributesPropertyIds) {
            ComponentParameter attributeParameter = plugin.getParameters().get(stdAttributePropertyId);
            if (attributeParameter != null) {
                if (attributeParameter.getData() instanceof APEXLangArrayDataType) {
                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) attributeParameter.getData();
                    for (APEXLangDataType data : dataArray.getData()) {
                        featuresList.add(data.getValue());
                    }
                }
                else {
                    featuresList.add(attributeParameter.getData().getValue());
                }
            }
        }
        return featuresList;
    }

    String getPluginType() {
        return pluginType;
    }

    /**
     * Returns a new copy of allFeatures each time, so callers may change the result without
     * affecting this plugin; allFeatures exists only for plugin-type components.
     */
    Set<String> getFeatures(Metametadata metametadata) {
        return new HashSet<String>(this.allFeatures);
    }

    /**
     * A missing type parameter defaults to TEXT, and a type with no template returns null, which
     * the constructor stream drops. Otherwise the pieces are derived in sequence: number, name,
     * group, Property (which receives the group), static id, padded number, API parameter,
     * ComponentProperty and scope.
     */
    private CustomAttribute createCustomAttributeFromComponent(Plugins plugins, Metametadata metametadata,
                                                               ComponentType.Plugin.APIExpression apiExpression,
                                                               Component customAttributeComponent, String pluginName) {
        String propertyTypePropertyId = plugins.getCustomAttributes().getTypePropertyId();
        ComponentParameter propertyTypeParameter = customAttributeComponent.getParameters().get(propertyTypePropertyId);
        String propertyType = propertyTypeParameter != null ? propertyTypeParameter.getValue() : "TEXT";
        Plugins.Template propertyTemplate = plugins.getCustomAttributes().getTemplates().get(propertyType);
        if (propertyTemplate == null) {
            return null;
        }

        // Integer.parseInt fails with an exception when the attribute-number parameter holds a
        // non-integer value, and a missing parameter fails before parsing.
        Integer attribute = getAttributeValueFromComponent(customAttributeComponent, plugins);
        String name = getNameValueFromComponent(customAttributeComponent, propertyTemplate);
        String helpText = "";
        String groupName =
                getGroupNameValueFromComponent(customAttributeComponent, propertyTemplate, metametadata);
        Property property = getPropertyValueFromComponent(customAttributeComponent,
                propertyTemplate, plugins, metametadata);
        // The group is set on the Property before getComponentProperty runs, because that method
        // reads the group name back from the Property.
        property.setGroupName(groupName);
        String staticId = getStaticIdValueFromComponent(customAttributeComponent, plugins);
        // Pads one-character numbers to two digits: 3 becomes 03, while 12 and 123 are left as
        // they are. The padded form feeds the :plugin_attribute_no placeholder.
        String attributeNo=""+attribute;
        if (attributeNo.length()==1) {
            attributeNo = "0" + attributeNo;
        }
        ComponentType.ApiParameter apiParameter = getApiParameter(staticId, attributeNo, propertyTemplate, apiExpression);
        ComponentType.ComponentProperty componentProperty = getComponentProperty(customAttributeComponent, propertyTemplate, groupName, apiParameter, property, metametadata, pluginName);
        String scope = findScopeForCustomAttribute(customAttributeComponent, plugins);
        // The CustomAttribute receives an empty help text literal and the property name taken from
        // the Property just built.
        return new CustomAttribute(attribute, name, "", groupName, property.getName(), staticId, property,
                componentProperty, scope);
    }

    /**
     * Reads the scope from the scope parameter's data value, returning an empty string when the
     * parameter is absent; static because the constructor's stream filter calls it too.
     */
    private static String findScopeForCustomAttribute(Component customAttributeComponent, Plugins plugins) {
        ComponentParameter scopeParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getScopePropertyId());
        return scopeParameter != null ? (scopeParameter.getData()).getValue() : "";
    }



    /**
     * The display order is the attribute number. Required is forced false when the Property
     * carries any deprecated values; otherwise it comes from the template or the component. The
     * group is read from the Property, which already holds groupName.
     */
    private ComponentType.ComponentProperty getComponentProperty(Component customAttributeComponent, Plugins.Template propertyTemplate, String groupName,
                                                                 ComponentType.ApiParameter apiParameter, Property property,
                                                                 Metametadata metametadata, String pluginName) {
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        Integer attribute = getAttributeValueFromComponent(customAttributeComponent, metametadata.getPlugins());
        componentProperty.setPropertyName(property.getName());
        componentProperty.setGroupName(property.getGroupName());
        componentProperty.setDisplayOrder(attribute);
        componentProperty.setIsRequired(
                (property.getDeprecatedValues() == null || property.getDeprecatedValues().length == 0) &&
                isRequiredValueFromComponent(customAttributeComponent, propertyTemplate));
        componentProperty.setDefaultValue(getDefaultValueFromComponent(customAttributeComponent, propertyTemplate));
        componentProperty.setDependingOn(getDependingOnValueFromComponent(customAttributeComponent,
                propertyTemplate, groupName, metametadata, pluginName));
        componentProperty.setApiParameter(apiParameter);
        componentProperty.setLov(getLovComponentProperty(customAttributeComponent, propertyTemplate, pluginName));
        return componentProperty;
    }

    /**
     * Always returns a LOV object, possibly with nothing set. Scope, cyclic-check type and scope
     * component type id are copied from the template's LOV settings when present. Parents are set
     * only when the parent parameter references a component with a static id, giving one entry
     * with that static id and this plugin's name.
     */
    private ComponentType.LOVComponentProperty getLovComponentProperty(Component customAttributeComponent,
                                                                       Plugins.Template propertyTemplate, String pluginName) {
        ComponentType.LOVComponentProperty lov = new ComponentType.LOVComponentProperty();
        if (propertyTemplate.getComponentProperty().getLov() != null &&
                propertyTemplate.getComponentProperty().getLov().getScope() != null) {
            lov.setScope(propertyTemplate.getComponentProperty().getLov().getScope().getValue());
        }
        if (propertyTemplate.getComponentProperty().getLov() != null &&
                propertyTemplate.getComponentProperty().getLov().getCyclicCheckType() != null) {
            lov.setCyclicCheckType(propertyTemplate.getComponentProperty().getLov().getCyclicCheckType().getValue());
        }
        if (propertyTemplate.getComponentProperty().getLov() != null &&
                propertyTemplate.getComponentProperty().getLov().getScopeComponentTypeId() != null) {
            lov.setScopeComponentTypeId(propertyTemplate.getComponentProperty().getLov().getScopeComponentTypeId().getValue());
        }
        if (propertyTemplate.getComponentProperty().getLov() != null &&
                propertyTemplate.getComponentProperty().getLov().getParentAttribute() != null) {
            ComponentParameter parentParameter = customAttributeComponent.getParameters().get(
                    propertyTemplate.getComponentProperty().getLov().getParentAttribute().getPropertyId());
            if (parentParameter != null && parentParameter.getData() instanceof APEXLangReferenceDataType) {
                // Reads the static id from the referenced custom attribute using the metametadata
                // field, not a parameter of this method.
                ComponentParameter staticIdParameter = ((APEXLangReferenceDataType)parentParameter.getData()).
                        getReferencedComponent().getParameters().get(metametadata.getPlugins().
                                getCustomAttributes().getAttributeStaticIdPropertyId());
                if (staticIdParameter != null) {
                    ComponentType.Parents parents = new ComponentType.Parents();
                    parents.setPluginAttributeStaticId(staticIdParameter.getValue());
                    parents.setPluginName(pluginName);
                    lov.setParents(new ComponentType.Parents[]{parents});
                }
            }
        }
        return lov;
    }

    /**
     * Each template depending-on definition reads five parameters from the attribute. Only entries
     * whose id is a reference to a component with a static id produce a condition. Example: two
     * such entries give a wrapper with operator AND and two conditions; none gives null.
     */
    private ComponentType.DependingOn getDependingOnValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                                       String groupName, Metametadata metametadata, String pluginName) {
        ArrayList<ComponentType.DependingOn> dependingOnList = new ArrayList<>();
        for (Plugins.Template.ComponentProperty.ComponentPropertyDependingOn componentPropertyDependingOn
                : propertyTemplate.getComponentProperty().getDependingOn()) {
            ComponentParameter dependingOnId = customAttributeComponent.getParameters().
                    get(componentPropertyDependingOn.getId().getPropertyId());
            ComponentParameter dependingOnType = customAttributeComponent.getParameters().
                    get(componentPropertyDependingOn.getType().getPropertyId());
            ComponentParameter dependingOnValue = customAttributeComponent.getParameters().
                    get(componentPropertyDependingOn.getValue().getPropertyId());
            ComponentParameter dependingOnValues = customAttributeComponent.getParameters().
                    get(componentPropertyDependingOn.getValues().getPropertyId());
            ComponentParameter dependingOnHasToExist = customAttributeComponent.getParameters().
                    get(componentPropertyDependingOn.getHasToExist().getPropertyId());
            // Entries without a reference id, or whose referenced component lacks a static id, are
            // skipped silently.
            if (dependingOnId != null && dependingOnId.getData() instanceof APEXLangReferenceDataType) {
                ComponentType.DependingOn dependingOn = new ComponentType.DependingOn();
                ComponentParameter staticIdParameter = ((APEXLangReferenceDataType)dependingOnId.getData()).
                        getReferencedComponent().getParameters().get(metametadata.getPlugins().
                                getCustomAttributes().getAttributeStaticIdPropertyId());
                if (staticIdParameter != null) {
                    dependingOn.setPluginAttributeStaticId(staticIdParameter.getValue());
                    dependingOn.setPluginName(pluginName);

                    if (dependingOnValue != null) {
                        dependingOn.setValue(dependingOnValue.getValue());
                    }
                    if (dependingOnType != null) {
                        // valueOf throws IllegalArgumentException when the parameter value does
                        // not exactly name a ConditionType constant.
                        ComponentType.ConditionType conditionType = ComponentType.ConditionType.valueOf(dependingOnType.getValue());
                        dependingOn.setType(conditionType);
                    }
                    // Array data is turned into strings with toString on each element, while
                    // scalar data below uses getData().getValue(), giving a one-element array.
                    if (dependingOnValues != null && dependingOnValues.getData() instanceof APEXLangArrayDataType) {
                        APEXLangArrayDataType dataValues = (APEXLangArrayDataType) dependingOnValues.getData();
                        String[] values = new String[dataValues.getData().length];
                        int i = 0;
                        for (APEXLangDataType data : dataValues.getData()) {
                            values[i++] = data.toString();
                        }
                        dependingOn.setValues(values);
                    }
                    else if (dependingOnValues != null) {
                        dependingOn.setValues(new String[]{dependingOnValues.getData().getValue()});
                    }
                    if (dependingOnHasToExist != null) {
                        // Only the exact value Y counts as true; any other value, including
                        // lowercase y, sets false.
                        dependingOn.setHasToExist(dependingOnHasToExist.getValue().equals("Y"));
                    }

                    dependingOnList.add(dependingOn);
                }
            }
        }
        if (dependingOnList.size() == 0) {
            return null;
        }
        ComponentType.DependingOn returnDependingOn = new ComponentType.DependingOn();
        returnDependingOn.setOperator("AND");
        returnDependingOn.setConditions(dependingOnList.toArray(new ComponentType.DependingOn[dependingOnList.size()]));
        return returnDependingOn;
    }

    /**
     * The first template default-value property id present on the component wins, even if its
     * value is null; only when none is present does the template's fixed default apply, which may
     * itself be null.
     */
    private String getDefaultValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate) {
        String valueFromParameter = null;
        for (String defaultValuePropertyId : propertyTemplate.getComponentProperty().getDefaultValue().getPropertyIds()) {
            ComponentParameter defaultValueComponentParameter = customAttributeComponent.getParameters()
                    .get(defaultValuePropertyId);
            if (defaultValueComponentParameter != null) {
                valueFromParameter = defaultValueComponentParameter.getValue();
                break;
            }
        }

        String defaultValue = propertyTemplate.getComponentProperty().getDefaultValue().getDefaultValue();
        return valueFromParameter != null ? valueFromParameter : defaultValue;
    }

    /**
     * A fixed template value takes precedence over the component. Otherwise the parameter must
     * exist and hold boolean data; a wrong data type is caught as ClassCastException, logged, and
     * treated as not required.
     */
    private Boolean isRequiredValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate) {
        Boolean isRequiredValue = propertyTemplate.getComponentProperty().getIsRequired().getValue();
        if (isRequiredValue != null) {
            return isRequiredValue;
        }
        ComponentParameter isRequiredComponentParameter = customAttributeComponent.getParameters()
                .get(propertyTemplate.getComponentProperty().getIsRequired().getPropertyId());
        try {
            APEXLangBooleanDataType isRequiredBooleanData = (APEXLangBooleanDataType) isRequiredComponentParameter.getData();
            return isRequiredBooleanData.booleanValue();
        } catch (ClassCastException e) {
            LOGGER.warning("Metametadata error with casting boolean data type for custom attribute required property.");
            return false;
        }
    }

    /**
     * Fills the plugin API property template by replacing the attribute number, the template's
     * plugin expression and the static id quoted as a PL/SQL string literal. Example: a property
     * with :plugin_attribute_no and number 03 yields 03 in place of the placeholder. The data type
     * is always set; the expression is set only when apiExpression is non-null.
     */
    private ComponentType.ApiParameter getApiParameter(String staticId, String attributeNo, Plugins.Template propertyTemplate,
                                                       ComponentType.Plugin.APIExpression apiExpression) {
        ComponentType.ApiParameter apiParameter = new ComponentType.ApiParameter();
        if (apiExpression != null) {
            String expression = apiExpression.getProperty();
            expression = expression.replace(":plugin_attribute_no", attributeNo);
            expression = expression.replace(":plugin_attribute_expression",
                    propertyTemplate.getComponentProperty().getApiParameter().getPluginExpression());
            expression = expression.replace(":plugin_attribute_static_id",
                    APEXLangCompilerUtils.toPlSqlStringLiteral(staticId));
            apiParameter.setExpression(expression);
        }
        apiParameter.setDataType(propertyTemplate.getComponentProperty().getApiParameter().getDataType());
        return apiParameter;
    }

    /**
     * Throws when the attribute-number parameter is missing or does not parse as an integer;
     * callers in this class do not catch it.
     */
    private Integer getAttributeValueFromComponent(Component customAttributeComponent, Plugins plugins) {
        return Integer.parseInt(customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getAttributeNoPropertyId()).getValue());
    }

    private String getNameValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate) {
        ComponentParameter nameValueParameter = customAttributeComponent.getParameters()
                .get(propertyTemplate.getProperty().getName().getPropertyId());
        return nameValueParameter != null ? nameValueParameter.getValue() : "";
    }

    /**
     * Builds the Property for one custom attribute: its name from the apexlang-name parameter
     * (empty when absent), deprecated values as raw values, type, maximum length, text case,
     * yes/no values Y and N, multi-value delimiter, and an optional LOV. The template's
     * deprecated-values definition must be non-null.
     */
    private Property getPropertyValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                   Plugins plugins, Metametadata metametadata) {
        ComponentParameter componentParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getApexLangNamePropertyId());
        String propertyName = componentParameter != null ? customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getApexLangNamePropertyId()).getValue() : "";
        List<String> deprecatedValues = new ArrayList<>();
        Plugins.Template.Property.DeprecatedValue depVal = propertyTemplate.getProperty().getDeprecatedValues();
        if (customAttributeComponent.getParameters().containsKey(depVal.getPropertyId())) {
            APEXLangDataType apexLangDataType = customAttributeComponent.getParameters().get(depVal.getPropertyId()).getData();
            if (apexLangDataType instanceof APEXLangArrayDataType) {
                for (APEXLangDataType dataType : ((APEXLangArrayDataType) apexLangDataType).getData()) {
                    deprecatedValues.add(dataType.rawValue);
                }
            } else {
                deprecatedValues.add(apexLangDataType.rawValue);
            }
        }
        Property property = new Property();
        property.setType(propertyTemplate.getProperty().getType().getValue());
        property.setDeprecatedValues(deprecatedValues.toArray(new String[0]));
        // Maximum-length precedence: the template's fixed value, then a numeric component
        // parameter, then the template default. When none applies, null is set. Fixed and default
        // values must parse as integers.
        if (propertyTemplate.getProperty().getMaxLen() != null) {
            Integer maxLength = null;
            String maxlenPropertyId = (propertyTemplate.getProperty().getMaxLen().getPropertyId());
            if (propertyTemplate.getProperty().getMaxLen().getValue() != null) {
                maxLength = Integer.parseInt(propertyTemplate.getProperty().getMaxLen().getValue());
            }
            else if (maxlenPropertyId != null &&
                    customAttributeComponent.getParameters().get(maxlenPropertyId) != null &&
                    customAttributeComponent.getParameters().get(maxlenPropertyId).getData() instanceof APEXLangNumericDataType){
                // Numeric values are rounded before narrowing to int, so 12.6 becomes 13 and 255.0
                // becomes 255.
                maxLength = (int) Math.round(
                        Double.parseDouble(customAttributeComponent.getParameters().get(maxlenPropertyId).getData().getValue()));
            }
            else if (propertyTemplate.getProperty().getMaxLen().getDefaultValue() != null){
                maxLength = Integer.parseInt(propertyTemplate.getProperty().getMaxLen().getDefaultValue());
            }
            property.setMaxLen(maxLength);
        }
        // Text case prefers the template's fixed value over the component parameter; null is set
        // when neither exists.
        if (propertyTemplate.getProperty().getTextCase() != null) {
            String textCase = null;
            String textCasePropertyId = propertyTemplate.getProperty().getTextCase().getPropertyId();
            if (propertyTemplate.getProperty().getTextCase().getValue() != null) {
                textCase = propertyTemplate.getProperty().getTextCase().getValue();
            }
            else if (textCasePropertyId != null &&
                    customAttributeComponent.getParameters().get(textCasePropertyId) != null) {
                textCase = customAttributeComponent.getParameters().get(textCasePropertyId).getValue();
            }
            property.setTextCase(textCase);
        }
        property.setName(propertyName);
        property.setInternal(false);
        property.setYesValue("Y");
        property.setNoValue("N");
        // delimiter
        if (propertyTemplate.getProperty().getMultiValueDelimiter() != null) {
            // A template delimiter wins; otherwise the property type's default is used, and
            // nothing is set when the type is unknown to the metametadata.
            property.setMultiValueDelimiter(propertyTemplate.getProperty().getMultiValueDelimiter().getValue());
        } else { // set delimiter to default for the declared property type
            PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
            if (propertyType != null) {
                property.setMultiValueDelimiter(propertyType.getDefaultMultiValueDelimiter());
            }
        }
        List<Component> childrenComponents = customAttributeComponent.getChildrenList();
        Plugins.Template.Property.LOV lovDefinition = propertyTemplate.getProperty().getLov();
        if (lovDefinition != null) {
            LOV lov = new LOV();
            // When the template names a property id, the LOV type comes from the component via
            // LOVType.valueOf, which throws on an unknown name, and it stays unset if the
            // parameter is missing; otherwise the template's fixed type is used.
            if (lovDefinition.getType().getPropertyId() != null) {
                ComponentParameter lovTypeParameter =
                        customAttributeComponent.getParameters().get(lovDefinition.getType().getPropertyId());
                if (lovTypeParameter != null) {
                    lov.setType(LOV.LOVType.valueOf(lovTypeParameter.getValue()));
                }
            } else {
                lov.setType(lovDefinition.getType().getValue());
            }
            // A fixed component type id is used first; when its value is null, the same
            // definition's property id is looked up on the attribute component.
            lov.setComponentTypeId(lovDefinition.getComponentTypeId() != null ? lovDefinition.getComponentTypeId().getValue() : null);
            if (lov.getComponentTypeId() == null) {
                if (lovDefinition.getComponentTypeId() != null) {
                    ComponentParameter compTypeParameter =
                            customAttributeComponent.getParameters().get(lovDefinition.getComponentTypeId().getPropertyId());
                    if (compTypeParameter != null) {
                        lov.setComponentTypeId(compTypeParameter.getValue());
                    }
                }
            }
            lov.setValues(new ArrayList<>());
            // Retrieve all LOV values from components
            if (childrenComponents != null && lovDefinition.getValues() != null) {
                for (Plugins.Template.Property.LOV.LOVValue lovValue : lovDefinition.getValues()) {
                    String entryComponentTypeId = lovValue.getName().getComponentTypeId();
                    String entryNamePropertyId = lovValue.getName().getPropertyId();
                    String entryRPropertyId = lovValue.getR().getPropertyId();
                    String entryIsDeprecatedPropertyId = lovValue.getIsDeprecated().getPropertyId();
                    for (Component children : childrenComponents) {
                        if (children.getTypeId().equals(entryComponentTypeId)) {
                            ComponentParameter entryNameProperty = children.getParameters().get(entryNamePropertyId);
                            ComponentParameter entryRProperty = children.getParameters().get(entryRPropertyId);
                            ComponentParameter entryIsDeprecatedProperty = children.getParameters().get(entryIsDeprecatedPropertyId);
                            LOVValue lovVal = new LOVValue();
                            if (entryNameProperty != null) {
                                String name = entryNameProperty.getValue();
                                lovVal.setName(name);
                                if (entryRProperty != null) {
                                    lovVal.setR(entryRProperty.getValue());
                                    lovVal.setD(new HashMap<>());
                                    for (String langKey : lovValue.getD().keySet()) {
                                        String entryDPropertyId = lovValue.getD().get(langKey).getPropertyId();
                                        ComponentParameter entryDProperty = children.getParameters().get(entryDPropertyId);
                                        if(entryDProperty != null) {
                                            lovVal.getD().put(langKey, entryDProperty.getValue());
                                        }
                                    }
                                    if (entryIsDeprecatedProperty!= null &&  entryIsDeprecatedProperty.getData() instanceof APEXLangBooleanDataType) {
                                        lovVal.setDeprecated(((APEXLangBooleanDataType)entryIsDeprecatedProperty.getData()).booleanValue());
                                    }
                                    lov.getValues().add(lovVal);
                                }
                            }
                        }
                    }
                }
            }
            // Retrieve all static defined LOV values
            if (lovDefinition.getStaticValues()!= null) {
                // Static LOVValue objects are added by reference, so the same instances can appear
                // in the LOVs of several properties.
                for (LOVValue lovVal : lovDefinition.getStaticValues()) {
                    lov.getValues().add(lovVal);
                }
            }
            property.setLov(lov);
        }
        return property;
    }

    /**
     * Returns an empty string when the static-id parameter is absent; this value is what the API
     * parameter and dependency lookups quote.
     */
    private String getStaticIdValueFromComponent(Component customAttributeComponent, Plugins plugins) {
        ComponentParameter staticIdParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getAttributeStaticIdPropertyId());
        String staticId = "";
        if (staticIdParameter != null) {
            staticId = staticIdParameter.getValue();
        }
        return staticId;
    }

    /**
     * Native plugins use the group parameter as it is. Others drop everything up to and including
     * the first @ and add plugin-: abc@grp becomes plugin-grp and grp stays plugin-grp. Without
     * the parameter, the template's default group id is looked up, giving the group's name or an
     * empty string.
     */
    private String getGroupNameValueFromComponent(Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                  Metametadata metametadata) {
        ComponentParameter groupIdParameter = customAttributeComponent.getParameters()
                .get(propertyTemplate.getProperty().getGroupId().getPropertyId());
        if (groupIdParameter != null) {
            if (nativePlugin) {
                return groupIdParameter.getValue();
            } else {
                String groupName = groupIdParameter.getValue();
                int atIndexGroupName = groupName.indexOf("@");
                if (atIndexGroupName >= 0) {
                    groupName = groupName.substring(atIndexGroupName + 1);
                }
                return  "plugin-" + groupName;
            }
        } else {
            String groupId = propertyTemplate.getProperty().getGroupId().getDefaultValue();
            Group group = metametadata.getGroups().get(groupId);
            if (group == null) {
                return "";
            }
            return group.getName();
        }
    }

    /**
     * Evaluates every scope's rule against the given component, then keeps attributes whose scope
     * is visible, preserving their order. It needs customAttributes, which exists only for
     * plugin-type components.
     */
    List<CustomAttribute> getCustomAttributes(Component component) {
        Set<String> pluginScopes = new HashSet<>();
        for (String scope: customAttributesScopes.keySet()){
            if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component,
                    customAttributesScopes.get(scope), metametadata)) {
                pluginScopes.add(scope);
            }
        }
        return customAttributes.stream()
                .filter(customAttribute -> pluginScopes.contains(customAttribute.scope)).toList();
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made by callers affect later
     * lookups.
     */
    Map<CustomAttribute, ComponentType.ComponentProperty> getCustomAttributeComponentProperties() {
        return customAttributeComponentProperties;
    }

    /**
     * Shallow copy of selected fields only: LOV, default value, required flag, help text, API
     * parameter, dependingOn and display order. The property name and group name are not copied,
     * and the copied objects are shared with the source.
     */
    private static ComponentType.ComponentProperty createComponentPropertyFromCustomAttribute(CustomAttribute customAttribute) {
        ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
        customProperty.setLov(customAttribute.getComponentProperty().getLov());
        customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
        customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
        customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
        customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
        customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
        customProperty.setDisplayOrder(customAttribute.getComponentProperty().getDisplayOrder());
        return customProperty;
    }

    boolean isNativePlugin() {
        return nativePlugin;
    }
    String getInternalName() {return internalName;}

    boolean isTemplatePlugin() {
        return templatePlugin;
    }

    /**
     * Non-static inner class, so each instance is tied to the plugin that built it. Without equals
     * or hashCode, two attributes with equal data are distinct map keys.
     */
    class CustomAttribute {
        private Integer attribute;
        private String name;
        private String helpText;
        private String groupName;
        private String propertyName;
        private Property property;
        private ComponentType.ComponentProperty componentProperty;
        private String staticId;
        private String scope;

        /**
         * Stores its arguments without validation or copying. Name, property name and scope may be
         * empty strings, and the Property passed in is the one the group was set on.
         */
        CustomAttribute(Integer attribute, String name, String helpText, String groupName,
                        String propertyName, String staticId, Property property,
                        ComponentType.ComponentProperty componentProperty, String scope) {
            this.attribute = attribute;
            this.name = name;
            this.helpText = helpText;
            this.groupName = groupName;
            this.propertyName = propertyName;
            this.property = property;
            this.componentProperty = componentProperty;
            this.staticId = staticId;
            this.scope = scope;
        }

        String getScope() {
            return scope;
        }

        String getStaticId() {
            return staticId;
        }

        ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        Integer getAttribute() {
            return attribute;
        }

        String getGroupName() {
            return groupName;
        }

        String getHelpText() {
            return helpText;
        }

        String getName() {
            return name;
        }

        String getPropertyName() {
            return propertyName;
        }
        Property getProperty() {
            return property;
        }
    }
}
