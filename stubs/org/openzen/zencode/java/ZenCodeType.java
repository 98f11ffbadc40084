// Stand-in for ZenCode's org.openzen.zencode.java.ZenCodeType: only the members MMDLib calls, written from its callers.
package org.openzen.zencode.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ZenCodeType {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    @interface Name { String value(); }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Method { String value() default ""; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Getter { String value() default ""; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Setter { String value() default ""; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.CONSTRUCTOR)
    @interface Constructor {}

    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE_USE})
    @interface Nullable {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface OptionalBoolean { boolean value() default false; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface OptionalInt { int value() default 0; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface OptionalFloat { float value() default 0f; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface OptionalString { String value() default ""; }
}
