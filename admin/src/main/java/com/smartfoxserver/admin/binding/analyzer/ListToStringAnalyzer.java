package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.IExpressionBinder;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This class uses Java reflection to generate a String containing the values of a <b>Java List</b> of objects or simple objects.
 * <p/>
 * I found this Expression Analyzer very useful to generate the JSON representation of <i>List Of Strings</i> or other <i>simple objects</i>.<br>
 * The following example is based on the property file used in the configuration of the Admin and Chat modules:
 * <pre>
 * <code>
 * # Tell the contraint adapter that nick must be 2 to 64 chars
 * nick.constraints = {$ListToString=nickConstraints,instance=userRegConstraints}
 *
 * ...
 * public final List\<String\> nickConstraints = Arrays.asList(".minLength=2", ".maxLength=64", ".ignorable=true");
 * </code>
 * </pre>
 * The OOTB usage of this engine is registered with the name <b>ListToString</b>, the parameters for the string aggregation are:
 * <br>
 * Parameter 1 - <b>ListToString</b>: the name of the List within the object<br>
 * Parameter 2 - <b>instance</b>: the name of the object instance registered with the engine
 * <p/>
 * An <i>optional</i> char/string to be used as separator between the elements of the List can be passed to the constructor.
 */
public class ListToStringAnalyzer extends AbstractExpressionAnalyzer {
    private static final String KEY_LIST = "ListToString";
    private static final String KEY_INSTANCE = "instance";

    /**
     * The default matches the ", " delimiter of List.toString once spaces are stripped.
     */
    private String itemSeparator = ",";

    public ListToStringAnalyzer(IExpressionBinder engine) {
        this(engine, null);
    }

    public ListToStringAnalyzer(IExpressionBinder engine, String separator) {
        super(engine);

        if (separator != null) {
            itemSeparator = separator;
        }
    }

    /* (non-Javadoc)
     * @see com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer#analyze()
     */
    @Override
    public String analyze() throws ExpressionException {
        validateParams(Arrays.asList(KEY_LIST, KEY_INSTANCE));

        String listFieldName = getParam(KEY_LIST);
        String instanceName = getParam(KEY_INSTANCE);

        // The field must hold a List. A null list throws NullPointerException at toString.
        List<?> listObj = (List<?>) getFieldValue(instanceName, listFieldName);

        String result = listObj.toString();
        // Unlike ListAnalyzer, nothing is bracketed or quoted, and spaces inside elements are
        // removed too. The javadoc list gives ".minLength=2,.maxLength=64,.ignorable=true".
        result = result.substring(1, result.length() - 1).replace(" ", "");

        if (!itemSeparator.equals(",")) {
            // This also replaces commas inside an element's own text.
            result = result.replace(",", itemSeparator);
        }

        // Escaping keeps quotes, backslashes and control characters intact inside the surrounding
        // text.
        result = StringEscapeUtils.escapeJava(result);

        return result;
    }

}
