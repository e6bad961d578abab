package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.Expression;
import com.smartfoxserver.admin.binding.IExpressionBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract expression analyzer, implements a number of helper methods.
 *
 */
public abstract class AbstractExpressionAnalyzer implements IExpressionAnalyzer {

    protected final IExpressionBinder engine;
    protected final Logger logger;
    /**
     * One analyzer serves every expression with its token. The engine sets this before each
     * analyze, and the helpers below dereference it.
     */
    protected Expression exp;

    public AbstractExpressionAnalyzer(IExpressionBinder engine) {
        this.engine = engine;
        this.logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public void setExpression(Expression expression) {
        this.exp = expression;
    }

    /**
     * Get the parameter value for the specified name
     *
     * @param exprParam the property name
     * @return the property value
     */
    protected String getParam(String exprParam) {
        return exp.getParams().get(exprParam);
    }

    /**
     * Check if a particular property exists
     *
     * @param exprParam the property name
     * @return <b>true</b> if the property exists <b>false</b> otherwise
     */
    protected boolean paramExists(String exprParam) {
        return exp.getParams().containsKey(exprParam);
    }

    /**
     * Validate a list of parameters
     *
     * @param requiredKeys parameters to be validated
     * @throws ExpressionException in case one or more parameters don't exist
     */
    protected void validateParams(List<String> requiredKeys) throws ExpressionException {
        List<String> failedParams = null;

        // Every missing key is collected before throwing, so a single message lists all of them.
        for (String key : requiredKeys) {
            if (!exp.getParams().containsKey(key)) {
                if (failedParams == null) {
                    failedParams = new ArrayList<>();
                }

                failedParams.add(key);
            }
        }

        if (failedParams != null) {
            throw new ExpressionException(String.format("Expression '%s', requires the following parameters: %s", exp.getName(), failedParams));
        }
    }

    /**
     * Retrieve the value of a field from a particular instance
     *
     * @param instanceName the instace of the object (must be registered with the engine)
     * @param fieldName    field name
     * @return the field value
     * @throws ExpressionException in case the field or instance could not be found
     */
    protected Object getFieldValue(String instanceName, String fieldName) throws ExpressionException {
        Object instance = engine.getObjectInstance(instanceName);

        if (instance == null) {
            throw new ExpressionException(String.format("No instance called '%s' is defined", instanceName));
        }

        return getFieldValue(instance, fieldName);
    }

    /**
     * Retrieve the value of a field from a particular instance
     *
     * @param instance  the object
     * @param fieldName field name
     * @return the field value
     * @throws ExpressionException in case the field cannot be found
     */
    protected Object getFieldValue(Object instance, String fieldName) throws ExpressionException {
        Object value;
        // The instance must be non-null.
        Class<?> theClass = instance.getClass();

        try {
            // getField finds only public fields, inherited ones included. Any other name falls
            // through to the getter lookup below.
            Field theField = theClass.getField(fieldName);
            value = theField.get(instance);
        } catch (SecurityException e) {
            throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
        } catch (NoSuchFieldException e) {
            /**
             * Try to execute the getMethod() or isMethod() of the field fieldName
             */
            value = findFieldGetter(instance, fieldName);
        } catch (IllegalArgumentException e) {
            throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
        } catch (IllegalAccessException e) {
            throw new ExpressionException(String.format("Field cannot be accessed: %s; reason: %s ", fieldName, e));
        }

        return value;
    }

    /**
     * Invoke the getMethod() or isMethod() of the field fieldName
     *
     * @throws ExpressionException if no getter exists or the getter throws
     */
    protected Object findFieldGetter(Object instance, String fieldName) throws ExpressionException {
        Object value;
        // This is null when neither getter exists. The invoke then throws NullPointerException,
        // which the generic catch reports as "Field not found ... no public getter".
        Method method = getGetterMethod(instance, fieldName);

        try {
            value = method.invoke(instance);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the getter itself get their own message and keep their cause.
            throw new ExpressionException(String.format("An exception was thrown when invoking the getter of field %s", fieldName), e);
        } catch (Exception e) {
            throw new ExpressionException(String.format("Field not found: %s. Also no public getter found", fieldName), e);
        }

        return value;
    }

    /**
     * Tries to identify a getter for the specified field
     *
     * @param instance  the object containing the field to be analyzed
     * @param fieldName the name of the field
     * @return a getter method, or null if none is found
     */
    private Method getGetterMethod(Object instance, String fieldName) {
        Method theMethod = null;
        // The English locale keeps the method name independent of the default locale. For example,
        // "maxUsers" gives "getMaxUsers", then "isMaxUsers". An empty fieldName throws
        // StringIndexOutOfBoundsException.
        String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(Locale.of("en")) + fieldName.substring(1);

        try {
            String methodName = "get" + capitalizedFieldName;
            // getMethod finds only public no-argument methods, inherited ones included. "get" is
            // tried before "is".
            theMethod = instance.getClass().getMethod(methodName);
        } catch (NoSuchMethodException e1) {
            /**
             * Try to find the "is" getter
             */
            try {
                String methodName = "is" + capitalizedFieldName;
                theMethod = instance.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // do nothing
            }
        }

        return theMethod;
    }
}
