// Stand-in for Capacitor's JSObject (com.getcapacitor), which is not served for this build; see README.
// A JSONObject whose put throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String name, Object value) {
        // A failed put throws IllegalArgumentException here, where Capacitor's JSObject ignores
        // the JSONException and returns itself.
        try { super.put(name, value); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return this;
    }

    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, int value) { return put(name, (Object) value); }

    @Override public JSObject put(String name, long value) { return put(name, (Object) value); }
}
