package com.smartfoxserver.admin.binding.analyzer;

import com.smartfoxserver.admin.binding.Expression;

/**
 * The engine calls setExpression, then analyze, once per expression occurrence. The returned text
 * replaces the expression literal verbatim.
 */
public interface IExpressionAnalyzer {

    /**
     * Set the expression to be analyzed
     *
     * @param expression the expression to be analyzed
     */
    public void setExpression(Expression expression);

    /**
     * Analyze an {@link Expression} and return its result
     *
     * @return the output of the evaluation
     * @throws ExpressionException in any case of error during the analysis
     */
    public String analyze() throws ExpressionException;
}
