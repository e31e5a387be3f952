/*
 * Checks generateCodeChallenge against a fixed verifier whose S256 challenge is known.
 */
package com.vallalor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PKCEHelperTest
{
  // RFC 7636 Appendix B
  @Test
  public void codeChallengeIsS256OfTheVerifier() throws Exception
  {
    assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
      PKCEHelper.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
  }
}
