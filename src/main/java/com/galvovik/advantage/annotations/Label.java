/*
 * Annotation kept at runtime so reflection can read it; its name defaults to empty.
 */
package com.galvovik.advantage.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Label {

    String name() default "";
}
