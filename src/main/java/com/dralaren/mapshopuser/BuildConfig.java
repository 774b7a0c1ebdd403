package com.dralaren.mapshopuser;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
