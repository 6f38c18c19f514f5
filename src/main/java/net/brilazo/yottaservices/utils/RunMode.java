/*
 * Holds the process-wide run mode in one static field shared by all callers. Until setMode runs,
 * or an instance is constructed and resets it to PRODUCTION, the mode is 0 and every is... check
 * returns false.
 */
package net.brilazo.yottaservices.utils;

public class RunMode {
  public static int TEST = 1;
  public static int DEVELOPMENT = 2;
  public static int STAGING = 3;
  public static int PRODUCTION = 4;

  private static int mode;

  public RunMode() {
    mode = PRODUCTION;
  }

  public static int getMode() {
    return mode;
  }

  public static void setMode(int mode) {
    RunMode.mode = mode;
  }

  public static boolean isProduction() {
    return mode == PRODUCTION;
  }

  public static boolean isDevelopment() {
    return mode == DEVELOPMENT;
  }

  public static boolean isStaging() {
    return mode == STAGING;
  }

  public static boolean isTest() {
    return mode == TEST;
  }
}
