package com.vallalor.utils;

import java.security.MessageDigest;

/**
 * Comparison of secrets whose running time does not depend on where they differ.
 */
public class ConstantTimeComparison
{
  /**
   * Arrays of different lengths compare false.
   */
  public static boolean equalsConstantTime(byte[] a, byte[] b)
  {
    // MessageDigest.isEqual examines every byte whatever the content.
    return MessageDigest.isEqual(a, b);
  }
}
