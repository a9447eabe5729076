package com.cyvolin.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvolin.chat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "43423138334144";
}
