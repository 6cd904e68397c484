/*
 * Annotation type that carries a ServiceAnnotation naming ReactPackage as its service.
 */
package com.obdetro.react.init;

import com.facebook.react.ReactPackage;
import com.evsafen.standardwormpex.annotation.ServiceAnnotation;

@ServiceAnnotation(service = ReactPackage.class)
public @interface ReactPackageRegistration {
}
