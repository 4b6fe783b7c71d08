/*
 * Evaluates a nested depends-on rule tree to decide whether a property is visible. Groups carry an
 * operator and combine their children with AND, or with OR when the operator is "OR", recursing
 * into nested groups. Leaves have no operator and are passed to a caller-supplied Resolver, which
 * returns either a fixed result or the data and condition values to test. evaluateCondition then
 * maps the leaf's condition type to one of the value tests below. The class keeps no state and is
 * not instantiable.
 */
package oracle.apexlang.core;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.apexlang.metametadata.ComponentType;

final class DependingOnVisibilityEvaluator {

   /**
    * Receives the leaf condition and whether its enclosing group combines with AND, so the
    * resolution can depend on the operator.
    */
   @FunctionalInterface
   interface Resolver {
      ResolvedCondition resolve(ComponentType.DependingOn dependingOn, boolean isAndOperation);
   }

   /**
    * Holds one of two shapes, built only through the factories: a fixed result with every other
    * field empty, or resolved data with a null fixed result.
    */
   static final class ResolvedCondition {
      private final APEXLangDataType dependingOnData;
      private final boolean parameterExists;
      private final String conditionValue;
      private final String[] conditionValues;
      /**
       * Null means the condition was resolved and must be tested; non-null is used as the leaf's
       * result unchanged.
       */
      private final Boolean forcedResult;

      private ResolvedCondition(APEXLangDataType dependingOnData, boolean parameterExists, String conditionValue, String[] conditionValues, Boolean forcedResult) {
         this.dependingOnData = dependingOnData;
         this.parameterExists = parameterExists;
         this.conditionValue = conditionValue;
         this.conditionValues = conditionValues;
         this.forcedResult = forcedResult;
      }

      static ResolvedCondition resolved(APEXLangDataType dependingOnData, boolean parameterExists, String conditionValue, String[] conditionValues) {
         return new ResolvedCondition(dependingOnData, parameterExists, conditionValue, conditionValues, null);
      }

      static ResolvedCondition forced(boolean forcedResult) {
         return new ResolvedCondition(null, false, null, null, forcedResult);
      }

      APEXLangDataType getDependingOnData() {
         return dependingOnData;
      }

      boolean parameterExists() {
         return parameterExists;
      }

      String getConditionValue() {
         return conditionValue;
      }

      String[] getConditionValues() {
         return conditionValues;
      }

      Boolean getForcedResult() {
         return forcedResult;
      }
   }

   private DependingOnVisibilityEvaluator() {
   }

   /**
    * A null rule or null operator counts as visible. The start value is the identity of the
    * operator (true for AND, false for OR), so a group with null or empty conditions yields true
    * for AND and false for OR. Any operator other than "OR" acts as AND.
    */
   static boolean evaluate(ComponentType.DependingOn rule, Resolver resolver) {
      boolean isAndOperation = true;
      boolean propertyVisible = true;
      if (rule == null || rule.getOperator() == null) {
         return propertyVisible;
      }
      if ("OR".equals(rule.getOperator())) {
         isAndOperation = false;
         propertyVisible = false;
      }

      ComponentType.DependingOn[] conditions = rule.getConditions();
      if (conditions == null) {
         return propertyVisible;
      }
      for (ComponentType.DependingOn condition : conditions) {
         // Short-circuit: AND stops at the first false and OR at the first true, so later
         // conditions are never passed to the resolver.
         if (isAndOperation && !propertyVisible) {
            break;
         }
         if (!isAndOperation && propertyVisible) {
            break;
         }
         boolean localOperation;
         // A condition with an operator is a nested group and is evaluated recursively with the
         // same resolver.
         if (condition.getOperator() != null) {
            localOperation = evaluate(condition, resolver);
         } else {
            ResolvedCondition resolvedCondition = resolver.resolve(condition, isAndOperation);
            if (resolvedCondition.getForcedResult() != null) {
               localOperation = resolvedCondition.getForcedResult();
            } else {
               localOperation = evaluateCondition(condition.getType(), resolvedCondition);
            }
         }
         propertyVisible = combine(propertyVisible, localOperation, isAndOperation);
      }
      return propertyVisible;
   }

   private static boolean combine(boolean propertyVisible, boolean localOperation, boolean isAndOperation) {
      return isAndOperation ? propertyVisible && localOperation : propertyVisible || localOperation;
   }

   /**
    * Unknown condition types fall to the default and count as not visible.
    */
   private static boolean evaluateCondition(ComponentType.ConditionType type, ResolvedCondition resolvedCondition) {
      APEXLangDataType dependingOnData = resolvedCondition.getDependingOnData();
      boolean parameterExists = resolvedCondition.parameterExists();
      String conditionValue = resolvedCondition.getConditionValue();
      String[] conditionValues = resolvedCondition.getConditionValues();
      switch (type) {
         case EQUALS:
            return equalsCondition(dependingOnData, conditionValue, conditionValues);
         case STARTS_WITH:
            return startsWithCondition(dependingOnData, conditionValue);
         case IN_LIST:
            return inListCondition(dependingOnData, conditionValues);
         case STARTS_WITH_ANY:
            return startsWithAnyCondition(dependingOnData, conditionValues);
         case NOT_NULL:
            return parameterExists;
         case NULL:
            return !parameterExists;
         case NOT_EQUALS:
            return notEqualsCondition(dependingOnData, conditionValue, conditionValues);
         case NOT_IN_LIST:
            // Null data is tested against the "$NULL$" entry, so NOT_IN_LIST is true for missing
            // data unless the list holds that entry.
            return !inListCondition(dependingOnData, conditionValues);
         case CONTAINS:
            return containsCondition(dependingOnData, conditionValue);
         case NOT_STARTS_WITH:
            // A missing parameter makes this and the other negated text tests below true whatever
            // the data holds.
            return !startsWithCondition(dependingOnData, conditionValue) || !parameterExists;
         case NOT_CONTAINS:
            return !containsCondition(dependingOnData, conditionValue) || !parameterExists;
         case NOT_STARTS_WITH_ANY:
            return !startsWithAnyCondition(dependingOnData, conditionValues);
         case CONTAINS_ANY:
            return containsAnyCondition(dependingOnData, conditionValues);
         case NOT_CONTAINS_ANY:
            return !containsAnyCondition(dependingOnData, conditionValues);
         case REGEXP:
            return regexpCondition(dependingOnData, conditionValue);
         case NOT_REGEXP:
            return !regexpCondition(dependingOnData, conditionValue) || !parameterExists;
         default:
            return false;
      }
   }

   /**
    * For arrays, when the value list is missing or its length differs from the data, any element
    * equal to conditionValue matches. With equal lengths both sides are compared as sets, ignoring
    * order and duplicates: ["A","B"] against ["B","A"] is true, ["A","A"] against ["A","B"] is
    * false. A scalar must equal conditionValue, and null data matches only a null conditionValue.
    */
   private static boolean equalsCondition(APEXLangDataType dependingOnData, String conditionValue, String[] conditionValues) {
      if (dependingOnData instanceof APEXLangArrayDataType) {
         boolean localOperation = false;
         APEXLangDataType[] arrayData = ((APEXLangArrayDataType) dependingOnData).getData();
         if (conditionValues == null || arrayData.length != conditionValues.length) {
            for (APEXLangDataType data : arrayData) {
               if (data.getValue().equals(conditionValue)) {
                  localOperation = true;
               }
            }
         } else {
            Set<String> conditionValueSet = new HashSet<>(conditionValues.length);
            for (String conditionVal : conditionValues) {
               conditionValueSet.add(conditionVal);
            }
            Set<String> arrayValueSet = new HashSet<>(arrayData.length);
            for (APEXLangDataType data : arrayData) {
               arrayValueSet.add(data.getValue());
            }
            localOperation = arrayValueSet.equals(conditionValueSet);
         }
         return localOperation;
      }
      if (dependingOnData != null) {
         return dependingOnData.getValue() != null && dependingOnData.getValue().equals(conditionValue);
      }
      return conditionValue == null;
   }

   /**
    * The exact negation of equalsCondition for the same inputs: false when any element or the
    * value sets match, and for null data true only when conditionValue is non-null.
    */
   private static boolean notEqualsCondition(APEXLangDataType dependingOnData, String conditionValue, String[] conditionValues) {
      if (dependingOnData instanceof APEXLangArrayDataType) {
         boolean localOperation = true;
         APEXLangDataType[] arrayData = ((APEXLangArrayDataType) dependingOnData).getData();
         if (conditionValues == null || arrayData.length != conditionValues.length) {
            for (APEXLangDataType data : arrayData) {
               if (data.getValue().equals(conditionValue))
                  localOperation = false;
            }
         } else {
            Set<String> conditionValueSet = new HashSet<>(conditionValues.length);
            for (String conditionVal : conditionValues) {
               conditionValueSet.add(conditionVal);
            }
            Set<String> arrayValueSet = new HashSet<>(arrayData.length);
            for (APEXLangDataType data : arrayData) {
               arrayValueSet.add(data.getValue());
            }
            localOperation = !arrayValueSet.equals(conditionValueSet);
         }
         return localOperation;
      } else if (dependingOnData != null) {
         return dependingOnData.getValue() == null || !dependingOnData.getValue().equals(conditionValue);
      } else {
         return conditionValue != null;
      }
   }

   private static boolean startsWithCondition(APEXLangDataType data, String expectedPrefix) {
      if (data == null || expectedPrefix == null) {
         return false;
      }
      String dataValue = data.getValue();
      return dataValue != null && dataValue.startsWith(expectedPrefix);
   }

   private static boolean containsCondition(APEXLangDataType data, String expectedFragment) {
      if (data == null || expectedFragment == null) {
         return false;
      }
      String dataValue = data.getValue();
      return dataValue != null && dataValue.contains(expectedFragment);
   }

   /**
    * An array matches when any element is in the list; null data matches only a literal "$NULL$"
    * entry. Example: data ["X","Y"] with list ["Y","Z"] gives true.
    */
   private static boolean inListCondition(APEXLangDataType data, String[] conditionValues) {
      if (conditionValues == null) {
         return false;
      }
      if (data instanceof APEXLangArrayDataType) {
         APEXLangDataType[] arrayData = ((APEXLangArrayDataType) data).getData();
         for (APEXLangDataType entry : arrayData) {
            if (containsValue(conditionValues, entry.getValue())) {
               return true;
            }
         }
         return false;
      }
      if (data == null) {
         return containsValue(conditionValues, "$NULL$");
      }
      return containsValue(conditionValues, data.getValue());
   }

   /**
    * For arrays, true when any element starts with any prefix; null data or null prefixes give
    * false.
    */
   private static boolean startsWithAnyCondition(APEXLangDataType data, String[] prefixes) {
      if (data == null || prefixes == null) {
         return false;
      }
      if (data instanceof APEXLangArrayDataType) {
         APEXLangDataType[] arrayData = ((APEXLangArrayDataType) data).getData();
         for (APEXLangDataType entry : arrayData) {
            if (startsWithAny(entry.getValue(), prefixes)) {
               return true;
            }
         }
         return false;
      }
      return startsWithAny(data.getValue(), prefixes);
   }

   private static boolean containsAnyCondition(APEXLangDataType data, String[] conditionValues) {
      if (data == null || conditionValues == null) {
         return false;
      }
      if (data instanceof APEXLangArrayDataType) {
         APEXLangDataType[] arrayData = ((APEXLangArrayDataType) data).getData();
         for (APEXLangDataType entry : arrayData) {
            if (containsAny(entry.getValue(), conditionValues)) {
               return true;
            }
         }
         return false;
      }
      return containsAny(data.getValue(), conditionValues);
   }

   /**
    * Uses find, so an unanchored pattern matches anywhere: "age" matches "Page", and "^P" is
    * needed to require a leading P. The pattern is compiled on each call, and an invalid pattern
    * throws PatternSyntaxException.
    */
   private static boolean regexpCondition(APEXLangDataType data, String regexp) {
      if (data == null || regexp == null) {
         return false;
      }
      String dataValue = data.getValue();
      return dataValue != null && Pattern.compile(regexp).matcher(dataValue).find();
   }

   /**
    * Null list entries match only a null expected value; other entries compare with equals.
    */
   private static boolean containsValue(String[] values, String expectedValue) {
      if (values == null) {
         return false;
      }
      for (String value : values) {
         if (value == null) {
            if (expectedValue == null) {
               return true;
            }
         } else if (value.equals(expectedValue)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Null prefixes in the array are skipped rather than failing.
    */
   private static boolean startsWithAny(String value, String[] prefixes) {
      if (value == null || prefixes == null) {
         return false;
      }
      for (String prefix : prefixes) {
         if (prefix != null && value.startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Null fragments are skipped; any single contained fragment is enough.
    */
   private static boolean containsAny(String value, String[] fragments) {
      if (value == null || fragments == null) {
         return false;
      }
      for (String fragment : fragments) {
         if (fragment != null && value.contains(fragment)) {
            return true;
         }
      }
      return false;
   }

}
