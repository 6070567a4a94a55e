// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// describes what a service returns.
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BrilabexServiceResult
{
    String name();
    String description() default "";
    String baseType();
    String[] aspects() default {};
}
