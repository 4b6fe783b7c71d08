package oracle.apexlang.core;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

/**
 * Compiles raw components into Component objects, driven by the metametadata. The lookup maps
 * below are keyed by component type id.
 */
public class APEXLangCompiler {

    /** The metametadata to use */
    private Metametadata metametadata;

    /**
     * Component type id, then group name, then property name, to the candidate definitions. When
     * it is null, every candidate lookup yields nothing.
     */
    private Map<String, Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>>> propertyCandidatesByType;
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    private Map<String, List<ComponentType>> componentTypeGeneaolgy;

    /**
     * Immutable description of one property a component type can take. File variants are flagged
     * so lookups can leave them out unless the caller asks for them.
     */
    static final class ComponentPropertyCandidateDefinition {
        private final Property property;
        private final String propertyId;
        private final ComponentType.ComponentProperty componentProperty;
        private final boolean multilineFile;

        private ComponentPropertyCandidateDefinition(Property property, String propertyId,
                                                     ComponentType.ComponentProperty componentProperty, boolean multilineFile) {
            this.property = property;
            this.propertyId = propertyId;
            this.componentProperty = componentProperty;
            this.multilineFile = multilineFile;
        }

        Property getProperty() {
            return property;
        }

        String getPropertyId() {
            return propertyId;
        }

        ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        boolean isMultilineFile() {
            return multilineFile;
        }
    }

    /**
     * Second level of one-to-one relations: for each related component already found, adds its own
     * relations that are not present yet. Related components without possible relations are
     * skipped.
     */
    private void addRelatedToRelatedComponents(Component parsedComponent,
                                               APEXLangCompilerContext compilerContext) {
        for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
            if (relatedComponent.getPossibleComponentRelations() == null) {
                continue;
            }
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : relatedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                // A relation already present is never created again, so running this more than
                // once adds no duplicates.
                if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                // A relation with no depend-on rule, or one with an empty condition list, always
                // matches.
                if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(relatedComponent, componentOneToOne.getDependingOn(), this.metametadata);
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), relatedComponent, new ArrayList(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGeneaolgy.get(componentOneToOneId));
                    component.setParent(relatedComponent);

                    // A plugin is only set when the parsed component has one and the related type
                    // declares one. A plugin cached in the context under the same apexlang name
                    // and plugin is reused. Otherwise one is built from the parent plugin's
                    // settings and persisted, so later lookups find it.
                    if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        ComponentPlugin newComponentPlugin = compilerContext.loadComponentPlugin(parentPlugin.getApexlangName(), componentType.getPlugin());

                        if (newComponentPlugin == null) {
                            newComponentPlugin = new ComponentPlugin(parentPlugin.getPlugin(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata,
                                    parentPlugin.isNativePlugin(), parentPlugin.isCentral(), parentPlugin.getApexlangName());
                            compilerContext.persistComponentPlugin(newComponentPlugin, componentType.getPlugin());
                        }
                        parsedComponent.setComponentPlugin(newComponentPlugin);
                    }
                    relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }

    /**
     * Applies defaults for every property the component's type declares, following depend-on
     * rules.
     */
    private void addDefaltToCurrentComponent(Component parsedComponent, APEXLangCompilerContext compilerContext) {
        Set<String> componentPropertyIds = parsedComponent.getComponentType().getProperties().keySet();
        for (String componentPropertyId : componentPropertyIds) {
            addDefaultValueRecursiveForDependsOn(parsedComponent, componentPropertyId, false, parsedComponent.getTypeId(), compilerContext);
        }
    }

    /**
     * Order matters here. Each exhaust pass runs after new defaults or related components were
     * added, so raw parameters that could not be placed before get another try. The last pass,
     * which also adds defaults, runs only if some remain.
     */
    private void addComponentParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent,
                                                        boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors,
                                                        List<Component> parsedComponents, APEXLangCompilerContext compilerContext, boolean finalPass,
                                                        boolean gettingContext) {
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent,
                rawComponent, ignoreErrors, warnings, errors, compilerContext, gettingContext, parsedComponents);
        // After we exhaust all attributes, we look at the component definition to see what the component can have,
        // which might have contained defaulted values
        addDefaltToCurrentComponent(parsedComponent, compilerContext);
        addDefaultValuesForPlugin(parsedComponent, compilerContext);
        // Tries to add related components
        addRelatedComponents(parsedComponent, compilerContext);
        // Add and exhaust again
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);
        // RELATED
        addRelatedComponents(parsedComponent, compilerContext);

        // Add defaults for the one-to-one components found
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            // One-to-one components go into parsedComponents next to their parent. Their type must
            // be present in the metametadata under their type id.
            parsedComponents.add(oneToOneComponent);
            ComponentType oneToComponentType = (ComponentType) metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent, compilerContext);

            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId(), compilerContext);
            }
        }
        // Examine the one-to-ones of the one-to-ones
        addRelatedToRelatedComponents(parsedComponent, compilerContext);
        // Only two levels of one-to-one nesting are expanded here.
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                parsedComponents.add(oneToOneToOneComponent);
                ComponentType oneToOneToOneComponentType = (ComponentType) metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent, compilerContext);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId(), compilerContext);
                }
            }
        }
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);
        // Every raw parameter was placed, so the pass with defaults is skipped.
        if (rawParametersToReview.size() == 0) {
            return;
        }
        // Add and exhaust with defaults
        rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(parsedComponent, rawComponent,
                ignoreErrors, warnings, errors, compilerContext, gettingContext, parsedComponents);
    }

    /**
     * Builds a component with its external identifier and parent property, then makes one exhaust
     * pass. Defaults and related components are not added here.
     */
    private Component createComponentFromRawComponent(RawComponent rawComponent, String componentTypeId,
                                                      ComponentType compType, Component parent, APEXLangCompilerContext compilerContext,
                                                      boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors,
                                                      boolean gettingContext, List<Component> parsedComponents) {
        String parentTypeId = compType.getParent() != null ? compType.getParent().getComponentTypeId() : "";
        Component parsedComponent = new Component(componentTypeId, compType, parentTypeId, rawComponent, parent,
                componentTypeOneToOneRelationship.get(componentTypeId), componentTypeGeneaolgy.get(componentTypeId));

        // An invalid external identifier is recorded as an error instead of being thrown, and the
        // component is still returned.
        try {
            addExternalIdentifier(parsedComponent, rawComponent, compilerContext);
        } catch (APEXLangValidationException e) {
            Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
            // Without a range for the identifier, the error covers the whole component.
            if(externalIdentifierRange == null) {
                externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
            }
            errors.add(new APEXLangSyntaxError(rawComponent.getLine(),
                    rawComponent.getColumn(),
                    "Invalid external identifier: " + rawComponent.getExternalIdentifierValue() + "\n" + e.getMessage(),
                    externalIdentifierRange.getStart(),
                    rawComponent.getExternalIdentifierValue(),
                    externalIdentifierRange.getStart(),
                    externalIdentifierRange.getEnd(), rawComponent.getFilename(), APEXLangSyntaxError.ErrorType.INVALID_EXTERNAL_IDENTIFIER, null));
        }

        // The parent property is only linked when the type names both a parent and a parent
        // property id.
        if (compType.getParent() != null && compType.getParent().getPropertyId() != null) {
            addParentProperty(parsedComponent, parent, compType.getParent().getPropertyId());
        }

        addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                warnings, errors, compilerContext, gettingContext, parsedComponents);

        return parsedComponent;
    }

    private void addStaticPropertyCandidates(List<PropertyCandidate> candidates, Component component,
                                             String propertyName, String groupName, boolean includeFileVariants) {
        // Does nothing for a null component or when no candidate index exists.
        if (component == null || propertyCandidatesByType == null) {
            return;
        }
        for (ComponentPropertyCandidateDefinition candidate
                : getStaticPropertyCandidateDefinitions(component.getTypeId(), groupName, propertyName,
                includeFileVariants)) {
            candidates.add(new PropertyCandidate(candidate.getProperty(), candidate.getPropertyId(),
                    candidate.getComponentProperty(), Boolean.valueOf(false), component, candidate.isMultilineFile()));
        }
    }

    /**
     * Never returns null. A missing type, group or property gives an empty list.
     */
    List<ComponentPropertyCandidateDefinition> getStaticPropertyCandidateDefinitions(
            String componentTypeId, String groupName, String propertyName, boolean includeFileVariants) {
        if (propertyCandidatesByType == null) {
            return List.of();
        }
        Map<String, Map<String, List<ComponentPropertyCandidateDefinition>>> typePropertyCandidates =
                propertyCandidatesByType.get(componentTypeId);
        if (typePropertyCandidates == null) {
            return List.of();
        }
        Map<String, List<ComponentPropertyCandidateDefinition>> groupPropertyCandidates =
                typePropertyCandidates.get(groupName);
        if (groupPropertyCandidates == null) {
            return List.of();
        }
        // Multiline file variants are only kept when asked for
        return groupPropertyCandidates.getOrDefault(propertyName, List.of()).stream()
                .filter(candidate -> includeFileVariants || !candidate.isMultilineFile())
                .toList();
    }
}
