package com.smartfoxserver.admin.binding;

import com.smartfoxserver.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.admin.binding.analyzer.IExpressionAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionBindingEngine extends AbstractBindingEngine {

    /**
     * A plain HashMap and a field reassigned by every parse, so one engine instance runs one parse
     * at a time. Entries stay across parses, and a repeated literal keeps the latest value.
     */
    private final Map<String, String> valuesByExpressions;
    private List<String> expressionLiterals;

    public ExpressionBindingEngine() {
        super();

        valuesByExpressions = new HashMap<>();
    }

    /**
     * Parses and {@link IExpressionAnalyzer Analyze} the specified client text.
     * <br>It's important to note that any <b>analyzer</b> must be specified before parsing a text.
     * <p/>
     * For info on the analyzers, see {@link IExpressionAnalyzer}
     *
     * @param expressionLiteral the client text
     * @return the client text ready to be sent back to the user
     * @throws ExpressionException if an error occurs during the analysis process
     */
    @Override
    public String parse(String expressionLiteral) throws ExpressionException {
        /**
         * If no analyzers have been assigned throw an exception
         */
        if (analyzers.size() < 1) {
            // Checked before scanning, so parse fails here even for text that holds no
            // expressions.
            throw new IllegalStateException("No analyzers configured, cannot parse anything!");
        }

        /**
         * Find all the expressions
         */
        expressionLiterals = findExpressions(expressionLiteral);

        /**
         * Get the expression real values
         */
        for (String literal : expressionLiterals) {
            // Every occurrence is analyzed, repeats included. The map keeps the last result for a
            // literal.
            Expression expression = getExpressionParams(literal);
            IExpressionAnalyzer analyzer = getAnalyzer(expression.getName());

            if (analyzer == null) {
                throw new ExpressionException("No Analyzer found for " + expression);
            }

            analyzer.setExpression(expression);
            String boundElement = analyzer.analyze();

            valuesByExpressions.put(expression.getLiteral(), boundElement);
        }

        return buildBoundExpression(expressionLiteral);
    }

    /**
     * Replaces the expression literals with the associated value(s)
     *
     * @param originalExpression the original expression
     * @return the compiled expression
     */
    private String buildBoundExpression(String originalExpression) {
        String boundExpression = "";

        for (String literal : expressionLiterals) {
            // The literal is quoted because "{", "$" and "}" are regex metacharacters. Splitting
            // at the first occurrence with limit 2 consumes literals left to right in the order
            // findExpressions found them. The remainder therefore still holds the next one. For
            // example, "a {$X=1} b" gives "a " and " b".
            String[] expressionParts = originalExpression.split(Pattern.quote(literal), 2);
            boundExpression += (expressionParts[0] + valuesByExpressions.get(literal));
            originalExpression = expressionParts[1];
        }

        // The text after the last expression, or the whole input when none were found.
        boundExpression += originalExpression;

        return boundExpression;
    }

    /**
     * Look for expressions with the format {$name=value, param=value, ...}
     *
     * @param expression a text expression
     * @return a List of tokens [{$xp1}, {$xp2}, ...]
     */
    private List<String> findExpressions(String expression) {
        List<String> tokens = new ArrayList<>();
        // [^}]+ stops at the first closing brace, so values cannot contain "}", and "{$}" with an
        // empty body is not matched.
        Pattern regExp = Pattern.compile("\\{\\$([^}]+)\\}");
        Matcher matcher = regExp.matcher(expression);

        while (matcher.find()) {
            tokens.add(expression.substring(matcher.start(), matcher.end()));
        }

        return tokens;
    }

    /**
     * Extract name and params from {$name=value, param=value, ...}
     * <br>The name is the text before the first '='.
     */
    private Expression getExpressionParams(String expressionLiteral) {
        Map<String, String> params = new HashMap<>();

        // Remove brackets and trim for any redundant spaces
        String expression = expressionLiteral.substring(2, expressionLiteral.length() - 1);
        // Removes every space, including those inside values: "{$A = x y}" gives name "A" and
        // param A="xy".
        expression = expression.replace(" ", "");

        // A body with no '=' makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String expName = expression.substring(0, expression.indexOf('='));
        // The name pair is stored as a param too: "{$BasicValue=a.b}" gives params
        // {BasicValue=a.b}.
        String[] keyPairValues = expression.split("\\,");

        if (keyPairValues.length > 0) {
            for (int i = 0; i < keyPairValues.length; i++) {
                String[] keyAndValue = keyPairValues[i].split("\\=");
                // A pair without exactly one '=' is dropped. A repeated key keeps its last value.
                if (keyAndValue.length == 2) {
                    params.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        }

        return new Expression(expName, params, expressionLiteral);
    }
}
