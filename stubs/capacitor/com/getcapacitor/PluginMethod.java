// Stand-in for Capacitor's @PluginMethod (com.getcapacitor), which is not served for this build; see README.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Without Capacitor's returnType element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
