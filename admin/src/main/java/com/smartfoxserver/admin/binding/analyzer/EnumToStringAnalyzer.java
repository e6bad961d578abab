package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.IExpressionBinder;

import java.util.Arrays;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This class uses Java reflection to generate a String containing the names of the fields of a specific <b>Enum</b>.
 * <p/>
 * The following example is based on the property file used in the configuration of the Admin and Chat modules:
 * <pre>
 * <code>
 * # Enumerate the possible privelege levels ("role" field in the config file)
 * role.levels = {$EnumToString=admin.javaEnums.AdminRole}
 * </code>
 * </pre>
 * The OOTB usage of this engine is registered with the name <b>EnumToString</b>, the parameter for the string aggregation is:
 * <br>
 * <b>EnumToString</b>: the fully qualified name of the <i>Enum</i> (Java Class) to use<br>
 * An <i>optional</i> char/string to be used as separator between the elements can be passed to the constructor.
 */
public class EnumToStringAnalyzer extends AbstractExpressionAnalyzer {
    private static final String KEY_ENUM = "EnumToString";

    /**
     * The default matches the ", " delimiter of Arrays.toString once spaces are stripped, so no
     * replacement is needed.
     */
    private String itemSeparator = ",";

    public EnumToStringAnalyzer(IExpressionBinder engine) {
        this(engine, null);
    }

    public EnumToStringAnalyzer(IExpressionBinder engine, String separator) {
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
        validateParams(Arrays.asList(KEY_ENUM));

        String enumName = getParam(KEY_ENUM);

        try {
            // This needs the fully qualified class name. It is resolved through this class's
            // loader.
            Class<?> enumClass = Class.forName(enumName);

            // Constants come in declaration order.
            Object[] constants = enumClass.getEnumConstants();
            String result = Arrays.toString(constants);

            // Strips the brackets and every space: "[ADMIN, GUEST]" becomes "ADMIN,GUEST", and
            // with separator "|" it becomes "ADMIN|GUEST".
            result = result.substring(1, result.length() - 1).replace(" ", "");

            if (!itemSeparator.equals(",")) {
                // This also replaces any comma inside a constant's own toString text.
                result = result.replace(",", itemSeparator);
            }

            result = StringEscapeUtils.escapeJava(result);

            return result;

        } catch (ClassNotFoundException e) {
            throw new ExpressionException("An unexpected exception occurred while analyzing the expression: " + e);
        }
    }

}
