/*
 * Exercises BaseOAuthRequestor directly, without a server. It covers the state and error checks of
 * an authorization response, building the authorization URL from a custom domain with and without
 * a validation pattern, a cancel made before a login starts, and how tokens are read out of a
 * token response. Most tests share one requestor and build their attribute maps with attrs; the
 * cancel test uses its own subclass.
 */
package com.vallalor.baserequestors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class BaseOAuthRequestorTest
{
  private final BaseOAuthRequestor m_requestor = new BaseOAuthRequestor();

  /**
   * Pairs alternating keys and values, so attrs("a", "1", "b", "2") gives {a=1, b=2}; an odd count
   * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
   */
  private static Map<String, String> attrs(String... keysAndValues)
  {
    Map<String, String> attrs = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2)
    {
      attrs.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return attrs;
  }

  private String snowflakeUrl(String... extraAttrs) throws Exception
  {
    Map<String, String> attrs = attrs(extraAttrs);
    // Added after the extra attributes, so class and oauth-client always end up as snowflake and
    // desktop.
    attrs.putAll(attrs("class", "snowflake", "oauth-client", "desktop"));
    return m_requestor.createAuthorizationCodeRequestUrl(attrs).getRequestUrlString();
  }

  @Test
  public void authCodeResponseStateIsVerifiedThenErrorReported()
  {
    IOAuthConfig bigquery = OAuthConfigRegistry.getOAuthConfig("bigquery");
    AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl("http://localhost/auth", "id").setState("s1");
    // State s2 against the URL's s1 must be refused with a security error even though the response
    // holds a code.
    assertThrows(GeneralSecurityException.class,
      () -> m_requestor.getAuthCodeFromResponse(bigquery, url, attrs("state", "s2", "code", "c")));
    // With matching state, the provider's error value becomes the IOException message.
    IOException e = assertThrows(IOException.class,
      () -> m_requestor.getAuthCodeFromResponse(bigquery, url, attrs("state", "s1", "error", "access_denied")));
    assertEquals("access_denied", e.getMessage());
  }

  @Test
  public void customDomainIsRequiredAndItsHostDashed() throws Exception
  {
    // With no instanceurl there is no domain to build from, so the call is rejected.
    assertThrows(IllegalArgumentException.class, () -> snowflakeUrl());
    // The underscore in my_account comes back as a dash in the URL's host.
    String url = snowflakeUrl("instanceurl", "http://my_account.example.com");
    assertTrue(url, url.startsWith("http://my-account.example.com/oauth/authorize"));
  }

  @Test
  public void instanceUrlMustMatchTheConfigRegex() throws Exception
  {
    assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("rules-regex-plugin",
      "<pluginOAuthConfig><clientIdDesktop>id</clientIdDesktop><clientSecretDesktop>s</clientSecretDesktop>"
      + "<redirectUrisDesktop><uri>http://localhost:55590/Callback</uri></redirectUrisDesktop>"
      + "<authUri>/oauth/authorize</authUri><tokenUri>/oauth/token</tokenUri><scopes/><requiredAuthAttrs/>"
      + "<requiredRefreshAttrs/><capabilities><entry><key>OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN</key><value>true</value>"
      + "</entry></capabilities><accessTokenResponseMaps/><refreshTokenResponseMaps/>"
      + "<instanceUrlValidationRegex>https://[a-z]+\\.example\\.com</instanceUrlValidationRegex></pluginOAuthConfig>"));
    // The first value starts like an example.com address but does not fit the pattern and is
    // rejected; acme.example.com fits and becomes the base of the URL.
    Map<String, String> attrs = attrs("class", "rules-regex-plugin", "oauth-client", "desktop",
      "instanceurl", "https://example.com.evil.org");
    assertThrows(IllegalArgumentException.class, () -> m_requestor.createAuthorizationCodeRequestUrl(attrs));
    attrs.put("instanceurl", "https://acme.example.com");
    String url = m_requestor.createAuthorizationCodeRequestUrl(attrs).getRequestUrlString();
    assertTrue(url, url.startsWith("https://acme.example.com/oauth/authorize"));
  }

  @Test
  public void aCancelBeforeTheBrowserOpensEndsThatLoginAlone()
  {
    BaseOAuthRequestor requestor = new BaseOAuthRequestor()
    {
      @Override
      protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException
      {
        // Any login that reaches this point ends here with an IOException.
        super.onAuthorization(authorizationUrl);
        throw new IOException("the browser is open");
      }
    };
    Map<String, String> attrs = attrs("class", "bigquery", "oauth-client", "desktop");
    // The cancel comes before any login, yet the next getOAuthTokens ends in
    // CancellationException; the one after it fails on the override's IOException instead, so the
    // cancel ended a single login.
    requestor.cancelLogin();
    assertThrows(CancellationException.class, () -> requestor.getOAuthTokens(attrs));
    assertThrows(IOException.class, () -> requestor.getOAuthTokens(attrs));
  }

  @Test
  public void missingRequestedKeysAreLeftOutAndExpiresInDefaults() throws Exception
  {
    TokenResponse response = new TokenResponse().setAccessToken("at");
    response.set("grant_type", OAuthConstants.GrantType.REFRESH_TOKEN);
    Map<String, String> attrs = attrs("class", "snowflake");
    // The response holds only an access token, so other requested keys are left out, and with no
    // expires_in the lifetime defaults to 3600 seconds.
    assertEquals(attrs("ACCESSTOKEN", "at", "access-token-expires-in", "3600"),
      m_requestor.extractRequestedOAuthTokensFromResponse(response, attrs));
    // Once the response carries a lifetime, that value is reported in place of the default.
    response.setExpiresInSeconds(7200L);
    assertEquals("7200", m_requestor.extractRequestedOAuthTokensFromResponse(response, attrs).get("access-token-expires-in"));
  }
}
