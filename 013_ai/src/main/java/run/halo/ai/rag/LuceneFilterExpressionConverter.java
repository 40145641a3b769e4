/*
 * Renders a Spring AI filter expression as a Lucene query string. The base converter walks the
 * expression tree and calls these hooks. Each key is written as a field under the metadata. prefix
 * followed by a colon, so comparisons become field:value clauses. Range comparisons map to Lucene
 * range syntax, not-equal and not-in get a NOT prefix, and value lists become OR groups in
 * parentheses.
 */
package run.halo.ai.rag;

import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.converter.AbstractFilterExpressionConverter;

class LuceneFilterExpressionConverter extends AbstractFilterExpressionConverter {
    private static final String METADATA_FIELD_PREFIX = "metadata.";

    @Override
    protected void doExpression(Filter.Expression expression, StringBuilder context) {
        // A curly bracket marks an exclusive bound, a square bracket an inclusive one, and * an
        // open end. Example: GT on year with the number 2020 gives metadata.year:{2020 TO *], and
        // LTE gives metadata.year:[* TO 2020].
        var type = expression.type();
        switch (type) {
            case GT -> {
                convertOperand(expression.left(), context);
                context.append("{");
                convertOperand(expression.right(), context);
                context.append(" TO *]");
            }
            case GTE -> {
                convertOperand(expression.left(), context);
                context.append("[");
                convertOperand(expression.right(), context);
                context.append(" TO *]");
            }
            case LT -> {
                convertOperand(expression.left(), context);
                context.append("[* TO ");
                convertOperand(expression.right(), context);
                context.append("}");
            }
            case LTE -> {
                convertOperand(expression.left(), context);
                context.append("[* TO ");
                convertOperand(expression.right(), context);
                context.append("]");
            }
            // The right operand follows the key directly, so NIN on id with a and b gives NOT
            // metadata.id:(a OR b), with the values rendered by the base class.
            case NE, NIN -> {
                context.append("NOT ");
                convertOperand(expression.left(), context);
                convertOperand(expression.right(), context);
            }
            case NOT -> {
                doNot(expression, context);
            }
            default -> {
                convertOperand(expression.left(), context);
                context.append(getSymbol(expression));
                convertOperand(expression.right(), context);
            }
        }
    }

    /**
     * EQ and IN need no symbol because doKey already ends the key with a colon. Any other type
     * that reaches the default branch throws IllegalArgumentException.
     */
    private static String getSymbol(Filter.Expression expression) {
        String s = switch (expression.type()) {
            case AND -> " AND ";
            case OR -> " OR ";
            case EQ, IN -> "";
            default -> throw new IllegalArgumentException(
                "Unsupported expression type: " + expression.type()
            );
        };
        return s;
    }

    @Override
    protected void doKey(Filter.Key filterKey, StringBuilder context) {
        // Outer quotes are stripped, so a quoted key and a plain key produce the same field name.
        var key = filterKey.key();
        if (hasOuterQuotes(key)) {
            key = removeOuterQuotes(key);
        }
        key = METADATA_FIELD_PREFIX + key + ":";
        context.append(key);
    }

    @Override
    protected void doStartGroup(Filter.Group group, StringBuilder context) {
        context.append("(");
    }

    @Override
    protected void doEndGroup(Filter.Group group, StringBuilder context) {
        context.append(")");
    }

    /**
     * Value lists are wrapped in parentheses, with " OR " between items from
     * doAddValueRangeSpitter, so any single listed value matches.
     */
    @Override
    protected void doStartValueRange(Filter.Value listValue, StringBuilder context) {
        context.append("(");
    }

    @Override
    protected void doEndValueRange(Filter.Value listValue, StringBuilder context) {
        context.append(")");
    }

    @Override
    protected void doAddValueRangeSpitter(Filter.Value listValue, StringBuilder context) {
        context.append(" OR ");
    }
}
