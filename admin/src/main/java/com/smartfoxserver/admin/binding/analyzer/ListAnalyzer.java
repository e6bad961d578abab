package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.IExpressionBinder;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders a List field of a registered instance as a JSON-style array. With "fields" (names
 * separated by ';'), selected fields of each object are written. With "createField", each element
 * is wrapped as {"name":value}. Otherwise plain values are written. Booleans and Numbers stay
 * unquoted; all else is quoted and Java-escaped.
 */
public class ListAnalyzer extends AbstractExpressionAnalyzer {
    private static final String KEY_LIST = "List";
    private static final String KEY_INSTANCE = "instance";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_CREATE_FIELD = "createField";

    public ListAnalyzer(IExpressionBinder engine) {
        super(engine);
    }

    /* (non-Javadoc)
     * @see com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer#analyze()
     */
    @Override
    public String analyze() throws ExpressionException {
        validateParams(Arrays.asList(KEY_LIST, KEY_INSTANCE));

        StringBuilder compiledExpression = new StringBuilder();
        String listFieldName = getParam(KEY_LIST);
        String instanceName = getParam(KEY_INSTANCE);
        // Optional, so this is null when absent. "fields" takes precedence over it.
        String createFieldName = getParam(KEY_CREATE_FIELD);

        // The field must hold a List. A null list throws NullPointerException in the basic and
        // createField modes, while the fields mode returns "[]".
        List<?> listObj = (List<?>) getFieldValue(instanceName, listFieldName);

        // If the list contains Object and fields are specified, extract those field names from each object ...
        if (paramExists(KEY_FIELDS)) {
            iterateOverObjectBasedList(compiledExpression, listObj, getParam(KEY_FIELDS));

            // ...otherwise let's go over the simple List of objects
        } else if (createFieldName != null) {
            // This is a List whose objects need to be bundled in a JSON Object
            iterateAndCreateField(compiledExpression, createFieldName, listObj);

        } else {
            iterateOverBasicList(compiledExpression, listObj);
        }

        // Return an empty array if no elements exist ...
        if (compiledExpression.length() == 0) {
            return "[]";

            // .. otherwise return the parsed list
        } else {
            // Every mode leaves one trailing comma, cut here. For example, elements 1 and "a"
            // build `1, "a",`, which gives `[1, "a"]`.
            return "[" + compiledExpression.substring(0, compiledExpression.length() - 1) + "]";
        }
    }

    private void iterateOverBasicList(StringBuilder compiledExpression, List<?> list) {
        for (Object o : list) {
            // A null element is neither Boolean nor Number, so it is written as the quoted string
            // "null".
            boolean useQuotes = !(o instanceof Boolean) && !(o instanceof Number);

            if (useQuotes) {
                compiledExpression.append("\"");
            }

            // Extract the value
            String value = StringEscapeUtils.escapeJava(String.valueOf(o));
            compiledExpression.append(value);

            if (useQuotes) {
                compiledExpression.append("\"");
            }

            // Close the element
            compiledExpression.append(", ");
        }

        if (compiledExpression.length() > 0) {
            // Remove the trailing space, the last comma is dropped by analyze()
            compiledExpression.delete(compiledExpression.length() - 1, compiledExpression.length());
        }
    }

    private void iterateAndCreateField(StringBuilder compiledExpression, String createFieldName, List<?> list) {
        for (Object o : list) {
            // Open "{"
            compiledExpression.append("{");
            compiledExpression.append("\"").append(createFieldName).append("\"").append(":");

            boolean useQuotes = !(o instanceof Boolean) && !(o instanceof Number);

            if (useQuotes) {
                compiledExpression.append("\"");
            }

            // Extract the value
            String value = StringEscapeUtils.escapeJava(String.valueOf(o));
            compiledExpression.append(value);

            if (useQuotes) {
                compiledExpression.append("\"");
            }

            // Close "}"
            compiledExpression.append("}");

            // Close the element
            compiledExpression.append(", ");
        }

        if (compiledExpression.length() > 0) {
            // Remove the trailing space, the last comma is dropped by analyze()
            compiledExpression.delete(compiledExpression.length() - 1, compiledExpression.length());
        }
    }

    private void iterateOverObjectBasedList(StringBuilder compiledExpression, List<?> list, String fields) {
        // Field names use ';' because ',' already separates expression params.
        String[] fieldNames = fields.split("\\;");
        Object fieldValue;
        String value;

        if (list == null) {
            return;
        }

        for (Object o : list) {
            // Open "{"
            compiledExpression.append("{");

            for (String item : fieldNames) {
                // A field that cannot be read is skipped with a stack trace, so that object simply
                // lacks the key.
                try {
                    fieldValue = getFieldValue(o, item);
                    compiledExpression.append("\"").append(item).append("\"").append(":");

                    boolean useQuotes = !(fieldValue instanceof Boolean) && !(fieldValue instanceof Number);

                    if (useQuotes) {
                        compiledExpression.append("\"");
                    }
                    // Extract the value
                    value = StringEscapeUtils.escapeJava(String.valueOf(fieldValue));
                    compiledExpression.append(value);

                    if (useQuotes) {
                        compiledExpression.append("\"");
                    }
                    // Close the element
                    compiledExpression.append(", ");
                } catch (ExpressionException e) {
                    e.printStackTrace();
                }
            }
            // Each object is closed with "},", unlike the ", " of the other modes. For example,
            // ids 1 and 2 build `{"id":1},{"id":2},`, and analyze() gives `[{"id":1},{"id":2}]`.
            if (compiledExpression.charAt(compiledExpression.length() - 1) == ' ') {
                // Remove the last comma; an object with no readable field ends in its "{" instead
                compiledExpression.delete(compiledExpression.length() - 2, compiledExpression.length());
            }
            // Close "}"
            compiledExpression.append("},");
        }
    }
}
