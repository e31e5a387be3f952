/*
 * Checks OAuthServiceImpl.validateAccessToken against attribute maps built by valid, where a null
 * argument leaves that attribute out and the issue time is counted back from now.
 */
package com.vallalor.oauthservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OAuthServiceImplTest
{
  private final OAuthServiceImpl m_service = new OAuthServiceImpl();

  private boolean valid(String accessToken, Long issuedMillisAgo, String expiresIn)
  {
    Map<String, String> attrs = new HashMap<>();
    attrs.put("ACCESSTOKEN", accessToken);
    if (issuedMillisAgo != null)
    {
      attrs.put("access-token-issue-time", Long.toString(System.currentTimeMillis() - issuedMillisAgo));
    }
    if (expiresIn != null)
    {
      attrs.put("access-token-expires-in", expiresIn);
    }
    return m_service.validateAccessToken(attrs);
  }

  @Test
  public void accessTokenIsValidUntilIssueTimePlusLifetime()
  {
    long twoHours = 2 * 3600 * 1000L;
    // An empty token is invalid and a token with no times counts as valid; one issued two hours
    // ago with a 10800-second, three-hour lifetime still has an hour left.
    assertFalse(valid("", null, null));
    assertTrue(valid("at", null, null));
    assertTrue(valid("at", twoHours, "10800"));
  }
}
