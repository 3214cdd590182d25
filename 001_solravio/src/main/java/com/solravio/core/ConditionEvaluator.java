/*
 * Decides whether an expression of alternatives joined by || holds for a map of values; the result
 * is true when any alternative holds.
 */
package com.solravio.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConditionEvaluator {

  private static String EQUALITY_REGEX = "(\\w+)==(\\w+)";
  private static String VARIABLE_REGEX = "(\\w+)";
  
  private static Pattern equalityPattern = Pattern.compile(EQUALITY_REGEX);
  private static Pattern variablePattern = Pattern.compile(VARIABLE_REGEX);
  
  Map values;
  String expression;

  public ConditionEvaluator(Map values, String expression) {
    this.values = values;
    this.expression = expression;
    }
  
  public boolean evaluate() {
    
    // Each part is either name==value, found anywhere in the part, or a bare name that must fill
    // the whole part. With mode=edit, "mode==view||mode" is true through the second part; parts
    // with spaces match neither form, and an empty expression gives false.
    String[] conditions = expression.split("\\|\\|");
    boolean result = false;

    for (int i=0;i<conditions.length;i++) {
      
      Matcher equalityMatcher = equalityPattern.matcher(conditions[i]);
      Matcher variableMatcher = variablePattern.matcher(conditions[i]);

      if (equalityMatcher.find()) {
        String variableName = equalityMatcher.group(1);
        String variableValue = equalityMatcher.group(2);
        // The map value must be a String equal to the text after ==; a missing key never matches.
        if (variableValue.equals(values.get(variableName))) {
          result = true;
          }
        }
      else if (variableMatcher.matches()) {
        String variableName = variableMatcher.group(1);
        if (values.get(variableName) != null) {
          result = true;
          }
        }
      }
    return result;
    }
  }
