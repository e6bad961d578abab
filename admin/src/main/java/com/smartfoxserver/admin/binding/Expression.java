/*
 * Carries one parsed expression: ExpressionBindingEngine fills in the name, parameter map and
 * source literal, and analyzers read them after setExpression.
 */
package com.smartfoxserver.admin.binding;

import java.util.Map;

public class Expression {

    private final String name;
    private final Map<String, String> params;
    private final String literal;

    public Expression(String name, Map<String, String> params, String literal) {
        this.name = name;
        this.params = params;
        this.literal = literal;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String toString() {
        // The literal is left out, and the engine prints this text in its missing-analyzer error.
        return String.format("[Expr: %s, %s]", name, params);
    }
}
