package com.lanrerel.sql;

import com.lanrerel.math.NumberStringFilter;
import com.lanrerel.math.RelationalOperator;
import com.lanrerel.util.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to specify a SQL query clause with optional parameters.
 */
public class SQLQueryClause implements SQLConstraint {

    /**
     * The generated serial UID
     */
    private static final long serialVersionUID = -7784388296437138050L;
    private final String qc;
    private final Object[] params;

    /**
     * Initializes a new SQLQueryClause with the specified raw query clause 
     * using the specified parameters.
     * @param queryClause the raw SQL query clause to be sent to the database
     * @param parameters the parameter values that will be used in the
     * prepared database query.
     */
    public SQLQueryClause(String queryClause, Object... parameters) {
        qc = queryClause;
        // A null varargs array becomes an empty one, so getParameters never returns null.
        params = parameters == null ? new Object[0] : parameters;
    }

    /**
     * Returns the raw SQL query clause to be sent to the database.
     * @return the query clause to be sent to the database
     */
    public String getQueryClause() {
        return qc;
    }

    /**
     * Returns a copy of all parameter objects that will be bound to the
     * placeholders in the query clause.
     * @return the array of objects to be used for the SQL query statement
     */
    public Object[] getParameters() {
        // The clone keeps callers from changing the values that will be bound.
        return params.clone();
    }

    /**
     * Parsing of the line is done by the number filter, which may throw NumberFormatException.
     */
    public static SQLQueryClause parseAsIntegerRange(String column, String line) throws NumberFormatException {
        return parseAsNumberRange(new NumberStringFilter.IntFilter(line), column);
    }

    public static SQLQueryClause parseAsDoubleRange(String column, String line) throws NumberFormatException {
        return parseAsNumberRange(new NumberStringFilter.DoubleFilter(line), column);
    }

    /**
     * Joins all compiled numbers and ranges with OR inside one pair of parentheses. For example,
     * equals 3 and 5, greater than 10, and the range 20 to 30 give "(col in (?, ?) or col>? or col
     * between ? and ?)" with parameters 3, 5, 10, 20, 30.
     */
    public static <T extends Number & Comparable<? super T>> SQLQueryClause parseAsNumberRange(NumberStringFilter<T> filter, String column) throws NumberFormatException {
        Set<Map.Entry<T, RelationalOperator>> numbers = filter.getCompiledNumbers();
        List<T> enumbers = new ArrayList<T>();
        for (Map.Entry<T, RelationalOperator> entry : numbers) {
            // EQUAL entries are collected first so that several of them merge into one IN list.
            if (entry.getValue().equals(RelationalOperator.EQUAL)) {
                enumbers.add(entry.getKey());
            }
        }
        List<Range<T>> ranges = filter.getCompiledRanges();
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        sb.append("(");
        // A single equality uses "=?"; two or more use an IN list.
        if (enumbers.size() == 1) {
            sb.append(column);
            sb.append("=?");
            params.add(enumbers.get(0));
        } else if (!enumbers.isEmpty()) {
            sb.append(column);
            sb.append(" in (");
            for (int i = 0; i < enumbers.size(); i++) {
                // The last placeholder also closes the IN list.
                sb.append(i < enumbers.size() - 1 ? "?, " : "?)");
                params.add(enumbers.get(i));
            }
        }

        for (Map.Entry<T, RelationalOperator> entry : numbers) {
            if (entry.getValue().equals(RelationalOperator.EQUAL)) {
                continue; // excluded above
            }
            // A length above 1 means a term follows the opening parenthesis, so " or " only ever
            // goes between terms.
            if (sb.length() > 1) {
                sb.append(" or ");
            }
            switch (entry.getValue()) {
                case NON_EQUAL:
                    sb.append("not " + column + "=?");
                    break;
                case GREATER:
                    sb.append(column + ">?");
                    break;
                case GREATER_OR_EQUAL:
                    sb.append(column + ">=?");
                    break;
                case LESSER:
                    sb.append(column + "<?");
                    break;
                case LESSER_OR_EQUAL:
                    sb.append(column + "<=?");
                    break;
                default:
                    // EQUAL was skipped above, so any other operator reaching here is unexpected.
                    throw new AssertionError();
            }
            params.add(entry.getKey());
        }
        if (!ranges.isEmpty()) {
            for (Range<T> range : ranges) {
                if (sb.length() > 1) {
                    sb.append(" or ");
                }
                sb.append(column);
                // BETWEEN includes both ends, and the lower end must come first.
                sb.append(" between ? and ?");
                params.add(range.getLowerEnd());
                params.add(range.getUpperEnd());
            }
        }
        // If there are no numbers and no ranges, the clause is "()" with no parameters.
        sb.append(")");
        return new SQLQueryClause(sb.toString(), params.toArray());
    }
}
