package com.evsafen.standardwormpex.annotation;

/**
 * One generated method call, such as an {@code @ApplicationInit} step.
 */
public interface MethodProvider {

    Object invoke(Object... args);
}
