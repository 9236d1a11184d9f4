/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.melmevel.news.thai;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.melmevel.news.thai.permission.C2D_MESSAGE";
  }
}
