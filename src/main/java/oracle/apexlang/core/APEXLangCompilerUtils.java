/*
 * Static helpers used across the APEXLang compiler: they build list-of-values entries and sorted
 * suggestions, turn text into PL/SQL string literals, walk the component tree to ancestors, pages
 * and related components, decide whether a property is visible under its depending-on rule, work
 * out file extensions, paths and the project root, strip fenced multi-line text, gather child
 * components across logical scopes, and write values into a Jackson tree by a "$.a.b" path.
 * Visibility runs from isParameterVisibleAccordingDependOnRule, which first asks
 * pendingRawParameter whether any referenced property is still pending in raw form, then hands
 * each condition to DependingOnVisibilityEvaluator through ComponentDependingOnResolver. The
 * resolver calls back into the visibility check for the properties it depends on, so the checks
 * recurse. The static state is limited to compiled patterns, a JsonNodeFactory and one
 * ObjectMapper.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Package-private holder whose members and nested types are all static; it is never instantiated
 * here.
 */
class APEXLangCompilerUtils {

    /**
     * Sentinel strings kept in value sets; shouldShowValue treats a set that holds NON_NULL_VALUE
     * as matching every source value.
     */
    static final String NULL_VALUE = "$NULL$";
    static final String NON_NULL_VALUE = "$NOT_NULL$";

    /**
     * Same suffix that getFileNameExtension returns when the metametadata carries a build id.
     */
    static final String APEX_EXTENSION = ".apx";

    /**
     * Matches text that begins with three backticks, optionally followed at once by a tag (a
     * letter, then letters or hyphens) captured in group 1; DOTALL lets the trailing ".*" run
     * across lines. For "```sql\nselect 1```" group 1 is "sql", while "``` sql" leaves group 1
     * null because a space comes before the letters.
     */
    private static Pattern MLT_ANNOTATION_REGEX = Pattern.compile("^```([a-zA-Z][a-zA-Z\\-]*)?.*", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Key is a run of characters that are neither whitespace nor colons at the start of a line,
     * then a colon with optional spaces around it. Because of DOTALL, group 2 runs to the end of
     * the input, so "name: a\nb" gives key "name" and value "a\nb".
     */
    static final Pattern KEY_VALUE_REGEX;

    static {
        KEY_VALUE_REGEX = Pattern.compile("^([^\\s:]+)\\s*:\\s*(.*)$", Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * Shared Jackson objects for addJsonValue: the factory creates the intermediate object nodes
     * and the mapper parses values that look like JSON arrays.
     */
    private static final JsonNodeFactory JSON_NODE_FACTORY = JsonNodeFactory.instance;
    private static final ObjectMapper    OBJECT_MAPPER     = new ObjectMapper();

    /**
     * Appends an entry only when at least one of the two values is non-blank and neither value is
     * already in use. It returns true only when the list grew, so callers can tell whether an
     * entry was added or skipped.
     */
    static boolean addLovValue(List<LOVValue> lovsList,
            String apexLangValue, String internalValue, boolean deprecated) {
        if ((apexLangValue == null || apexLangValue.isBlank()) &&
                ( internalValue == null || internalValue.isBlank())) {
            return false;
        }
        // A duplicate is found when the display value equals an existing name, or the internal
        // value equals an existing R value; null values never match. So ("A","x") is rejected if
        // an entry named "A" exists, even when its R differs.
        boolean alreadyExists = lovsList.stream().anyMatch(
                existing ->
                        (apexLangValue != null && apexLangValue.equals(existing.getName()))
                        || (internalValue != null && internalValue.equals(existing.getR())));
        if (alreadyExists) {
            return false;
        }
        LOVValue lovValue = new LOVValue();
        // The name falls back to the internal value only when apexLangValue is null; a blank but
        // non-null apexLangValue is kept as the name.
        lovValue.setName(apexLangValue != null ? apexLangValue : internalValue);
        lovValue.setR(internalValue);
        lovValue.setDeprecated(deprecated);
        lovsList.add(lovValue);
        return true;
    }

    /**
     * Builds VALUE suggestions from every entry that is neither deprecated nor internal, using its
     * name, D text and help text, then sorts them by suggestion value. Hidden entries stay in the
     * source list; they are only left out of the result.
     */
    static List<APEXLangSuggestion> buildVisibleLovSuggestions(List<LOVValue> lovValues) {
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        lovValues.stream().filter(
                lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal()
        ).forEach(
                l -> suggestions.add(
                        new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, l.getName(), l.getD(), l.getHelpText(), null)));
        suggestions.sort((s1, s2) -> s1.getValue().compareTo(s2.getValue()));
        return suggestions;
    }

    /**
     * Leaves text that is printable ASCII (0x20 to 0x7E) as it is. Otherwise it wraps the whole
     * text in unistr(...), doubles each backslash and writes each other character as a backslash
     * plus four uppercase hex digits. For example "'é'" becomes "unistr('\00E9')" and a tab
     * becomes \0009. The work is done per UTF-16 char, so a character outside the BMP comes out as
     * two escapes, one for each surrogate.
     */
    static String escapeUnicode(String text) {
        // A first pass decides the mode, because backslashes must be doubled only when the unistr
        // wrapper is used.
        boolean needsUnistr = false;
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c > 0x7e) {
                needsUnistr = true;
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (needsUnistr) sb.append("unistr(");
        for (char c : text.toCharArray()) {
            // Inside unistr a backslash starts an escape, so a literal backslash must be doubled;
            // in a plain literal it stays a single character.
            if (c == '\\' && needsUnistr) {
                sb.append("\\\\");
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\%04X",(int)c));
            } else {
                sb.append(c);
            }
        }
        if (needsUnistr) sb.append(")");
        return sb.toString();
    }

    /**
     * null becomes the bare keyword null with no quotes. Otherwise single quotes are doubled and
     * the text is quoted before escaping, so "it's" gives "'it''s'", and text with non-ASCII
     * characters gives unistr('...') around the whole quoted literal.
     */
    static String toPlSqlStringLiteral(String text) {
        if (text == null) {
            return "null";
        }
        return escapeUnicode("'" + text.replace("'", "''") + "'");
    }

    /**
     * Returns the component itself when no type is asked for or when its own type matches.
     * Otherwise it walks from the component up through its parents, asking each one's related
     * components for the type, and returns the first match. When nothing matches it also returns
     * the input component, so a caller cannot tell "not found" from "self" by the result.
     */
    static Component findAncestorComponent(Component component, String componentTypeId) {
        if (componentTypeId == null) {
            return component;
        }
        if (component.getTypeId().equals(componentTypeId)) {
            return component;
        }
        for (Component componentCursor = component; componentCursor != null;
                componentCursor = componentCursor.getParent()) {
            Component matchingComponent = findComponentInRelatedTree(componentCursor, componentTypeId);
            if (matchingComponent != null) {
                return matchingComponent;
            }
        }
        return component;
    }

    /**
     * Unlike findAncestorComponent, the walk starts at the parent, and each ancestor that yields
     * no match is added before moving up. For component C with parent P and grandparent G, where
     * one of G's related components M has the type, the result is [P, M]; G itself is not added.
     * The result is empty for null input, [component] when it already has the type, and every
     * ancestor up to the root when no match is found.
     */
    static List<Component> findAncestorChain(Component component, String componentTypeId) {
        List<Component> ancestorChain = new ArrayList<>();
        if (componentTypeId == null || component == null) {
            return ancestorChain;
        }
        if (component.getTypeId().equals(componentTypeId)) {
            ancestorChain.add(component);
            return ancestorChain;
        }
        for (
                Component componentCursor = component.getParent();
                componentCursor != null;
                componentCursor = componentCursor.getParent()
        ) {
            Component matchingComponent = findComponentInRelatedTree(componentCursor, componentTypeId);
            if (matchingComponent != null) {
                ancestorChain.add(matchingComponent);
                return ancestorChain;
            }
            ancestorChain.add(componentCursor);
        }
        return ancestorChain;
    }

    /**
     * Returns the first related component, in getAllRelatedComponents order, whose type id equals
     * the requested one; null inputs or no match give null.
     */
    private static Component findComponentInRelatedTree(Component component, String componentTypeId) {
        if (component == null || componentTypeId == null) {
            return null;
        }
        for (Component relatedComponent : component.getAllRelatedComponents()) {
            if (componentTypeId.equals(relatedComponent.getTypeId())) {
                return relatedComponent;
            }
        }
        return null;
    }

    /**
     * A missing rule, or a rule without an operator, means visible. A rule that refers to any
     * pending raw parameter means hidden, so that visibility is not decided from values that are
     * not yet resolved. Only after both checks is the rule evaluated, with the resolver below
     * supplying each condition's data.
     */
    static boolean isParameterVisibleAccordingDependOnRule(Component component,
                                                           ComponentType.DependingOn dependingOn,
                                                           Metametadata metametadata,
                                                           Component filteredComponent) {
        if (dependingOn == null || dependingOn.getOperator() == null) {
            return true;
        }
        if (hasPendingRawParameters(component, dependingOn, metametadata, filteredComponent)) {
            return false;
        }
        return DependingOnVisibilityEvaluator.evaluate(
                dependingOn,
                new ComponentDependingOnResolver(component, metametadata, filteredComponent));
    }

    /**
     * Turns each depended-on condition into either a final boolean (forced) or the parameter data
     * and comparison values that the evaluator compares itself (resolved). It keeps the evaluated
     * component, the metametadata and an optional filtered component, which can stand in for the
     * evaluated component when conditions are checked.
     */
    private static final class ComponentDependingOnResolver implements DependingOnVisibilityEvaluator.Resolver {
        private final Component component;
        private final Metametadata metametadata;
        private final Component filteredComponent;

        private ComponentDependingOnResolver(Component component, Metametadata metametadata, Component filteredComponent) {
            this.component = component;
            this.metametadata = metametadata;
            this.filteredComponent = filteredComponent;
        }

        @Override
        public DependingOnVisibilityEvaluator.ResolvedCondition resolve(ComponentType.DependingOn condition,
                                                                        boolean isAndOperation) {
            // The filtered component is used unless the condition sets filteredComponent to FALSE;
            // a null flag counts as using it, which matches the rule in the four-argument
            // hasPendingRawParameters.
            Component selectedComponent = component;
            if (filteredComponent != null && !Boolean.FALSE.equals(condition.getFilteredComponent())) {
                selectedComponent = filteredComponent;
            }

            // If the depended-on property is itself hidden, the condition is forced to a neutral
            // value. With isAndOperation true it yields true, which cannot fail an AND; with false
            // it yields false, which cannot satisfy an OR. A hasToExist condition is forced false
            // in both cases. A plugin attribute whose property was not found is treated the same
            // way.
            ComponentConditionContext context = resolveComponentConditionContext(selectedComponent, condition);
            if (context.componentProperty != null) {
                // This nested check uses the three-argument overload, so the filtered component is
                // not passed down into the depended-on property's own rule.
                boolean visible = isParameterVisibleAccordingDependOnRule(
                        context.componentCursor,
                        context.componentProperty.getDependingOn(),
                        metametadata);
                if (!visible) {
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(condition.isHasToExist() ? false : isAndOperation);
                }
            } else if (condition.getPluginAttributeStaticId() != null) {
                return DependingOnVisibilityEvaluator.ResolvedCondition.forced(condition.isHasToExist() ? false : isAndOperation);
            }

            String conditionValue = condition.getValue();
            String[] conditionValues = condition.getValues();
            // With a value property, the comparison values come from another component's parameter
            // rather than from the rule. A forced result there, false when that property is
            // unknown or hidden, ends the condition at once.
            if (condition.getValueProperty() != null) {
                ResolvedValueProperty resolvedValueProperty = resolveValueProperty(condition);
                if (resolvedValueProperty.forcedResult != null) {
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(resolvedValueProperty.forcedResult);
                }
                conditionValue = resolvedValueProperty.conditionValue;
                conditionValues = resolvedValueProperty.conditionValues;
            }

            // The page-id placeholder is substituted before the "#COMPONENT#" check and before the
            // type switch. It takes the id of the component's page; a component outside a page, or
            // a page with no page-id parameter, makes the condition false.
            if ("#COMPONENT_PAGE_ID#".equals(conditionValue)) {
                // The page is the nearest component, the selected one included, of the page type;
                // the id is read from the parameter that the mapping names as the page id.
                Component page = getPage(selectedComponent, metametadata);
                ComponentParameter pageIdParameter = page == null ? null : page.getParameters()
                        .get(metametadata.getMapping().getPage().getPageId().getPropertyId());
                if (pageIdParameter == null) {
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(false);
                }
                conditionValue = pageIdParameter.getValue();
            }

            // "#COMPONENT#" holds only when the depended-on parameter is a reference to the
            // evaluated component itself; the check uses the component field, not the filtered
            // selection.
            if ("#COMPONENT#".equals(conditionValue)) {
                boolean matchesComponent = false;
                if (context.dependingOnParameter != null &&
                        context.dependingOnParameter.getData() instanceof APEXLangReferenceDataType &&
                        component.equals(((APEXLangReferenceDataType) context.dependingOnParameter.getData()).getReferencedComponent())) {
                    matchesComponent = true;
                }
                return DependingOnVisibilityEvaluator.ResolvedCondition.forced(matchesComponent);
            }

            // Feature and existence conditions are decided here and forced; every other type
            // passes the parameter data, whether the parameter exists, and the values to the
            // evaluator, which applies the operator.
            switch (condition.getType()) {
                case FEATURES:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(featuresCase(
                            context.dependingOnParameter,
                            context.dependingOnPropertyId,
                            context.componentCursor,
                            conditionValues,
                            metametadata,
                            conditionValue,
                            false));
                // Same as FEATURES, except that a plugin's feature set is narrowed to the standard
                // attributes flagged as required.
                case FEATURE_IS_REQUIRED:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(featuresCase(
                            context.dependingOnParameter,
                            context.dependingOnPropertyId,
                            context.componentCursor,
                            conditionValues,
                            metametadata,
                            conditionValue,
                            true));
                // Negates the FEATURES result, so a missing plugin, reference or feature makes
                // this condition true.
                case NOT_FEATURES:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(!featuresCase(
                            context.dependingOnParameter,
                            context.dependingOnPropertyId,
                            context.componentCursor,
                            conditionValues,
                            metametadata,
                            conditionValue,
                            false));
                // EXISTS and NOT_EXISTS look at the cursor itself and at its direct children only,
                // not deeper descendants.
                case EXISTS:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(
                            existsCondition(context.componentCursor, condition));
                case NOT_EXISTS:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.forced(
                            !existsCondition(context.componentCursor, condition));
                default:
                    return DependingOnVisibilityEvaluator.ResolvedCondition.resolved(
                            context.dependingOnParameter != null ? context.dependingOnParameter.getData() : null,
                            context.dependingOnParameter != null,
                            conditionValue,
                            conditionValues);
            }
        }

        /**
         * Finds the component and property that the condition refers to. A plugin attribute static
         * id (used when there is no property id) is looked up among the cursor's plugin custom
         * attributes. Otherwise the property id is looked up in the cursor's component type, and
         * if it is missing the lookup moves up to the parent, but only while the type's parent
         * link is one-to-one. So a property defined on the parent of a one-to-one child type is
         * found on the parent.
         */
        private ComponentConditionContext resolveComponentConditionContext(Component selectedComponent,
                                                                           ComponentType.DependingOn condition) {
            String dependingOnPropertyId = condition.getPropertyId();
            ComponentType.ComponentProperty componentProperty = null;
            Component componentCursor = findAncestorComponent(selectedComponent, condition.getComponentTypeId());

            if (dependingOnPropertyId == null && condition.getPluginAttributeStaticId() != null) {
                ComponentPlugin.CustomAttribute customAttribute = findCustomAttribute(
                        componentCursor,
                        condition.getPluginAttributeStaticId(),
                        condition.getPluginName());
                // When no attribute matches, the property id stays null, so the context ends up
                // with no parameter and no property.
                if (customAttribute != null) {
                    dependingOnPropertyId = condition.getPluginAttributeStaticId();
                    componentProperty = customAttribute.getComponentProperty();
                }
            } else {
                Map<String, ComponentType.ComponentProperty> componentProperties =
                        componentCursor.getComponentType().getProperties();
                // A type with no property map is treated as empty, so the lookup gives null
                // instead of failing.
                if (componentProperties == null) {
                    componentProperties = new HashMap<>();
                }
                componentProperty = componentProperties.get(dependingOnPropertyId);

                // The climb stops at the first type whose parent link is not one-to-one, or at a
                // component with no parent; componentCursor then marks where the search ended.
                while (((componentProperty == null) && dependingOnPropertyId != null) &&
                        componentCursor.getComponentType().getParent() != null &&
                        componentCursor.getComponentType().getParent().isOneToOneRelation() &&
                        componentCursor.getParent() != null) {
                    componentCursor = componentCursor.getParent();
                    componentProperties = componentCursor.getComponentType().getProperties();
                    if (componentProperties == null) {
                        componentProperties = new HashMap<>();
                    }
                    componentProperty = componentProperties.get(dependingOnPropertyId);
                }
            }
            return new ComponentConditionContext(componentCursor, componentProperty, dependingOnPropertyId);
        }

        /**
         * Reads the comparison values from the value property's parameter on a component found
         * from the evaluated component (not the filtered one). An array parameter fills
         * conditionValues from each element's value and leaves conditionValue as given in the
         * rule; a scalar replaces conditionValue only. When the parameter is absent, the rule's
         * own value and values are kept.
         */
        private ResolvedValueProperty resolveValueProperty(ComponentType.DependingOn condition) {
            String conditionValue = condition.getValue();
            String[] conditionValues = condition.getValues();
            String parameterPropertyId = condition.getValueProperty().getPropertyId();
            Component componentValueCursor = findAncestorComponent(
                    component,
                    condition.getValueProperty().getComponentTypeId());
            ComponentType.ComponentProperty valueComponentProperty = null;

            if (condition.getValueProperty().getPropertyId() != null) {
                valueComponentProperty = componentValueCursor.getComponentType().getProperties()
                        .get(condition.getValueProperty().getPropertyId());
            } else if (condition.getValueProperty().getPluginAttributeStaticId() != null &&
                    condition.getValueProperty().getPluginName() != null &&
                    condition.getValueProperty().getPluginName().equals(componentValueCursor.getPluginName())) {
                ComponentPlugin.CustomAttribute customAttribute = findCustomAttribute(
                        componentValueCursor,
                        condition.getValueProperty().getPluginAttributeStaticId(),
                        condition.getValueProperty().getPluginName());
                if (customAttribute != null) {
                    valueComponentProperty = customAttribute.getComponentProperty();
                    parameterPropertyId = customAttribute.getStaticId();
                }
            }

            // An unknown or hidden value property forces the condition false, because there is
            // nothing valid to compare against.
            if (valueComponentProperty == null || !isParameterVisibleAccordingDependOnRule(
                    componentValueCursor,
                    valueComponentProperty.getDependingOn(),
                    metametadata,
                    null)) {
                return ResolvedValueProperty.forced(false);
            }

            ComponentParameter parameterFound = componentValueCursor
                    .getParameters().get(parameterPropertyId);
            if (parameterFound != null) {
                if (parameterFound.getData() instanceof APEXLangArrayDataType) {
                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) parameterFound.getData();
                    conditionValues = new String[dataArray.getData().length];
                    int i = 0;
                    for (APEXLangDataType data : dataArray.getData()) {
                        conditionValues[i++] = data.getValue();
                    }
                } else {
                    conditionValue = parameterFound.getData().getValue();
                }
            }
            return ResolvedValueProperty.resolved(conditionValue, conditionValues);
        }

        /**
         * True when the cursor is of the wanted type and passes the nested condition, or when any
         * direct child is of that type and passes it. A null nested condition counts as visible,
         * so then existence alone decides. The cursor check passes the filtered component, while
         * the children checks do not.
         */
        private boolean existsCondition(Component componentCursor, ComponentType.DependingOn condition) {
            if (componentCursor.getTypeId().equals(condition.getComponentTypeId()) &&
                    isParameterVisibleAccordingDependOnRule(componentCursor, condition.getCondition(), metametadata, filteredComponent)) {
                return true;
            }
            for (Component children : componentCursor.getChildrenList()) {
                if (children.getTypeId().equals(condition.getComponentTypeId()) &&
                        isParameterVisibleAccordingDependOnRule(children, condition.getCondition(), metametadata)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null unless the component has a plugin whose name equals pluginName (a null
         * pluginName never matches); otherwise it returns the first custom attribute with the
         * given static id.
         */
        private ComponentPlugin.CustomAttribute findCustomAttribute(Component componentCursor,
                                                                    String staticId,
                                                                    String pluginName) {
            if (componentCursor.getComponentPlugin() == null ||
                    !componentCursor.getComponentPlugin().getName().equals(pluginName)) {
                return null;
            }
            for (ComponentPlugin.CustomAttribute customAttribute : componentCursor.getComponentPlugin()
                    .getCustomAttributes(componentCursor)) {
                if (customAttribute.getStaticId() != null && customAttribute.getStaticId().equals(staticId)) {
                    return customAttribute;
                }
            }
            return null;
        }
    }

    /**
     * Result of resolveComponentConditionContext. The depended-on parameter is looked up once, at
     * construction, from the final cursor's parameters, and is null when the property id is null
     * or the cursor has no such parameter.
     */
    private static final class ComponentConditionContext {
        private final Component componentCursor;
        private final ComponentType.ComponentProperty componentProperty;
        private final String dependingOnPropertyId;
        private final ComponentParameter dependingOnParameter;

        private ComponentConditionContext(Component componentCursor,
                                          ComponentType.ComponentProperty componentProperty,
                                          String dependingOnPropertyId) {
            this.componentCursor = componentCursor;
            this.componentProperty = componentProperty;
            this.dependingOnPropertyId = dependingOnPropertyId;
            this.dependingOnParameter = dependingOnPropertyId == null ? null :
                    componentCursor.getParameters().get(dependingOnPropertyId);
        }
    }

    /**
     * Result of resolveValueProperty: a non-null forcedResult ends the condition, and then both
     * value fields are null; otherwise forcedResult is null and the values replace the rule's own.
     */
    private static final class ResolvedValueProperty {
        private final Boolean forcedResult;
        private final String conditionValue;
        private final String[] conditionValues;

        private ResolvedValueProperty(Boolean forcedResult, String conditionValue, String[] conditionValues) {
            this.forcedResult = forcedResult;
            this.conditionValue = conditionValue;
            this.conditionValues = conditionValues;
        }

        private static ResolvedValueProperty resolved(String conditionValue, String[] conditionValues) {
            return new ResolvedValueProperty(null, conditionValue, conditionValues);
        }

        private static ResolvedValueProperty forced(boolean forcedResult) {
            return new ResolvedValueProperty(forcedResult, null, null);
        }
    }

    /**
     * Entry point for callers without a filtered component; it is also used for recursive checks,
     * so the filtered selection applies only at the top level.
     */
    static boolean isParameterVisibleAccordingDependOnRule(Component component,
            ComponentType.DependingOn dependingOn, Metametadata metametadata) {
        return isParameterVisibleAccordingDependOnRule(component, dependingOn, metametadata, null);
    }

    /**
     * Both arguments are required and a null either way throws IllegalArgumentException. A set
     * that holds NON_NULL_VALUE matches any value; otherwise the value must be in the set exactly,
     * so {"A"} with "B" gives false.
     */
    static boolean shouldShowValue(Set<String> showForDeprecatedValuesSet, String sourceVal) {
        if (showForDeprecatedValuesSet == null) {
            throw new IllegalArgumentException("showForDeprecatedValuesSet cannot be null");
        }
        if (sourceVal == null) {
            throw new IllegalArgumentException("sourceVal cannot be null");
        }
        if (showForDeprecatedValuesSet.contains(NON_NULL_VALUE)) {
            return true;
        }
        return showForDeprecatedValuesSet.contains(sourceVal);
    }

    /**
     * True as soon as any condition, any nested condition group, or any condition's value property
     * points at a property that pendingRawParameter reports as pending. Nested groups are searched
     * depth-first before the condition's own properties.
     */
    static boolean hasPendingRawParameters(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata) {
        if (dependingOn == null) {
            return false;
        }

        for (ComponentType.DependingOn dependingOnCondition : dependingOn.getConditions()) {
            ComponentType.ValueProperty valueProperty = dependingOnCondition.getValueProperty();

            if ((dependingOnCondition.getConditions() != null) &&
                    hasPendingRawParameters(component, dependingOnCondition, metametadata)) {
                return true;
            }
            if ((valueProperty != null) &&
                    pendingRawParameter(component, valueProperty.getComponentTypeId(),
                            valueProperty.getPropertyId(),
                            valueProperty.getPluginAttributeStaticId(), metametadata,
                            valueProperty.getPluginName())) {
                return true;
            }
            if (pendingRawParameter(component, dependingOnCondition.getComponentTypeId(),
                    dependingOnCondition.getPropertyId(),
                    dependingOnCondition.getPluginAttributeStaticId(), metametadata,
                    dependingOnCondition.getPluginName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same checks as the three-argument overload, but each condition is checked against the
     * filtered component when one is given and the condition does not set filteredComponent to
     * false. This overload does not descend into nested condition groups.
     */
    static boolean hasPendingRawParameters(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata, Component filteredComponent) {
        if (dependingOn == null) {
            return false;
        }

        for (ComponentType.DependingOn dependingOnCondition : dependingOn.getConditions()) {
            Component selectedComponent = component;
            if (filteredComponent != null &&
                    (dependingOnCondition.getFilteredComponent() == null || dependingOnCondition.getFilteredComponent())) {
                selectedComponent = filteredComponent;
            }
            ComponentType.ValueProperty valueProperty = dependingOnCondition.getValueProperty();

            if ((valueProperty != null) &&
                    pendingRawParameter(selectedComponent, valueProperty.getComponentTypeId(),
                            valueProperty.getPropertyId(),
                            valueProperty.getPluginAttributeStaticId(), metametadata,
                            valueProperty.getPluginName())) {
                return true;
            }
            if (pendingRawParameter(selectedComponent, dependingOnCondition.getComponentTypeId(),
                    dependingOnCondition.getPropertyId(),
                    dependingOnCondition.getPluginAttributeStaticId(), metametadata,
                    dependingOnCondition.getPluginName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the property that a condition names is still pending in the raw (source)
     * form. The target is found with findAncestorComponent, and the raw form is read from the
     * nearest component at or above it that has one. If the property is not pending itself, the
     * result falls back to whether anything the property's own depending-on rule refers to is
     * pending, which can recurse through chains of rules.
     */
    static boolean pendingRawParameter(Component component, String componentTypeId,
                                       String propertyId,
                                       String pluginAttributeStaticId,
                                       Metametadata metametadata,
                                       String pluginName) {
        Component ancestor = APEXLangCompilerUtils.findAncestorComponent(
                component, componentTypeId);

        Component componentCursor;
        // The loop has an empty body: it only moves the cursor up until it reaches a component
        // with a raw component, or null past the root.
        for (componentCursor = ancestor;
                componentCursor != null && componentCursor.getRawComponent() == null;
                componentCursor = componentCursor.getParent()
        ) ;

        if (componentCursor == null || componentCursor.getRawComponent() == null) {
            return false;
        }
        ComponentType.ComponentProperty componentProperty = null;
        // For a plugin attribute, the ancestor's plugin must carry the given name; the loop does
        // not stop at the first match, so the last attribute with that static id is used.
        if (propertyId == null && pluginAttributeStaticId != null) {
            if (ancestor.getComponentPlugin() != null &&
                    ancestor.getComponentPlugin().getName().equals(pluginName)) {
                for (ComponentPlugin.CustomAttribute customAttribute : ancestor.getComponentPlugin()
                        .getCustomAttributes(component)) {
                    if (customAttribute.getStaticId() != null &&
                            customAttribute.getStaticId().equals(pluginAttributeStaticId)) {
                        componentProperty = customAttribute.getComponentProperty();
                    }
                }
            }
        } else if (propertyId != null && ancestor.getComponentType().getProperties() != null) {
            componentProperty = ancestor.getComponentType().getProperties().get(propertyId);
        }

        if (componentProperty == null) {
            return false;
        }

        if (componentCursor == null || componentCursor.getRawComponent() == null) {
            return false;
        }

        // The pending lookup is made first by group and property name.
        if (componentCursor.getRawComponent().findPendingParameter(
                componentProperty.getGroupName(),
                componentProperty.getPropertyName()) != null) {
            return true;
        }
        // When the property's group is the default group of the input component's type (not the
        // ancestor's), a second lookup is made with no group name.
        if ((componentProperty.getGroupId() != null) &&
                componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId())) {
            if (componentCursor.getRawComponent().findPendingParameter(
                    null,
                    componentProperty.getPropertyName()) != null) {
                return true;
            }
        }
        return hasPendingRawParameters(ancestor, componentProperty.getDependingOn(), metametadata);
    }
    /**
     * Decides whether a features condition matches. The kind of feature set comes from the LOV
     * type of the depended-on property, or is COMPONENT when the condition names no property; a
     * named property with no parameter gives false. Across the condition's values the test is an
     * OR: one listed feature present is enough. When a list of values exists, the single
     * conditionValue is ignored.
     */
    private static boolean featuresCase(ComponentParameter dependingOnParameter, String dependingOnPropertyId, Component componentCursor, String[] conditionValues, Metametadata metametadata, String conditionValue, boolean isRequiredFlag) {
        boolean localOperation = false;

        LOV.LOVType dependingOnLOVType = dependingOnParameter != null ? dependingOnParameter.getProperty().getLov().getType() : null;
        if (dependingOnPropertyId == null) { // 1st Components needs to figure out the PropertyId
            dependingOnLOVType = LOV.LOVType.COMPONENT;
        }
        if (dependingOnLOVType!=null){
            switch (dependingOnLOVType) {
                case PLUGINS:
                    if (componentCursor.getComponentPlugin() != null) {
                        Set<String> features = componentCursor.getComponentPlugin().getFeatures(metametadata);
                        // Required mode changes the plugin's feature set in place: standard
                        // attributes flagged TRUE are added and all others are removed. For
                        // features {A,B} and flags {B:false, C:true} the set becomes {A,C}, so a
                        // condition on B then fails.
                        if (isRequiredFlag) { // Get only required features
                            Map<String, Boolean> stdAttributesIsRequired = componentCursor.getComponentPlugin().getStdAttributesIsRequired();
                            for (Map.Entry<String, Boolean> entry : stdAttributesIsRequired.entrySet()) {
                                if (Boolean.TRUE.equals(entry.getValue())) {
                                    features.add(entry.getKey());
                                } else {
                                    features.remove(entry.getKey());
                                }
                            }
                        }
                        localOperation = false;
                        // OR. Any feature enough to be visible
                        if (conditionValues != null) {
                            for (String value : conditionValues) {
                                if (features.contains(value)) {
                                    localOperation = true;
                                    break;
                                }
                            }
                        } else if (conditionValue != null) {
                            localOperation = features.contains(conditionValue);
                        } else {
                            localOperation = false;
                        }
                    } else {
                        localOperation = false;
                    }
                    break;
                case COMPONENT: // Components FEATURES
                    Component caseComponent = componentCursor;
                    // With a property id, the features come from the component that the reference
                    // parameter points to; an unresolved reference falls back to the cursor, while
                    // a missing or non-reference parameter gives false.
                    if (dependingOnPropertyId != null) { // Specific features not current component
                        if ((componentCursor.getParameters().get(dependingOnPropertyId) != null) &&
                                (componentCursor.getParameters().get(dependingOnPropertyId).getData() instanceof APEXLangReferenceDataType)) {
                            Component referencedComponent = ((APEXLangReferenceDataType) componentCursor.getParameters().get(dependingOnPropertyId).getData()).getReferencedComponent();
                            if (referencedComponent != null) {
                                caseComponent = referencedComponent;
                            }
                        } else {
                            localOperation = false;
                            break;
                        }
                    }
                    Set<String> features = caseComponent.getFeatures(metametadata);
                    localOperation = false;
                    // OR. Any feature enough to be visible
                    if (conditionValues != null) {
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                localOperation = true;
                                break;
                            }
                        }
                    } else if (conditionValue != null) {
                        localOperation = features.contains(conditionValue);
                    }

                    // When the component's own features do not match, each related component found
                    // is tried in turn, stopping at the first one that matches.
                    if (!localOperation && caseComponent.getRelatedComponentsFound() != null) { //And now search the same feature in the duplicated components
                        for (Component relatedComponent : caseComponent.getRelatedComponentsFound()) {
                            features = relatedComponent.getFeatures(metametadata);
                            // OR. Any feature enough to be visible
                            if (conditionValues != null) {
                                for (String value : conditionValues) {
                                    if (features.contains(value)) {
                                        localOperation = true;
                                        break;
                                    }
                                }
                            } else if (conditionValue != null) {
                                localOperation = features.contains(conditionValue);
                            }
                            if (localOperation) {
                                break;
                            }
                        }
                    }
                    break;
                // Climbs to the nearest component, this one included, that has a plugin, and reads
                // the action template features keyed by the depended-on parameter's value. Only
                // conditionValues is checked here; the single conditionValue is not used.
                case PLUGIN_ACTION_TEMPLATES: {  // Components Actions Templates. FEATURES
                    localOperation = false;
                    Component pointerComponent = componentCursor;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null && dependingOnParameter!= null) {
                        features = pointerComponent.getComponentPlugin().getFeaturesActionTemplates(dependingOnParameter.getValue(), metametadata);
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                localOperation = true;
                                break;
                            }
                        }
                    }
                  }
                   break;
                // Same climb as for action templates, but the feature set holds the action
                // positions for the parameter's value.
                case PLUGIN_ACTION_POSITIONS: {  // Components Actions Position. FEATURES
                    localOperation = false;
                    Component pointerComponent = componentCursor;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null && dependingOnParameter!=null) {
                        features = pointerComponent.getComponentPlugin().getFeaturesActionPosition(dependingOnParameter.getValue(), metametadata);
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                localOperation = true;
                                break;
                            }
                        }
                    }
                }
                break;
                // Any other LOV type does not support features, so the condition does not match.
                default:
                    localOperation = false;
            }
        } else {
            localOperation = false;
        }
        return localOperation;
    }

    /**
     * Page of the component that owns the parameter.
     */
    static Component getPage(ComponentParameter componentParameter, Metametadata metametadata) {
        return getPage(componentParameter.getComponent(), metametadata);
    }

    /**
     * Walks up from the component, the component itself included, until its type id equals the
     * page type id from the mapping. For an item inside a region on a page, it returns that page;
     * outside any page it returns null.
     */
    static Component getPage(Component component, Metametadata metametadata) {
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        Component comp = component;
        while ( (comp != null) && (!pageCompTypeId.equals(comp.getTypeId())) ) {
            comp = comp.getParent();
        }
        return comp;
    }

    /**
     * Utility class to encapsulate an AppId ref name and an AppId Theme. Both refer to a central theme to use.
     */
    static class ThemeDefinition {
        private String refAppId;
        private String themeId;
        /**
         * Stores both values as given; nothing is checked here, and either may be null.
         */
        ThemeDefinition(String refAppId, String themeId) {
            this.refAppId = refAppId;
            this.themeId = themeId;
        }
        String getRefAppId() {
            return refAppId;
        }
        String getThemeId() {
            return themeId;
        }
    }

    /**
     * Resolves the central theme referenced by the given subscription property of a component.
     * @param componentTypePropertyId the property holding the theme reference
     * @param component the component to read the property from
     * @return the theme definition, or null if the property holds no resolvable reference
     */
    static ThemeDefinition getThemeDefinition(Mapping.ComponentTypePropertyId componentTypePropertyId, Component component) {
        // The subscription parameter must hold a reference, or the result is null.
        String subscriptionProp = componentTypePropertyId.getPropertyId();
        ComponentParameter subsParam = component.getParameters().get(subscriptionProp);
        APEXLangDataType data = subsParam == null ? null : subsParam.getData();

        ThemeDefinition ret = null;
        if (data instanceof APEXLangReferenceDataType) {
            String ref = ((APEXLangStringDataType)data).getData();
            // The "@/x/y" form carries both parts in the text: the pattern splits "@/100/42" into
            // refAppId "100" and themeId "42". It is applied to getValue(), and a form with an
            // extra segment such as "@/a/b/c" does not match, so the result is null.
            if (ref.startsWith("@/")) {
                Pattern p = Pattern.compile("^@/([^/]+)/([^/]+)$");
                Matcher m = p.matcher(data.getValue());
                if (m.matches()) {
                    ret = new ThemeDefinition(m.group(1), m.group(2));
                }
            } else {
                String refAppId = ((APEXLangReferenceDataType) data).getRefAppId();
                if (refAppId != null) {
                    ret = new ThemeDefinition(refAppId, ((APEXLangStringDataType)data).getData());
                }
            }
        }
        return ret;
    }

    /**
     * Counts the directories above the path: "a/b/c.apx" has parents "a/b" and "a", so 2, and a
     * bare "c.apx" gives 0. For an absolute path the filesystem root also counts.
     */
    static int getNumParentDirectories(Path path) {
        int count = 0;
        Path parent = path.getParent();
        while (parent != null) {
            count++;
            parent = parent.getParent();
        }
        return count;
    }

    /**
     * Only paths ending with the extension from getFileNameExtension are considered. The root is
     * the parent directory of the file with the fewest parent directories; on a tie the file met
     * first in the map's iteration order is kept. For {"proj/app/x.apx", "proj/y.apx"} the result
     * is "proj/". It returns "" when no file matches or when a matching file has no parent
     * directory.
     */
    static String determineProjectRoot(Map<String, APEXAppFile> fileMap, Metametadata metametadata) {
        Path projectRootPath = null;
        Integer smallestNumParentDir = null;

        // Go through all files in the project to try to determine the lowest common directory
        String extension = getFileNameExtension(metametadata);
        for (String filePath : fileMap.keySet()) {
            // Skip non-APEX files - only look at .apex and .apx files
            if (!filePath.endsWith(extension)) {
                continue;
            }

            Path currFilePath = Path.of(filePath);
            int currNumParentDir = getNumParentDirectories(currFilePath);

            if (projectRootPath == null) {
                // first time
                smallestNumParentDir = currNumParentDir;
                projectRootPath = currFilePath.getParent();
            } else {
                if (currNumParentDir < smallestNumParentDir) {
                    smallestNumParentDir = currNumParentDir;
                    projectRootPath = currFilePath.getParent();
                }
            }

            // Short circuit - if the APEX file is in the project root, then we are done
            if (smallestNumParentDir == 0) {
                projectRootPath = null;
                break;
            }
        }

        if (projectRootPath == null) {
            return "";
        } else {
            return projectRootPath + "/";
        }
    }

    /**
     * A null path is never an APEXLang file.
     */
    static boolean isAPEXLangFile(String path, Metametadata metametadata) {
        return (path != null && path.endsWith(getFileNameExtension(metametadata)));
    }

    /**
     * The extension depends only on whether the metametadata has a build id: ".apex" without one,
     * ".apx" with one.
     */
    static String getFileNameExtension( Metametadata metametadata ){
		if (metametadata.getBuildID() == null) {
			return ".apex";
		}
		return ".apx";
    }

    /**
     * Builds the path from the root type down to this type by recursing through parent types and
     * joining their file paths, then removes every "#ext#" marker. Parent "p/" and child "c#ext#"
     * give "p/c". A parent type that is not registered, or that has no file path, adds nothing,
     * and its own ancestors are not visited.
     */
    static String getFullFilePath(ComponentType componentType, Metametadata metametadata) {
        String fullFilePath = "";
        if (componentType.getParent() != null) {
            ComponentType parentComponentType = metametadata.getComponentTypes().get(componentType.getParent().getComponentTypeId());
            fullFilePath += ((parentComponentType != null && parentComponentType.getFilePath() != null) ? getFullFilePath(parentComponentType, metametadata) : "");
        }
        fullFilePath += (componentType.getFilePath() != null ? componentType.getFilePath() : "");
        return fullFilePath.replace("#ext#", "");
    }

    /**
     * Only when a global page number is configured: finds the component's page, reads its
     * identifier parameter as a number and compares its intValue, so a fractional id is truncated.
     * It gives false when there is no global page, no page, or no identifier parameter.
     */
    static boolean onGlobalPage(APEXLangCompilerContext compilerContext, Component component, Metametadata metametadata) {
        Integer globalPageNum = compilerContext.getGlobalPage();
        if (globalPageNum != null) {
            Component page = getPage(component, metametadata);
            if (page != null) {
                ComponentParameter cp = page.getParameters().get(page.getIdentifierPropertyId());
                if (cp != null) {
                    APEXLangNumericDataType data = (APEXLangNumericDataType) cp.getData();

                    Integer pageNum = data.getNumber().intValue();
                    return globalPageNum.equals(pageNum);
                }
            }
        }
        return false;
    }

	/**
	 * The "" + prefix turns a null path into the text "null" rather than throwing. "#ext#" becomes
	 * the current extension, so "a/b#ext#" matches the file name "a/b.apx" when a build id is
	 * present; the comparison is exact and case-sensitive.
	 */
	static boolean matchCandidateWithFilename(String filename, String componentFilepath,Metametadata metametadata) {
		String filepathDotApx = ("" + componentFilepath).replace("#ext#", getFileNameExtension(metametadata));
		return filename.equals(filepathDotApx);
	}

    /**
     * Collects the ids of every component type whose singular name equals the given name exactly;
     * the order follows the type map.
     */
    static Collection<String> findComponentsWithName(String componentTypeName, Metametadata metametadata) {
        Collection<String> candidates = new ArrayList<>();
        for (Map.Entry<String, ComponentType> componentTypeEntry: metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = componentTypeEntry.getValue();
            if (componentType.getName().getSingular().equals(componentTypeName)) {
                candidates.add(componentTypeEntry.getKey());
            }
        }
        return candidates;
    }
    /**
     * Maps each component type id to the types that hang under it through a one-to-one parent
     * link; types with no such children are left out. It calls getRelationComponent once per type,
     * so every type is scanned for each type.
     */
    static Map<String, Map<String, ComponentRelation>> getRelationComponents(Metametadata metametadata) {
        Map<String,Map<String, ComponentRelation>> componentTypeOneToOneRelationship = new HashMap<>();
        for (String componentTypeId : metametadata.getComponentTypes().keySet()) { // for every component type,
            Map<String, ComponentRelation> oneToOneRelationship = getRelationComponent(componentTypeId, metametadata);// check if it is indeed parent of another component type
            if (oneToOneRelationship.size() > 0) {
                componentTypeOneToOneRelationship.put(componentTypeId, oneToOneRelationship); // if true, add to return map
            }
        }
        return componentTypeOneToOneRelationship;
    }

    /**
     * Uses a TreeMap, so child type ids come out sorted. Each child is paired with the
     * depending-on rule of its parent link.
     */
    static Map<String, ComponentRelation> getRelationComponent(String componentTypeId, Metametadata metametadata) {
        Map<String, ComponentRelation> oneToComponents = new TreeMap<>();
        for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = componentTypeEntry.getValue();
            if (componentType.getParent() != null && componentType.getParent().isOneToOneRelation() && componentType.getParent().getComponentTypeId().equals(componentTypeId)) {
                oneToComponents.put(componentTypeEntry.getKey(), new ComponentRelation(componentType, componentType.getParent().getDependingOn()));
            }
        }
        return oneToComponents;
    }

    /**
     * Returns null unless the text is fenced by three backticks at both ends. startChar is the
     * column where the text begins in the source; that many spaces are added in front so the first
     * line's indent can be compared with the following lines. The smallest indent of any non-blank
     * line is then stripped from every line. With startChar 4 and "```sql\n  select 1\n  from
     * dual\n  ```" the smallest indent is 2, the tag "sql" is dropped, and the result is "select
     * 1\nfrom dual".
     */
    static String getNormalizedText(String text, int startChar) {
        if (isFencedMultiLineText(text)) {
            String annotation = getMultiLineTextAnnotation(text);
            String padding = startChar > 0 ? String.format("%" + startChar + "s", ""): "";
            String padded = padding + text;
            int minIndent = Arrays.stream(padded.split("\\r?\\n"))
                    .filter(l -> l != null && l.trim().length() > 0)
                    .map(l -> l.replaceAll("\\S.*", "").length())
                    .min(Integer::compare)
                    .orElse(0);

            StringBuilder stringBuilder = new StringBuilder();
            String[] lines = padded.split("\\r?\\n");
            // Removes the padding and the opening fence, then the tag if there is one, then a
            // closing fence on the same line.
            String line1 = lines[0].substring(startChar+3);
            if (annotation != null) {
                line1 = line1.substring(annotation.length());
            }
            if (line1.endsWith("```")) {
                line1 = line1.substring(0, line1.length() - 3);
            }
            if (line1.length() > 0) {
                stringBuilder.append(line1);
            }
            for (int i = 1; i < lines.length -1; i++) {
                // A newline goes in front of each middle line unless nothing has been written yet
                // and this is the first one, so an empty first line adds no leading newline, while
                // blank middle lines are still kept as empty lines.
                if (stringBuilder.length() > 0 || i > 1) stringBuilder.append("\n");
                if (lines[i].length() > minIndent) {
                    stringBuilder.append(lines[i].substring(minIndent));
                }
            }
            // The closing fence is cut from the last line; if what is left is no longer than the
            // common indent, such as a fence on its own line, nothing is added.
            if (lines.length > 1) {// Last line
                String lastLine = lines[lines.length - 1];
                lastLine = lastLine.substring(0, lastLine.length() - 3);
                if (lastLine.length() > minIndent) {
                    stringBuilder.append("\n");
                    stringBuilder.append(lastLine.substring(minIndent));
                }
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Needs at least six characters so that the opening and closing fences cannot overlap;
     * "``````" passes with an empty body, while "`````" does not.
     */
    static boolean isFencedMultiLineText(String value) {
        if (value != null && value.length() >= 3+3 &&
                value.startsWith("```") && value.endsWith("```")) {
            return true;
        }
        return false;
    }

    /**
     * Only the first 50 characters are matched, so a tag longer than 47 characters is cut. It
     * returns null when the text is not fenced or has no tag right after the backticks.
     */
    static String getMultiLineTextAnnotation(String value) {
        if (isFencedMultiLineText(value)) {
            String annotationTestString = value.substring(0, Integer.min(50, value.length()));
            Matcher m = MLT_ANNOTATION_REGEX.matcher(annotationTestString);
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * Computes the column of the first triple backtick in the source of a component parameter.
     * @param rawParameter the component parameter to search for backticks
     * @return The column of the first triple backtick
     */
    static int getBackTickColumn(RawParameter rawParameter) {
        String source = rawParameter.getToken().getText();
        return getBackTickColumn(source, rawParameter.getColumn());
    }

    /**
     * Computes the column of the first triple backtick in the given source.
     * @param source the source code string to search for backticks
     * @param column the column at which the source starts
     * @return The column of the first triple backtick
     */
    static int getBackTickColumn(String source, int column) {
        // If a newline comes before the first backticks, the column is counted from the start of
        // that line; otherwise it is the offset from the start of the source plus the parameter's
        // column. "x: ```" at column 4 gives 7, and "x:\n  ```" gives 2. With no backticks at all
        // the result is column - 1.
        int backTickPos = source.indexOf("```");
        int newLinePos = source.indexOf("\n");
        int backTickColumn;
        if (newLinePos <= backTickPos && newLinePos != -1) {
            int startOfLine = source.substring(0, backTickPos).lastIndexOf("\n") + 1;
            backTickColumn = backTickPos - startOfLine;
        } else {
            backTickColumn = column + backTickPos;
        }
        return backTickColumn;
    }

    /**
     * Goes through the parent references in order and returns the first parameter whose property
     * is named, visible under its depending-on rule, and has data whose text is not blank. It
     * returns null when parents is null or none qualifies.
     */
    static ComponentParameter getFirstVisibleParentParameter(Component component, ComponentType.Parents[] parents, Metametadata metametadata) {
        if (parents == null) {
            return null;
        }
        for (ComponentType.Parents parentReference : parents) {
            ComponentParameter parentParameter;
            if (parentReference.getPropertyId() != null &&
                    isComponentPropertyVisible(component, parentReference.getPropertyId(), metametadata)) {
                parentParameter = component.getParameters().get(parentReference.getPropertyId());
                if (parentParameter != null &&
                        parentParameter.getData() != null &&
                        !parentParameter.getData().toString().isBlank()) {
                    return parentParameter;
                }
            }
        }
        return null;
    }

    /**
     * A missing component, property id, type or property map counts as not visible. A property id
     * that the type does not define counts as visible; otherwise its depending-on rule decides.
     */
    static boolean isComponentPropertyVisible(
            Component component,
            String propertyId,
            Metametadata metametadata) {
        if (component == null
                || propertyId == null
                || component.getComponentType() == null
                || component.getComponentType().getProperties() == null) {
            return false;
        }
        ComponentType.ComponentProperty componentProperty =
                component.getComponentType().getProperties().get(propertyId);
        return componentProperty == null || isParameterVisibleAccordingDependOnRule(
                component,
                componentProperty.getDependingOn(),
                metametadata);
    }

    /**
     * Returns null for a null parameter and for any data that is not a reference, null data
     * included.
     */
    static Component getReferencedComponent(ComponentParameter componentParameter) {
        if (componentParameter != null
                && componentParameter.getData() instanceof APEXLangReferenceDataType) {
            return ((APEXLangReferenceDataType) componentParameter.getData()).getReferencedComponent();
        }
        return null;
    }

    /**
     * Null-tolerant lookup: any missing component, property id, parameter map or parameter gives
     * null.
     */
    static String getComponentParameterValue(Component component, String propertyId) {
        if (component == null
                || propertyId == null
                || component.getParameters() == null) {
            return null;
        }
        ComponentParameter componentParameter = component.getParameters().get(propertyId);
        return componentParameter != null ? componentParameter.getValue() : null;
    }
    /**
     * Direct children of the requested type are returned as they are, whenever there is at least
     * one or there is no compiler context. Otherwise candidates come from the context's logical
     * component scope and, when a central theme app id maps to a context in centralThemes, from
     * that context too. Only candidates whose parent is the same logical component as
     * parentComponent are kept. The LinkedHashSet drops duplicates while keeping first-seen order.
     */
    static Collection<Component> getChildComponents(
            Component parentComponent,
            String childComponentTypeId,
            APEXLangCompilerContext compilerContext,
            Map<String, APEXLangCompilerContext> centralThemes) {
        List<Component> directChildren = parentComponent.getChildrenList().stream()
                .filter(child -> childComponentTypeId.equals(child.getTypeId()))
                .toList();
        if (!directChildren.isEmpty() || compilerContext == null) {
            return directChildren;
        }

        List<Component> referencedChildren = new ArrayList<>();
        collectMatchingChildComponents(referencedChildren,
                compilerContext.getComponentsFromLogicalComponentScope(parentComponent, childComponentTypeId),
                parentComponent);
        if (compilerContext.getCentralThemeAppId() != null &&
                centralThemes != null &&
                centralThemes.get(compilerContext.getCentralThemeAppId()) != null) {
            APEXLangCompilerContext centralThemeContext =
                    centralThemes.get(compilerContext.getCentralThemeAppId());
            collectMatchingChildComponents(referencedChildren,
                    centralThemeContext.getComponentsFromLogicalComponentScope(parentComponent, childComponentTypeId),
                    parentComponent);
        }
        return new LinkedHashSet<>(referencedChildren);
    }

    /**
     * Appends the scoped components whose parent matches parentComponent logically; a null scope
     * adds nothing.
     */
    private static void collectMatchingChildComponents(List<Component> collectedChildren,
            Collection<Component> scopedComponents,
            Component parentComponent) {
        if (scopedComponents == null) {
            return;
        }
        scopedComponents.stream()
                .filter(child -> isSameLogicalComponent(parentComponent, child.getParent()))
                .forEach(collectedChildren::add);
    }

    /**
     * Components match by value, not by identity: the same type id, the same non-blank file name
     * and the same line. In addition, either both carry equal non-blank external identifiers, or
     * neither carries one; in both cases their parents must also match. A blank or null file name
     * never matches, not even against the same component.
     */
    static boolean isSameLogicalComponent(Component left, Component right) {
        return left != null
                && right != null
                && left.getTypeId().equals(right.getTypeId())
                && sameNonBlankValue(left.getFilename(), right.getFilename())
                && left.getLine() == right.getLine()
                && ((sameNonBlankValue(left.getExternalIdentifier(), right.getExternalIdentifier())
                && isSameLogicalParent(left.getParent(), right.getParent()))
                || (!(left.getExternalIdentifier() != null && !left.getExternalIdentifier().isBlank())
                && !(right.getExternalIdentifier() != null && !right.getExternalIdentifier().isBlank())
                && isSameLogicalParent(left.getParent(), right.getParent())));
    }

    /**
     * Blank or null on the left side never matches, so two blank values are not treated as equal.
     */
    private static boolean sameNonBlankValue(String left, String right) {
        return left != null && !left.isBlank() && left.equals(right);
    }

    /**
     * Two missing parents match. Otherwise the parents must agree on type, file, line and a
     * non-blank external identifier, so parents without an external identifier never match. Only
     * one level is compared; grandparents are not.
     */
    private static boolean isSameLogicalParent(Component left, Component right) {
        if (left == null && right == null) {
            return true;
        }
        return left != null
                && right != null
                && left.getTypeId().equals(right.getTypeId())
                && sameNonBlankValue(left.getFilename(), right.getFilename())
                && left.getLine() == right.getLine()
                && sameNonBlankValue(left.getExternalIdentifier(), right.getExternalIdentifier());
    }
    /**
     * Strips one pair of surrounding double quotes from the value before storing it.
     */
    static void addJsonValue(ObjectNode jsonObject, String jsonPath, String value) {
        addJsonValue(jsonObject, jsonPath, value, true);
    }

    /**
     * Stores the value as given, with any quotes kept.
     */
    static void addResolvedJsonValue(ObjectNode jsonObject, String jsonPath, String value) {
        addJsonValue(jsonObject, jsonPath, value, false);
    }

    /**
     * The path must start with "$." followed by at least one character; each dot-separated segment
     * becomes a nested object, and the last one becomes the field. "$.a.b" with "x" gives
     * {"a":{"b":"x"}}. An intermediate field that holds a non-object value is replaced by a new
     * object. There is no escaping of dots or support for array indexes.
     */
    private static void addJsonValue(ObjectNode jsonObject, String jsonPath, String value, boolean normalizeEnquotedValue) {
        if (jsonPath.length() <= 2 || jsonPath.charAt(0) != '$' || jsonPath.charAt(1) != '.') {
            return;
        }

        ObjectNode current = jsonObject;
        int segmentStart = 2;
        int separatorIndex = jsonPath.indexOf('.', segmentStart);
        while (separatorIndex >= 0) {
            String fieldName = jsonPath.substring(segmentStart, separatorIndex);
            // An empty segment, as in "$.a..b" or a trailing dot, stops the write; objects created
            // for earlier segments stay in the tree.
            if (fieldName.isEmpty()) {
                return;
            }

            JsonNode existingNode = current.get(fieldName);
            if (!(existingNode instanceof ObjectNode)) {
                existingNode = JSON_NODE_FACTORY.objectNode();
                current.set(fieldName, existingNode);
            }

            current = (ObjectNode) existingNode;
            segmentStart = separatorIndex + 1;
            separatorIndex = jsonPath.indexOf('.', segmentStart);
        }

        String fieldName = jsonPath.substring(segmentStart);
        if (fieldName.isEmpty()) {
            return;
        }

        // A value wrapped in brackets is parsed as JSON and stored as an array node when it is
        // one, so "[1,2]" becomes a real array. Text that fails to parse, such as "[x]", is stored
        // as a plain string instead.
        if (value != null && value.length() > 1 && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
            try {
                JsonNode arrayNode = OBJECT_MAPPER.readTree(value);
                if (arrayNode.isArray()) {
                    current.set(fieldName, arrayNode);
                    return;
                }
            }
            catch (JsonProcessingException ignore) {
            }
        }

        String normalizedValue = normalizeEnquotedValue ? normalizeValue(value) : value;
        if (normalizedValue == null) {
            // A null value is stored as an explicit JSON null, so the field still exists.
            current.putNull(fieldName);
        } else {
            current.put(fieldName, normalizedValue);
        }
    }

    /**
     * Removes only one outer pair of double quotes and does not unescape anything inside: "\"a\""
     * gives "a", and "\"\"" gives an empty string. A lone quote character, being only one long, is
     * returned unchanged.
     */
    static String normalizeValue(String value) {
        if (value != null && value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
