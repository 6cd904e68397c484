package com.evsafen.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that native code reaches by name, so it is kept as it is.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
