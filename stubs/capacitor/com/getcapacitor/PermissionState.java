// Stand-in for Capacitor's PermissionState (com.getcapacitor), which is not served for this build; see README.
package com.getcapacitor;

/**
 * Only two states here; Capacitor's enum also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState { GRANTED, PROMPT }
