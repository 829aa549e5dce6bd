// Stand-in for Capacitor's PluginCall (com.getcapacitor), which is not served for this build; see README.
// One call from the page: its options in, one result (or, for a listener, each event) back to the page.
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId, methodName, callbackId;
    private final JSObject options;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject options) {
        this.bridge = bridge; this.pluginId = pluginId; this.methodName = methodName;
        this.callbackId = callbackId; this.options = options;
    }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { send(true, "data", data); }

    /**
     * Only a message goes back; Capacitor's PluginCall also has reject overloads that carry an
     * error code, an exception or data.
     */
    public void reject(String message) { send(false, "error", new JSObject().put("message", message)); }

    private void send(boolean success, String key, JSObject value) {
        bridge.sendToPage(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("success", success).put(key, value));
    }
}
