package com.privavik.pulse2.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a property key constant: transient values are never persisted, localizable keys are
 * looked up per language, and a prefix applies to every key that starts with it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyMeta {

	boolean transient_value() default false;

	boolean localizable() default false;

	boolean prefix() default false;
}
