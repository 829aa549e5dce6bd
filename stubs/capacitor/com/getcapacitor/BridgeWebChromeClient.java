// Stand-in for Capacitor's BridgeWebChromeClient (com.getcapacitor), which is not served for this build;
// see README. It grants the page's camera and microphone requests.
package com.getcapacitor;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) { }

    /**
     * Grants every requested resource without checking or asking for the app's camera and
     * microphone permissions, unlike Capacitor's client, which requests those first.
     */
    @Override public void onPermissionRequest(PermissionRequest request) { request.grant(request.getResources()); }
}
