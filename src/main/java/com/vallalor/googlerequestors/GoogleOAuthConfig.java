/*
 * Holds the Google OAuth settings that subclasses share: endpoints, the loopback redirect URI,
 * required attribute names, capability flags and key mappings. Subclasses add only client
 * credentials and scopes. getRequestedOAuthKeys picks the Tableau keys that a grant type should
 * yield. convertTableauKeyToResponseKey gives the token-response field to read for each of those
 * keys. All getters return static instances, so instances carry no state of their own.
 */
package com.vallalor.googlerequestors;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GoogleOAuthConfig implements IOAuthConfig {
  /**
   * getRedirectUris returns this single IPv6 loopback URI for every entity and ignores its
   * argument.
   */
  private static final String[] REDIRECT_URIS = new String[]{"http://[::1]:57138"};
  private static final String AUTH_URI = "https://accounts.google.com/o/oauth2/auth";
  private static final String TOKEN_URI = "https://accounts.google.com/o/oauth2/token";
  private static final String[] REQUIRED_AUTH_ATTRS = new String[]{"class", "oauth-client", "username"};
  private static final String[] REQUIRED_REFRESH_ATTRS = new String[]{"id-token",
      "REFRESHTOKEN", "class", "oauth-client", "CLIENTSECRET", "CLIENTID"};
  /**
   * Values are the string "true". GoogleRequestor reads them with Boolean.valueOf, so a capability
   * missing here comes back as null from getCapability, which counts as false.
   */
  private static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {
    {
      put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");
      put(Capabilities.OAUTH_CAP_REQUIRES_VERIFY_STATE, "true");
      put(Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true");
      put(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
      put(Capabilities.OAUTH_CAP_REQUIRES_ACCESS_TYPE, "true");
      put(Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS, "true");
      put(Capabilities.OAUTH_CAP_SUPPORTS_GET_USERINFO_FROM_ID_TOKEN, "true");
      put(Capabilities.OAUTH_CAP_REQUIRES_PROMPT_CONSENT, "true");
    }
  };

  // Tableau key1 => Response key1, Tableau key2 => Response key2
  private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>(){
    {
      put("ACCESSTOKEN", "access_token");
      put("REFRESHTOKEN", "refresh_token");
      put("access-token-issue-time", "issued_at");
      put("access-token-expires-in", "expires_in");
      put("id-token", "id_token");
      put("CLIENTID", "client_id");
      put("CLIENTSECRET", "client_secret");
      put("username", "email");
    }
  };

  // We need a specific mapping for refresh token keys since they don't include a refresh token
  private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>(){
    {
      put("ACCESSTOKEN", "access_token");
      put("access-token-issue-time", "issued_at");
      put("access-token-expires-in", "expires_in");
    }
  };

  private static final String USERINFO_URI = "https://www.googleapis.com/oauth2/v3/userinfo/";

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    return REDIRECT_URIS;
  }

  @Override
  public String getAuthUri() {
    return AUTH_URI;
  }

  @Override
  public String getTokenUri() {
    return TOKEN_URI;
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    return REQUIRED_REFRESH_ATTRS;
  }

  @Override
  public Map<String, String> getCapabilities() {
    return CAPABILITIES;
  }

  @Override
  public String getCapability(String capability) {
    return CAPABILITIES.get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    // An AUTHORIZATION_CODE grant yields eight keys and a REFRESH_TOKEN grant yields three. Any
    // other grant type gets an empty set. Each call builds a new set, so a caller can change it
    // without touching the maps.
    switch (requestType) {
      case AUTHORIZATION_CODE:
        return new HashSet<>(ACCESS_TOKEN_RESPONSE_MAPPINGS.keySet());
      case REFRESH_TOKEN:
        return new HashSet<>(REFRESH_TOKEN_RESPONSE_MAPPINGS.keySet());
      default:
        return new HashSet<>();
    }
  }

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    // The access-token map is checked first and the refresh map is the fallback. For example,
    // ACCESSTOKEN gives access_token, while a key found in neither map, such as grant_type, gives
    // null.
    return ACCESS_TOKEN_RESPONSE_MAPPINGS.getOrDefault(tableauKey, REFRESH_TOKEN_RESPONSE_MAPPINGS.get(tableauKey));
  }

  @Override
  public String getUserInfoUri() {
    return USERINFO_URI;
  }
}
