/*
 * Finds cyclic references between components made through component-valued list-of-values
 * properties and appends an error for each parameter that takes part. detect gathers the given
 * components and all their related components, then checks each reference parameter: a self
 * reference under IGNORE, or under any other check type a reference to an ancestor, is reported at
 * once, and references between components of one type are collected into a directed graph per
 * source type and property. Each graph is then searched with an iterative Tarjan strongly
 * connected components pass, reporting every edge that stays inside a group of two or more
 * components or forms a self loop. A shared reportedParameters set keeps each parameter to at most
 * one error across all checks.
 */
package oracle.apexlang.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.apexlang.metametadata.CyclicCheckType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Property;

final class ComponentReferenceCycleDetector {

    private ComponentReferenceCycleDetector() {
    }

    static void detect(List<Component> componentsParameters, List<APEXLangSyntaxError> errors) {
        // One graph per pair of component type and property; LinkedHashMap keeps graphs and their
        // nodes in first-seen order, so errors follow the order of the input components.
        Map<ComponentReferenceGraphKey, Map<Component, List<ComponentReferenceEdge>>> edgesByGraphKey = new LinkedHashMap<>();
        // Shared by the immediate checks and the graph pass, so a parameter already flagged as an
        // ancestor reference is not reported again when its edge also lies in a cycle.
        Set<ComponentParameter> reportedParameters = new HashSet<>();
        // The set drops components reached both directly and as related components, so each
        // parameter is examined once.
        Set<Component> allComponents = new LinkedHashSet<>();

        for (Component component : componentsParameters) {
            allComponents.add(component);
            allComponents.addAll(component.getAllRelatedComponents());
        }

        for (Component component : allComponents) {
            for (Map.Entry<String, ComponentParameter> parameterEntry : component.getParameters().entrySet()) {
                String propertyId = parameterEntry.getKey();
                ComponentParameter componentParameter = parameterEntry.getValue();
                Property property = componentParameter.getProperty();
                // Only properties whose LOV type is COMPONENT can point at another component.
                if (property == null || property.getLov() == null || property.getLov().getType() != LOV.LOVType.COMPONENT) {
                    continue;
                }
                // The property naming the structural parent is skipped; otherwise every child
                // pointing at its parent through it would be flagged by the ancestor check below.
                if (isStructuralParentProperty(component, propertyId)) {
                    continue;
                }

                // Values that aren't reference data types are ignored, as are references whose
                // target component is null.
                if (!(componentParameter.getData() instanceof APEXLangReferenceDataType referenceDataType)) {
                    continue;
                }

                Component referencedComponent = referenceDataType.getReferencedComponent();
                if (referencedComponent == null) {
                    continue;
                }

                CyclicCheckType cyclicCheckType = getCyclicCheckType(componentParameter);
                // Under IGNORE only a direct self reference is an error; ancestor references and
                // longer cycles are allowed and no graph edge is added.
                if (CyclicCheckType.IGNORE.equals(cyclicCheckType)) {
                    if (isSelfComponentReference(component, referencedComponent) && reportedParameters.add(componentParameter)) {
                        addCyclicSelfReferenceError(componentParameter, component, referencedComponent, errors);
                    }
                    continue;
                }

                // For any other check type, pointing at an ancestor closes a loop with the parent
                // chain and is reported at once; the same parameter can still become a graph edge
                // below.
                if (isAncestorComponentReference(component, referencedComponent) && reportedParameters.add(componentParameter)) {
                    addCyclicSelfReferenceError(componentParameter, component, referencedComponent, errors);
                }

                // Edges are only kept when the LOV's target type, the source type and the
                // referenced type all match, so cross-type references are not followed; e.g.
                // region A of type R naming region B of type R through property P adds edge A to B
                // in graph (R, P).
                if (!component.getTypeId().equals(property.getLov().getComponentTypeId())
                        || !component.getTypeId().equals(referencedComponent.getTypeId())) {
                    continue;
                }

                ComponentReferenceGraphKey graphKey = new ComponentReferenceGraphKey(component.getTypeId(), propertyId);
                Map<Component, List<ComponentReferenceEdge>> edgesBySource = edgesByGraphKey.computeIfAbsent(graphKey, key -> new LinkedHashMap<>());
                // Both endpoints get an entry so a target with no outgoing edges is still a node
                // and gets visited by the start loop below.
                edgesBySource.computeIfAbsent(component, key -> new ArrayList<>());
                edgesBySource.computeIfAbsent(referencedComponent, key -> new ArrayList<>());
                edgesBySource.get(component).add(new ComponentReferenceEdge(component, referencedComponent, componentParameter));
            }
        }

        if (edgesByGraphKey.isEmpty()) {
            return;
        }

        // Each graph is searched with fresh index, low-link and stack state, since a reported
        // cycle must run through one property on one type.
        for (Map<Component, List<ComponentReferenceEdge>> edgesBySource : edgesByGraphKey.values()) {
            Map<Component, Integer> indexByComponent = new HashMap<>();
            Map<Component, Integer> lowLinkByComponent = new HashMap<>();
            Set<Component> onStack = new HashSet<>();
            List<Component> stack = new ArrayList<>();
            // One-element array so visitComponent can advance a counter that persists across calls
            // and search starts.
            int[] nextIndex = new int[]{0};

            // Every node not yet indexed starts a new search, so nodes unreachable from earlier
            // starts are still covered.
            for (Component component : edgesBySource.keySet()) {
                if (!indexByComponent.containsKey(component)) {
                    detectCycles(component, edgesBySource, indexByComponent, lowLinkByComponent,
                            onStack, stack, nextIndex, reportedParameters, errors);
                }
            }
        }
    }

    /**
     * True when propertyId is the property the component's type uses to name its parent; any
     * missing link in the chain gives false.
     */
    private static boolean isStructuralParentProperty(Component component, String propertyId) {
        return component != null
                && component.getComponentType() != null
                && component.getComponentType().getParent() != null
                && Objects.equals(component.getComponentType().getParent().getPropertyId(), propertyId);
    }

    /**
     * With no cyclic check type in the metadata, SELF_ANCESTOR is used.
     */
    private static CyclicCheckType getCyclicCheckType(ComponentParameter componentParameter) {
        if (componentParameter != null
                && componentParameter.getComponentProperty() != null
                && componentParameter.getComponentProperty().getLov() != null
                && componentParameter.getComponentProperty().getLov().getCyclicCheckType() != null) {
            return componentParameter.getComponentProperty().getLov().getCyclicCheckType();
        }
        return CyclicCheckType.SELF_ANCESTOR;
    }

    private static boolean isSelfComponentReference(Component component, Component referencedComponent) {
        return component != null
                && referencedComponent != null
                && APEXLangCompilerUtils.isSameLogicalComponent(component, referencedComponent);
    }

    /**
     * Walks parent links from the component's parent up to the root; the component itself is not
     * compared, so a plain self reference is left to the other checks.
     */
    private static boolean isAncestorComponentReference(Component component, Component referencedComponent) {
        if (component == null || referencedComponent == null) {
            return false;
        }
        Component ancestor = component.getParent();
        while (ancestor != null) {
            if (APEXLangCompilerUtils.isSameLogicalComponent(ancestor, referencedComponent)) {
                return true;
            }
            ancestor = ancestor.getParent();
        }
        return false;
    }

    /**
     * Iterative variant of Tarjan's strongly connected components algorithm, starting at the given component.
     */
    private static void detectCycles(
            Component component,
            Map<Component, List<ComponentReferenceEdge>> edgesBySource,
            Map<Component, Integer> indexByComponent,
            Map<Component, Integer> lowLinkByComponent,
            Set<Component> onStack,
            List<Component> stack,
            int[] nextIndex,
            Set<ComponentParameter> reportedParameters,
            List<APEXLangSyntaxError> errors) {
        // An explicit deque of frames stands in for recursion, so long reference chains don't
        // deepen the Java call stack.
        Deque<ComponentTraversalFrame> frames = new ArrayDeque<>();
        visitComponent(component, edgesBySource, indexByComponent, lowLinkByComponent, onStack, stack, nextIndex, frames, null);

        while (!frames.isEmpty()) {
            ComponentTraversalFrame frame = frames.peek();
            // Each loop step advances only the top frame by one edge, matching one step of the
            // recursive form.
            if (frame.hasNextEdge()) {
                ComponentReferenceEdge edge = frame.nextEdge();
                Component target = edge.getTarget();
                if (!indexByComponent.containsKey(target)) {
                    // Unvisited target: push a frame for it with the current component as parent,
                    // so its low link is folded back into this one when it finishes.
                    visitComponent(target, edgesBySource, indexByComponent, lowLinkByComponent, onStack, stack, nextIndex, frames, frame.getComponent());
                } else if (onStack.contains(target)) {
                    // A target still on the stack is in the current search path's group and its
                    // index can lower this low link; visited targets off the stack belong to an
                    // already closed group and are skipped.
                    lowLinkByComponent.put(frame.getComponent(), Math.min(lowLinkByComponent.get(frame.getComponent()), indexByComponent.get(target)));
                }
                continue;
            }

            frames.pop();
            Component completedComponent = frame.getComponent();
            // Low link equal to own index marks the root of a group. Trace A(0) to B(1) to C(2) to
            // A: C's edge to A sets low(C)=0, B and then A inherit 0 as frames finish, and A, with
            // low 0 equal to index 0, reports the group C, B, A.
            if (lowLinkByComponent.get(completedComponent).equals(indexByComponent.get(completedComponent))) {
                reportStronglyConnectedComponent(completedComponent, edgesBySource, onStack, stack, reportedParameters, errors);
            }
            if (frame.getParent() != null) {
                // Passes the finished child's low link up to its parent, as the recursive version
                // does after a call returns.
                lowLinkByComponent.put(frame.getParent(),
                        Math.min(lowLinkByComponent.get(frame.getParent()), lowLinkByComponent.get(completedComponent)));
            }
        }
    }

    private static void visitComponent(
            Component component,
            Map<Component, List<ComponentReferenceEdge>> edgesBySource,
            Map<Component, Integer> indexByComponent,
            Map<Component, Integer> lowLinkByComponent,
            Set<Component> onStack,
            List<Component> stack,
            int[] nextIndex,
            Deque<ComponentTraversalFrame> frames,
            Component parent) {
        // Index and low link start equal; the shared counter keeps indexes unique within the
        // graph.
        indexByComponent.put(component, nextIndex[0]);
        lowLinkByComponent.put(component, nextIndex[0]);
        nextIndex[0]++;
        stack.add(component);
        onStack.add(component);
        // A component with no outgoing edges gets an empty iterator and its frame finishes on the
        // next loop step.
        frames.push(new ComponentTraversalFrame(component,
                edgesBySource.getOrDefault(component, List.of()).iterator(),
                parent));
    }

    private static void reportStronglyConnectedComponent(
            Component component,
            Map<Component, List<ComponentReferenceEdge>> edgesBySource,
            Set<Component> onStack,
            List<Component> stack,
            Set<ComponentParameter> reportedParameters,
            List<APEXLangSyntaxError> errors) {
        // Pops until the root itself is removed; everything pushed above the root belongs to its
        // group.
        List<Component> stronglyConnectedComponent = new ArrayList<>();
        while (!stack.isEmpty()) {
            Component stackComponent = stack.remove(stack.size() - 1);
            onStack.remove(stackComponent);
            stronglyConnectedComponent.add(stackComponent);
            if (stackComponent == component) {
                break;
            }
        }

        Set<Component> stronglyConnectedComponentSet = new HashSet<>(stronglyConnectedComponent);
        // A group of two or more always holds a cycle; a single component counts only if it has an
        // edge to itself.
        boolean containsCycle = stronglyConnectedComponent.size() > 1;
        if (!containsCycle && stronglyConnectedComponent.size() == 1) {
            Component singleComponent = stronglyConnectedComponent.get(0);
            containsCycle = edgesBySource.getOrDefault(singleComponent, List.of()).stream()
                    .anyMatch(edge -> edge.getTarget() == singleComponent);
        }
        if (!containsCycle) {
            return;
        }

        // Reports each edge with both ends in the group, once per parameter; with A to B, B to A
        // and A to C, only the first two are reported.
        for (Component cycleComponent : stronglyConnectedComponent) {
            for (ComponentReferenceEdge edge : edgesBySource.getOrDefault(cycleComponent, List.of())) {
                if (stronglyConnectedComponentSet.contains(edge.getTarget())
                        && reportedParameters.add(edge.getParameter())) {
                    addCyclicSelfReferenceError(edge.getParameter(), edge.getSource(), edge.getTarget(), errors);
                }
            }
        }
    }

    /**
     * Keeps a component's place in its edge list between loop steps, plus the component that
     * discovered it, which is null for a search start.
     */
    private static final class ComponentTraversalFrame {
        private final Component component;
        private final Iterator<ComponentReferenceEdge> edgeIterator;
        private final Component parent;

        private ComponentTraversalFrame(Component component, Iterator<ComponentReferenceEdge> edgeIterator, Component parent) {
            this.component = component;
            this.edgeIterator = edgeIterator;
            this.parent = parent;
        }

        private Component getComponent() {
            return component;
        }

        private boolean hasNextEdge() {
            return edgeIterator.hasNext();
        }

        private ComponentReferenceEdge nextEdge() {
            return edgeIterator.next();
        }

        private Component getParent() {
            return parent;
        }
    }

    /**
     * The error is placed at the parameter's line, column and full range, and the message names
     * the property and both external identifiers, each prefixed with '@'.
     */
    private static void addCyclicSelfReferenceError(
            ComponentParameter componentParameter,
            Component sourceComponent,
            Component targetComponent,
            List<APEXLangSyntaxError> errors) {
        String sourceIdentifier = sourceComponent.getExternalIdentifier();
        String targetIdentifier = targetComponent.getExternalIdentifier();
        String message = "Cyclic component reference detected for property " + componentParameter.getProperty().getName()
                + ": @" + sourceIdentifier + " -> @" + targetIdentifier;
        errors.add(new APEXLangSyntaxError(
                componentParameter.getLine(),
                componentParameter.getColumn(),
                message,
                componentParameter.getRange().getStart(),
                componentParameter.getProperty().getName(),
                componentParameter.getRange().getStart(),
                componentParameter.getRange().getEnd(),
                componentParameter.getComponent().getFilename(),
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
    }

    /**
     * Value-equal key so references of one type through one property share a graph; Objects.equals
     * and Objects.hash also handle null fields.
     */
    private static final class ComponentReferenceGraphKey {
        private final String sourceComponentTypeId;
        private final String propertyId;

        private ComponentReferenceGraphKey(String sourceComponentTypeId, String propertyId) {
            this.sourceComponentTypeId = sourceComponentTypeId;
            this.propertyId = propertyId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ComponentReferenceGraphKey that)) {
                return false;
            }
            return Objects.equals(sourceComponentTypeId, that.sourceComponentTypeId)
                    && Objects.equals(propertyId, that.propertyId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceComponentTypeId, propertyId);
        }
    }

    /**
     * Keeps the parameter so each error can point at the exact assignment that forms the edge.
     */
    private static final class ComponentReferenceEdge {
        private final Component source;
        private final Component target;
        private final ComponentParameter parameter;

        private ComponentReferenceEdge(Component source, Component target, ComponentParameter parameter) {
            this.source = source;
            this.target = target;
            this.parameter = parameter;
        }

        private Component getSource() {
            return source;
        }

        private Component getTarget() {
            return target;
        }

        private ComponentParameter getParameter() {
            return parameter;
        }
    }
}
