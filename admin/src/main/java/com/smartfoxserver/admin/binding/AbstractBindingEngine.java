package com.smartfoxserver.admin.binding;

import com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>AbstractBindingEngine</b> contains the standard templating mechanism for importing
 * properties from a Java class to a script source.
 * <p/>
 * When the <b>engine</b> is used for parsing expressions ( {@link #parse(String)} method ) an <b>ExpressionException</b> is thrown
 * in case of problems.<br/>
 * The default implementation of this class ( {@link ExpressionBindingEngine} ) parses "on the fly" any client expression, without
 * performing pre-compiling operations on the script.<br/>
 * Everything seems alright if your scripts are small, however larger scripts ( like configuration files ) or many scripts are handled
 * by your application, it is recommended to implement a <b>pre-compiling engine</b>.<br/>
 * This engine should pre-parse any scripts only one-time and possibly cache the result in order to render the <i>binding</i>
 * process immediate even with large quantity of default values in your script.
 */
public abstract class AbstractBindingEngine implements IExpressionBinder {

    /**
     * Both maps are ConcurrentHashMaps, which reject null keys and values, so a null token or
     * instance name throws NullPointerException on put or get.
     */
    protected final Map<String, IExpressionAnalyzer> analyzers;
    protected final Map<String, Object> instancesByName;

    public AbstractBindingEngine() {
        instancesByName = new ConcurrentHashMap<>();
        analyzers = new ConcurrentHashMap<>();
    }

    /**
     * Adds a new Analyzer to the binding engine.
     * <p/>
     * An Analyzer knows how to process an expression referenced by the specified <b>token</b>.<br>
     * For example, if the expression in your client text is
     * <br><code>{$MyNewExpression = x, param2 = y, ...}</code><br>
     * Then the analyzer should be named <b>MyNewExpression</b> in order to process your expression.<br>
     * Note that your expression <b>must</b> start with the <b>{$</b> header and end with the closing </b>}</b> tag.
     *
     * @param expressionToken the expression's keyword without params e.g. in <b>{$keyword=value, param1=value, ...}</b> the <b>expressionToken</b> is <b>keyword</b>
     * @param analyzer        the Analyzer that will process the expression
     */
    @Override
    public void addAnalyzer(String expressionToken, IExpressionAnalyzer analyzer) {
        // Registering a token again replaces the analyzer held for it.
        analyzers.put(expressionToken, analyzer);
    }

    @Override
    public void removeAnalyzer(String expressionToken) {
        analyzers.remove(expressionToken);
    }

    @Override
    public void clearAnalyzers() {
        analyzers.clear();
    }

    @Override
    public IExpressionAnalyzer getAnalyzer(String expressionToken) {
        return analyzers.get(expressionToken);
    }

    /**
     * Associates an actual object instance with a symbolic name. This will allow an Anlyzer to perform operations on
     * the specified objects.
     *
     * @param instanceName the symbolic name of the instance
     * @param instance     the object instance
     */
    @Override
    public void addObjectInstance(String instanceName, Object instance) {
        // A null instance is dropped without notice. Afterwards getObjectInstance returns null for
        // that name, the same as for a name that was never registered.
        if (instance != null) {
            // Registering a name again replaces the instance held for it.
            instancesByName.put(instanceName, instance);
        }
    }

    @Override
    public void clearAllInstances() {
        instancesByName.clear();
    }

    @Override
    public Object getObjectInstance(String instanceName) {
        return instancesByName.get(instanceName);
    }
}
