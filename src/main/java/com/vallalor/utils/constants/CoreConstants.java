/*
 * Shared system property keys and values used to detect the OS and control process launch.
 */
package com.vallalor.utils.constants;

/**
 * Shared string constants.
 */
public class CoreConstants
{
  /** Commonly used values */
  public static final String VALUE_TRUE = "true";
  public static final String VALUE_FALSE = "false";

  public static final String OS_NAME = "os.name";
  public static final String VALUE_MAC = "Mac";
  public static final String VALUE_WINDOWS = "Windows";
  
  /**
   * The JDK reads this system property to choose how child processes are started.
   * LoadBrowserHelper sets it to VALUE_FORK on macOS.
   */
  public static final String PROCESS_LAUNCH_MECHANISM = "jdk.lang.Process.launchMechanism";
  public static final String VALUE_FORK = "FORK";
}
