// Stand-in for Capacitor's Bridge (com.getcapacitor), which is not served for this build; see README.
// It holds the WebView and the plug-ins. The page calls a plug-in method through the JavascriptInterface
// "androidBridge": postMessage({callbackId, pluginId, methodName, options}); each result or event comes back
// through evaluateJavascript as window.Capacitor.fromNative({callbackId, pluginId, methodName, success,
// data | error}).
package com.getcapacitor;

import android.app.Activity;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final SparseArray<Runnable> permissionCallbacks = new SparseArray<>();
    private int nextRequestCode = 0x4000;

    /**
     * The constructor only builds the WebView and the plug-ins and loads no page, unlike
     * Capacitor's Bridge, which loads the app's start URL during setup.
     */
    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // This is a plain WebViewClient, so no request is intercepted or served locally, unlike
        // Capacitor, whose own client serves the app's bundled web assets.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plug-in " + pluginClass, error);
            }
        }
    }

    public WebView getWebView() { return webView; }

    Activity getActivity() { return activity; }

    @JavascriptInterface public void postMessage(String message) {
        activity.runOnUiThread(() -> {
            PluginCall call;
            Plugin plugin;
            String methodName;
            try {
                JSObject json = new JSObject(message);
                JSObject options = new JSObject(json.optString("options", "{}"));
                methodName = json.getString("methodName");
                plugin = plugins.get(json.getString("pluginId"));
                call = new PluginCall(this, json.getString("pluginId"), methodName, json.getString("callbackId"), options);
            } catch (JSONException error) {
                return;
            }
            try {
                Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
                if (method == null || !method.isAnnotationPresent(PluginMethod.class)) call.reject("not_implemented");
                else method.invoke(plugin, call);
            } catch (ReflectiveOperationException error) {
                call.reject(error.getCause() != null ? error.getCause().toString() : "not_implemented");
            }
        });
    }

    void sendToPage(JSObject message) {
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }

    void requestPermissions(String[] permissions, Runnable callback) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.get(requestCode);
        permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }
}
