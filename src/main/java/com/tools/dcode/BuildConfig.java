package com.tools.dcode;

public final class BuildConfig {
  public static final boolean DEBUG = false;

}
