/*
 * Contract for a binder that maps expression tokens to analyzers and symbolic names to object
 * instances; parse then replaces each {$...} expression in a text with its analyzer's output.
 */
package com.smartfoxserver.admin.binding;

import com.smartfoxserver.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer;

public interface IExpressionBinder {

    public abstract void addAnalyzer(String expressionToken, IExpressionAnalyzer analyzer);

    public abstract void removeAnalyzer(String expressionToken);

    public abstract void clearAnalyzers();

    public abstract IExpressionAnalyzer getAnalyzer(String name);

    public abstract void addObjectInstance(String instanceName, Object instance);

    public abstract Object getObjectInstance(String instanceName);

    public abstract void clearAllInstances();

    /**
     * ExpressionBindingEngine throws IllegalStateException when no analyzer is registered.
     */
    public abstract String parse(String expressionLiteral) throws ExpressionException;

}
