/*
 * Builds a numeric filter from text such as ">=10, 3, 20-30". setFilterString turns each token
 * into either an operator/number pair or a range, and accept returns true when the argument
 * satisfies any one of them. Subclasses only supply parseNumber, which fixes the number type. Both
 * collections are rebuilt in place on each setFilterString call, and accept and setFilterString
 * are synchronized on the same instance, so a match never runs against a half-built set.
 */
package com.lanrerel.math;

import com.lanrerel.Todo;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Range;
import java.util.AbstractMap.SimpleEntry;
import com.lanrerel.util.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Todo({"support localized number formats",
    "also support expressions with BooleanOperator"})
public abstract class NumberStringFilter<T extends Number & Comparable<? super T>>
    implements Filter<T> {

    public static class IntFilter extends NumberStringFilter<Integer> {

        public IntFilter(String filterString)
            throws NumberFormatException {
            super(filterString);
        }

        /**
         * Trimming here lets ">= 10" work, because the text left after the operator is cut off
         * still starts with a space.
         */
        @Override
        public Integer parseNumber(String s)
            throws NumberFormatException {
            return Integer.parseInt(s.trim());
        }
    }

    public static class LongFilter extends NumberStringFilter<Long> {

        public LongFilter(String filterString)
            throws NumberFormatException {
            super(filterString);
        }

        @Override
        public Long parseNumber(String s)
            throws NumberFormatException {
            return Long.parseLong(s.trim());
        }
    }

    public static class DoubleFilter extends NumberStringFilter<Double> {

        public DoubleFilter(String filterString)
            throws NumberFormatException {
            super(filterString);
        }

        @Override
        public Double parseNumber(String s)
            throws NumberFormatException {
            return Double.parseDouble(s.trim());
        }
    }

    public static class DecimalFilter extends NumberStringFilter<BigDecimal> {

        public DecimalFilter(String filterString)
            throws NumberFormatException {
            super(filterString);
        }

        @Override
        public BigDecimal parseNumber(String s)
            throws NumberFormatException {
            return new BigDecimal(s.trim());
        }
    }
    private String filterString;
    // Each pair reads "argument OPERATOR number". SimpleEntry compares both key and value, so a
    // repeated token such as "5,5" is stored once.
    private final HashSet<Map.Entry<T, RelationalOperator>> numbers;
    private final ArrayList<Range<T>> ranges;

    public NumberStringFilter(String filterString)
        throws NumberFormatException {
        numbers = new HashSet<>();
        ranges = new ArrayList<>();
        setFilterString(filterString);
    }

    // Returns a read-only view rather than a copy, so it follows later rebuilds.
    public Set<Map.Entry<T, RelationalOperator>> getCompiledNumbers() {
        return Collections.unmodifiableSet(numbers);
    }

    public List<Range<T>> getCompiledRanges() {
        return Collections.unmodifiableList(ranges);
    }

    // The first match wins, and with no tokens every argument is rejected. Example: ">=10"
    // compiles to (10, GREATER_OR_EQUAL), and isTrueFor(12, 10) compares 12 to 10, giving true.
    @Override
    public synchronized boolean accept(T arg) {
        for (Map.Entry<T, RelationalOperator> entry : numbers) {
            if (entry.getValue().isTrueFor(arg, entry.getKey())) {
                return true;
            }
        }

        for (Range<T> range : ranges) {
            if (range.isInRange(arg)) {
                return true;
            }
        }

        return false;
    }

    public String getFilterString() {
        return filterString;
    }

    public abstract T parseNumber(String n)
        throws NumberFormatException;

    public synchronized void setFilterString(String filterString)
        throws NumberFormatException {

        // A null string is treated as empty, which leaves both collections empty.
        filterString = filterString == null ? "" : filterString;
        numbers.clear();
        ranges.clear();

        String[] tokens = Strings.getTokens(filterString, ",;");
        for (String str : tokens) {
            str = str.trim();
            if (str.isEmpty()) {
                continue;
            }

            // scanNext returns the operator at index 0, and its symbol length is removed, so "<=7"
            // gives LESSER_OR_EQUAL and "7".
            if (RelationalOperator.startsWithOperator(str)) {
                RelationalOperator ro = RelationalOperator.scanNext(str);
                str = str.substring(ro.toString().length());
                numbers.add(new SimpleEntry<>(parseNumber(str), ro));
            } else {
                try {
                    numbers.add(new SimpleEntry<>(parseNumber(str), RelationalOperator.EQUAL));
                } catch (NumberFormatException tryRange) {
                    // not a single number, so try to interpret it as a range "a-b"
                    boolean negate = false;
                    // A leading minus belongs to the lower bound, so it is removed before
                    // splitting at the first remaining "-" and is put back afterwards. Example:
                    // "-10--2" becomes "10--2", splits into "10" and "-2", and yields a range from
                    // -10 to -2.
                    if (str.startsWith("-")) {
                        negate = true;
                        str = str.substring(1);
                    }

                    String[] split = str.split("-", 2);
                    if (split.length != 2) {
                        throw new NumberFormatException("illegal number or range: " + str);
                    }

                    if (negate) {
                        split[0] = "-" + split[0];
                    }

                    try {
                        ranges.add(new Range<>(parseNumber(split[0].trim()),
                            parseNumber(split[1].trim())));
                    } catch (NumberFormatException ex) {
                        throw new NumberFormatException("illegal number or range: " + str);
                    }
                }
            }
        }

        // This is assigned only after every token has parsed, so after a NumberFormatException
        // getFilterString still returns the earlier text.
        this.filterString = filterString;
    }
}
