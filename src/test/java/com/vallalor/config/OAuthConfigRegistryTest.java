/*
 * Checks OAuthConfigRegistry: a plugin config built by pluginXml is refused when one of its checks
 * fails, a name that is already taken keeps its built-in config, cloud-file classes resolve to
 * their provider's config, and a system property switches the registry to mock configs.
 */
package com.vallalor.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallalor.config.mockauthorizationserver.MockAuthorizationServerSalesforceOAuthConfig;

import java.util.NoSuchElementException;

import org.junit.Test;

public class OAuthConfigRegistryTest
{
  private static final String LOOPBACK = "http://localhost:55580/Callback";
  private static final String TOKEN_URI = "<tokenUri>http://localhost/token</tokenUri>";

  /**
   * Builds the smallest plugin config the tests use; an empty tokenUriElement drops the token URI.
   */
  private static String pluginXml(String redirectUri, String tokenUriElement)
  {
    return "<pluginOAuthConfig><clientIdDesktop>id</clientIdDesktop><clientSecretDesktop>s</clientSecretDesktop>"
      + "<redirectUrisDesktop><uri>" + redirectUri + "</uri></redirectUrisDesktop><authUri>http://localhost/auth</authUri>"
      + tokenUriElement + "<scopes/><requiredAuthAttrs/><requiredRefreshAttrs/><capabilities/>"
      + "<accessTokenResponseMaps/><refreshTokenResponseMaps/></pluginOAuthConfig>";
  }

  private static void assertRejected(String dbClass, String xml)
  {
    // A refused config must both report false and leave nothing registered under that name.
    assertFalse(dbClass, OAuthConfigRegistry.registerPluginOAuthConfig(dbClass, xml));
    assertFalse(dbClass, OAuthConfigRegistry.hasOAuthConfig(dbClass));
  }

  @Test
  public void pluginConfigIsCheckedBeforeItIsRegistered()
  {
    String valid = pluginXml(LOOPBACK, TOKEN_URI);
    assertRejected("rules-plugin-no-token-uri", pluginXml(LOOPBACK, ""));
    // The same valid config, refused only because a DOCTYPE comes before it.
    assertRejected("rules-plugin-doctype", "<!DOCTYPE pluginOAuthConfig>" + valid);
    // A redirect URI whose host is not localhost is refused.
    assertRejected("rules-plugin-remote", pluginXml("http://example.com:55580/Callback", TOKEN_URI));
  }

  @Test
  public void registeredClassIsNotReplaced()
  {
    // Registering over a built-in name still reports true, but the registry keeps the Snowflake
    // config.
    assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("snowflake", pluginXml(LOOPBACK, TOKEN_URI)));
    assertTrue(OAuthConfigRegistry.getOAuthConfig("snowflake") instanceof SnowflakeOAuthConfig);
  }

  @Test
  public void cloudFileClassesMapToTheirProvider()
  {
    // The box-csv cloud-file class resolves to the very same config object as box.
    assertSame(OAuthConfigRegistry.getOAuthConfig("box"), OAuthConfigRegistry.getOAuthConfig("cloudfile:box-csv"));
    // Only the four cloud-file providers map to a config.
    assertThrows(NoSuchElementException.class, () -> OAuthConfigRegistry.getOAuthConfig("cloudfile:nowhere-csv"));
  }

  @Test
  public void mockModeServesOnlyMockConfigs()
  {
    // The finally clears the property so later tests in the same JVM see normal configs again.
    System.setProperty("oauthserver.useMockTestingAuthorizationServer", "true");
    try
    {
      assertTrue(OAuthConfigRegistry.getOAuthConfig("salesforce") instanceof MockAuthorizationServerSalesforceOAuthConfig);
      assertThrows(NoSuchElementException.class, () -> OAuthConfigRegistry.getOAuthConfig("snowflake"));
    }
    finally
    {
      System.clearProperty("oauthserver.useMockTestingAuthorizationServer");
    }
  }
}
