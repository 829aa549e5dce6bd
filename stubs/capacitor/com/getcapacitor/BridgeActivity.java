// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which is not served for this build; see README.
// It builds the Bridge with its WebView as the content and hands permission results to the plug-in that asked.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    /** Called before super.onCreate, which creates the registered plug-ins. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        // The WebView itself becomes the whole content view, whereas Capacitor's BridgeActivity
        // inflates a layout that holds it.
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() { return bridge; }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
