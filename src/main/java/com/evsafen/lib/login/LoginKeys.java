/*
 * Holds the string key disable_back_key as a shared constant.
 */
package com.evsafen.lib.login;

public class LoginKeys {
  public static final String DISABLE_BACK_KEY = "disable_back_key";
}
