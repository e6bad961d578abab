package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.IExpressionBinder;

import java.util.Arrays;

import org.apache.commons.text.StringEscapeUtils;

/**
 * <b>BasicValueAnalyzer</b> extracts the value of a field from a specific object instance.
 * <p/>
 * It must be registered in the binding engine as follows:
 * <br/>
 * <pre>
 * <code>
 * 	ExpressionBindingEngine engine = new ExpressionBindingEngine();
 * ...
 * 	engine.addAnalyzer( "BasicValue", new BasicValueAnalyzer( engine ) );
 * </code>
 * </pre>
 * For this analyzer the instance registration is mandatory:
 * <pre>
 * <code>
 * 	engine.addObjectInstance( "myClassInstanceName", clsInst );
 * ...
 * 	public class MyClass
 * 	{
 * 		public int maxUsers = 20;
 * ...
 * </code>
 * </pre>
 * The <b>myClass.maxUsers</b> field can be extracted with the following expression:
 * <br><code> {$BasicValue=myClassInstanceName.maxUsers}</code>
 * <p/>
 */
public class BasicValueAnalyzer extends AbstractExpressionAnalyzer {
    private static final String KEY_BASIC = "BasicValue";

    public BasicValueAnalyzer(IExpressionBinder engine) {
        super(engine);
    }

    /* (non-Javadoc)
     * @see com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer#analyze()
     */
    @Override
    public String analyze() throws ExpressionException {
        // Asertion
        validateParams(Arrays.asList(KEY_BASIC));

        Object value;
        // The param must be "instance.field". Only the first two parts are used, so "a.b.c" reads
        // field "b" of "a". Without a dot, index 1 throws ArrayIndexOutOfBoundsException.
        String[] instanceAndField = getParam(KEY_BASIC).split("\\.");
        String instanceName = instanceAndField[0];
        String fieldName = instanceAndField[1];

        value = getFieldValue(instanceName, fieldName);

        // A null value becomes the text "null". Escaping keeps quotes, backslashes and control
        // characters intact inside the surrounding text.
        String result = StringEscapeUtils.escapeJava(String.valueOf(value));
        return result;
    }

}
