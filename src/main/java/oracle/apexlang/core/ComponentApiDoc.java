/*
 * Holds the documentation data for one component type: its identifiers, parent type, file path,
 * child component types and property descriptions, plus API doc text and sample code that are only
 * produced when first asked for. The constructor takes two suppliers and calls neither; apiDoc()
 * and sampleCode() each call their supplier on first use and keep a non-null result for later
 * calls. The nested records describe child types, properties, static list values and visibility,
 * where a visibility context groups several assignments and a child or property can carry several
 * contexts.
 */
package oracle.apexlang.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class ComponentApiDoc {

    private final String componentTypeId;
    private final String singularName;
    private final String parentComponentTypeId;
    private final String filePath;
    private final String identifierPropertyId;
    private final boolean hasExternalIdentifier;
    private final Supplier<String> apiDocSupplier;
    private final Supplier<String> sampleCodeSupplier;
    private final List<ChildComponentApiDoc> childComponentTypes;
    private final List<PropertyApiDoc> properties;
    /**
     * Cache for the apiDocSupplier result; null means either not fetched yet or that the supplier
     * returned null, and in both cases the next apiDoc() call asks the supplier again.
     */
    private String apiDoc;
    private String sampleCode;

    /**
     * Only the two suppliers and the two lists are checked, each failing with a
     * NullPointerException that names the argument; the ids, name and path are stored as given and
     * may be null. The lists are kept by reference and handed back as-is by childComponentTypes()
     * and properties().
     */
    ComponentApiDoc(
            String componentTypeId,
            String singularName,
            String parentComponentTypeId,
            String filePath,
            String identifierPropertyId,
            boolean hasExternalIdentifier,
            Supplier<String> apiDocSupplier,
            Supplier<String> sampleCodeSupplier,
            List<ChildComponentApiDoc> childComponentTypes,
            List<PropertyApiDoc> properties) {
        this.componentTypeId = componentTypeId;
        this.singularName = singularName;
        this.parentComponentTypeId = parentComponentTypeId;
        this.filePath = filePath;
        this.identifierPropertyId = identifierPropertyId;
        this.hasExternalIdentifier = hasExternalIdentifier;
        this.apiDocSupplier = Objects.requireNonNull(apiDocSupplier, "apiDocSupplier");
        this.sampleCodeSupplier = Objects.requireNonNull(sampleCodeSupplier, "sampleCodeSupplier");
        this.childComponentTypes = Objects.requireNonNull(childComponentTypes, "childComponentTypes");
        this.properties = Objects.requireNonNull(properties, "properties");
    }

    public String componentTypeId() {
        return componentTypeId;
    }

    public String singularName() {
        return singularName;
    }

    public String parentComponentTypeId() {
        return parentComponentTypeId;
    }

    public String filePath() {
        return filePath;
    }

    public String identifierPropertyId() {
        return identifierPropertyId;
    }

    public boolean hasExternalIdentifier() {
        return hasExternalIdentifier;
    }

    /**
     * The first call runs the supplier and later calls return the stored string, so expensive text
     * generation happens at most once per non-null result.
     */
    public String apiDoc() {
        if (apiDoc == null) {
            apiDoc = apiDocSupplier.get();
        }
        return apiDoc;
    }

    public String sampleCode() {
        if (sampleCode == null) {
            sampleCode = sampleCodeSupplier.get();
        }
        return sampleCode;
    }

    public List<ChildComponentApiDoc> childComponentTypes() {
        return childComponentTypes;
    }

    public List<PropertyApiDoc> properties() {
        return properties;
    }

    public record ChildComponentApiDoc(String componentTypeId, String singularName, boolean oneToOneRelation,
                                       List<VisibilityContextApiDoc> visibilityContexts) {
    }

    /**
     * maxLen and displayOrder are Integer rather than int, so a property can leave them unset as
     * null.
     */
    public record PropertyApiDoc(
            String propertyId,
            String groupId,
            String groupName,
            String propertyName,
            String dataType,
            Integer maxLen,
            String textCase,
            boolean required,
            String defaultValue,
            boolean hasDependingOn,
            boolean hasLov,
            String lovType,
            String referenceComponentName,
            String sourceValue,
            String sourceComponentTypeId,
            String sourceComponentName,
            Integer displayOrder,
            Map<String, String> helpText,
            List<LovValueApiDoc> staticLovValues,
            List<VisibilityContextApiDoc> visibilityContexts) {
    }

    public record LovValueApiDoc(String name, String returnValue, Map<String, String> displayValues) {
    }

    public record VisibilityContextApiDoc(List<VisibilityAssignmentApiDoc> assignments) {
    }

    public record VisibilityAssignmentApiDoc(
            String componentTypeId,
            String propertyId,
            String pluginName,
            String pluginAttributeStaticId,
            String conditionType,
            String value) {
    }
}
