/*
 * Fluent builder collecting request parameters as strings, with ints and longs turned into decimal
 * text; make hands back the backing map itself.
 */
package com.alritec.xfriend.api;

import java.util.HashMap;
import java.util.Map;

public class ParamMaker {

    private Map<String, String> map;

    public ParamMaker() {
        map = new HashMap<String, String>();
    }

    public ParamMaker set(String name, String value) {
        // A repeated name overwrites the earlier value.
        map.put(name, value);
        return this;
    }

    public ParamMaker set(String name, int value) {
        map.put(name, Integer.toString(value));
        return this;
    }

    public ParamMaker set(String name, long value) {
        map.put(name, Long.toString(value));
        return this;
    }

    public Map<String, String> make() {
        return map;
    }

    public static ParamMaker create() {
        return new ParamMaker();
    }
}
