/*
 * Stand-in for the uni-app host SDK (io.dcloud): the annotation that marks a module method as
 * callable from JS. Plain stand-in; the host that reads it is not part of this project.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host runs the call on the UI thread. */
    boolean uiThread();
}
