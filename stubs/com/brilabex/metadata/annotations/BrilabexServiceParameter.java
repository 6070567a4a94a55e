// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// describes a service parameter; the aspect "defaultValue:<value>" gives its default.
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BrilabexServiceParameter
{
    String name();
    String description() default "";
    String baseType();
    String[] aspects() default {};
}
