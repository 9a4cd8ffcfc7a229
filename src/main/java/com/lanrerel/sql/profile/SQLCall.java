/*
 * Records one SQL string with its positional and named parameter values; the positional list grows
 * on demand.
 */
package com.lanrerel.sql.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SQLCall {
    public enum Type {
        EXECUTE, EXECUTE_QUERY, EXECUTE_UPDATE
    }

    private String sql;
    private ArrayList<Object> params = new ArrayList<>();
    private HashMap<String, Object> nparams = new HashMap<>();

    SQLCall(String sql) {
        this.sql = sql;
    }

    /**
     * The index is 1-based: on an empty list setParam(3, x) pads with nulls to size 3, stores x at
     * slot 2 and returns null. An index of 0 or less makes set throw IndexOutOfBoundsException.
     */
    Object setParam(int index, Object param) {
        while (params.size() < index) {
            params.add(null);
        }
        return params.set(index - 1, param);
    }

    void clear() {
        params.clear();
        nparams.clear();
    }

    Object setParam(String name, Object param) {
        return this.nparams.put(name, param);
    }

    public String getSQL() {
        return sql;
    }

    public Object[] getParameters() {
        return params.toArray();
    }

    /**
     * Read-only view that still shows later setParam(name, ...) changes.
     */
    public Map<String, Object> getNamedParameters() {
        return Collections.unmodifiableMap(nparams);
    }

    @Override
    public String toString() {
        return sql;
    }
}
