// Stand-in for CraftTweaker's com.blamejared.crafttweaker_annotations.annotations.NativeTypeRegistration: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker_annotations.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativeTypeRegistration {
    Class<?> value();

    String zenCodeName();
}
