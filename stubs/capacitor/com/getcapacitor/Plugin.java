// Stand-in for Capacitor's Plugin (com.getcapacitor), which is not served for this build; see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() { }

    public Context getContext() { return bridge.getActivity(); }

    public Activity getActivity() { return bridge.getActivity(); }

    /** The page's listener: each event for eventName resolves this call again. */
    @PluginMethod public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> waiting = retained.remove(eventName);
        if (waiting != null) for (JSObject data : waiting) call.resolve(data);
    }

    /** With no listener for the event, retain keeps it until the page adds one; else it is dropped. */
    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        // On the UI thread, where the page's listeners are added.
        getActivity().runOnUiThread(() -> {
            List<PluginCall> calls = listeners.get(eventName);
            if (calls != null) for (PluginCall call : calls) call.resolve(data);
            else if (retain) retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        });
    }

    private String[] permissionsFor(String... aliases) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            for (String alias : aliases) if (permission.alias().equals(alias)) strings.addAll(List.of(permission.strings()));
        return strings.toArray(new String[0]);
    }

    protected PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias))
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[]{alias}, call, callbackName);
    }

    /** Asks the Activity; once its result arrives, the @PermissionCallback method callbackName gets the call. */
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        bridge.requestPermissions(permissionsFor(aliases), () -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(callbackName);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException error) {
                call.reject(error.toString());
            }
        });
    }
}
