// Stand-in for Capacitor's @Permission (com.getcapacitor), which is not served for this build; see README.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    /**
     * Required here, while Capacitor defaults both elements.
     */
    String[] strings();
}
