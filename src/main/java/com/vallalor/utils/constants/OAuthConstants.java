package com.vallalor.utils.constants;

import com.vallalor.nativeapi.DatasourceClassNames;

import java.util.HashMap;
import java.util.Map;

/*
 * Strings used to talk to OAuth server.
 */
public class OAuthConstants
{
  /**
   * The OAuth grant types this client uses.
   */
  public enum GrantType
  {
    AUTHORIZATION_CODE, REFRESH_TOKEN;
  }

  /** Commonly used values for HTTP/HTTPS over the wire */
  public static final String HTTP_LOCALHOST = "localhost";
  public static final String HTTP_REQUEST_HEADER_APPLICATION_JSON = "application/json";
  /** Keys for HTTP requests to the OAuth server */
  public static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";
  public static final String HTTP_REQUEST_CODE_CHALLENGE = "code_challenge";
  public static final String HTTP_REQUEST_CODE_CHALLENGE_METHOD = "code_challenge_method";
  public static final String HTTP_REQUEST_LOGIN_HINT = "login_hint";
  public static final String HTTP_RESPONSE_STATE = "state";
  /**
   * The grant_type value for the code exchange is HTTP_REQUEST_AUTHORIZATION_CODE.
   */
  public static final String HTTP_REQUEST_GRANT_TYPE = "grant_type";
  public static final String HTTP_REQUEST_SCOPE = "scope";
  public static final String HTTP_REQUEST_RESPONSE_TYPE = "response_type";
  public static final String S256_CODE_CHALLENGE_METHOD = "S256";
  public static final String HTTP_REQUEST_PROMPT = "prompt";
  public static final String HTTP_REQUEST_AUTHORIZATION_CODE = "authorization_code";
  /**
   * Path appended to the loopback redirect URI.
   */
  public static final String HTTP_REQUEST_CALLBACK_URI = "/Callback";
  public static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";

  // Different clouds use different keys to request a refresh token. The Google connectors and BigQuery use
  // access_type, while Dropbox uses token_access_type.
  // This map is used to get the correct key when getting an offline access for refresh tokens.
  public static final Map<String, String> HTTP_REQUEST_ACCESS_TYPE_KEYS = new HashMap<String, String>()
  {
    {
      // Keys are datasource class names or cloud file providers; a missing entry yields null and
      // then no access-type parameter.
      put("dropbox", "token_access_type");
      put("bigquery", "access_type");
      put("google-analytics", "access_type");
      put("google-sheets", "access_type");
      put("googledrive", "access_type");
      
    }
  };
  
  /**
   * Gets the access_type key used when requesting a refresh token. Cloud file classes are mapped to their provider
   * first.
   * @param dbClass the datasource class name.
   * @return the access type key, or null if the class has none.
   */
  public static String getHttpAccessTypeKey(String dbClass)
  {
    // A cloud file class is first mapped to its provider name, which is then the lookup key.
    if (DatasourceClassNames.isValidCloudFileClass(dbClass))
    {
      dbClass = DatasourceClassNames.getCloudfileProviderFromClassName(dbClass);
    }
    
    // The map is a mutable anonymous HashMap subclass, so entries can be changed at runtime.
    return HTTP_REQUEST_ACCESS_TYPE_KEYS.get(dbClass);
  }
  public static final String HTTP_ACCESS_TYPE_OFFLINE = "offline";

  public static final String HTTP_PROMPT_CONSENT = "consent";
  public static final String HTTP_PROMPT_SELECT_ACCOUNT = "select_account";
  
  /** Keys for HTTP responses from the OAuth server. */
  public static final String HTTP_RESPONSE_CODE = "code";
  public static final String HTTP_RESPONSE_ERROR = "error";
  public static final String HTTP_RESPONSE_ACCESSTOKEN = "access_token";
  public static final String HTTP_RESPONSE_REFRESHTOKEN = "refresh_token";
  public static final String HTTP_RESPONSE_EMAIL = "email";
  public static final String HTTP_RESPONSE_ID_TOKEN = "id_token";
  public static final String HTTP_RESPONSE_ISSUED_AT = "issued_at";
  public static final String HTTP_RESPONSE_CLIENT_ID = "client_id";
  public static final String HTTP_RESPONSE_CLIENT_SECRET = "client_secret";
  public static final String HTTP_RESPONSE_LOGIN = "login";
  public static final String HTTP_RESPONSE_PREFERRED_USERNAME = "preferred_username";
  public static final String HTTP_RESPONSE_USER_PRINCIPLE_NAME = "userPrincipalName";
  public static final String HTTP_RESPONSE_EXPIRES_IN = "expires_in";
  /**
   * Seconds, used when the response has no expires_in.
   */
  public static final String DEFAULT_ACCESS_TOKEN_EXPIRATION = "3600";
  public static final String SALESFORCE_HTTP_RESPONSE_IDENTITY_URL = "id";
  public static final String SALESFORCE_HTTP_RESPONSE_INSTANCE_URL = "instance_url";

  /**
   * Out-of-band redirect values for flows with no local callback listener.
   */
  public static final String HTTP_IETF_WG_OAUTH2_OOB = "urn:ietf:wg:oauth:2.0:oob";
  public static final String HTTP_IETF_WG_OAUTH2_OOB_AUTO = "urn:ietf:wg:oauth:2.0:oob:auto";
  public static final String AUTH = "auth";
  public static final String TOKEN = "token";
}
