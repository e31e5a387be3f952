/*
 * Runs an OAuth authorization-code login on the user's machine. It looks up a provider config by
 * the "class" attribute and starts a loopback receiver. It then builds the authorization URL with
 * optional state, PKCE, access-type and prompt parameters, opens a browser, waits for the redirect
 * and trades the returned code for tokens. The token response is cut down to the keys the config
 * asks for, with the username filled in from an id token or a userinfo endpoint and the expiry
 * given a default. Refresh and direct code exchange reuse the same URL building and client
 * authentication, while instance state ties calls together: addPKCE stores the verifier read at
 * exchange time, and cancelLogin coordinates with getOAuthTokens through the receiver field and
 * the cancel flag.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.nativeapi.OAuthServiceAppConfig;
import com.vallalor.utils.HttpsProxyHelper;
import com.vallalor.utils.LoadBrowserHelper;
import com.vallalor.utils.PKCEHelper;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;
import com.vallalor.utils.receivers.AuthenticationCodeReceiver;
import com.vallalor.utils.receivers.FixedPortsAuthenticationCodeReceiver;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class implements base oauth requestor functions, including creating the:
 *   - redirect url,
 *   - loading auth page in user's default browser,
 *   - receiving auth code in response,
 *   - exchanging auth code for token
 *   - return tokens to getOAuthTokens method caller.
 */
public class BaseOAuthRequestor implements IOAuthRequestor
{
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);

  protected static final JacksonFactory JSON_FACTORY = new JacksonFactory();

  // Auth requests will timeout if no response received in 2m
  protected static final int LOGIN_PAGE_TIMEOUT_PERIOD = 120000;

  // Track code receiver for handling webpage navigation and browser shutdown
  private volatile AuthenticationCodeReceiver m_authenticationCodeReceiver;

  // Track the code_verifier used in a PKCE flow
  protected String m_codeVerifier;

  // Indicate whether this oauth login request has been cancelled
  private boolean m_requestCancelled = false;

  /**
   * Start loopback receiver and user agent to make the authorization code request.
   * Wait on the authentication code receiver for the auth code to be passed back from the user agent.
   * Make a request with the auth code for the auth tokens.
   *
   * @return map of the oauth tokens requested in the oauth config, such as access-token,
   *   refresh-token and username.
   */
  @Override
  public Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs)
    throws IOException, GeneralSecurityException
  {
    // The "class" attribute picks the provider config, and exchangeAuthorizationCodeForTokens and
    // extractRequestedOAuthTokensFromResponse repeat the same lookup, so every step of one login
    // works against the same config.
    String dbClass = providedConnectionAttrs.get("class");
    LOGGER.info("Getting the configuration for: " + dbClass);
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

    // The receiver is started before the URL is built because the URL takes its redirect URI from
    // this receiver, not from getRedirectUri.
    AuthenticationCodeReceiver codeReceiver = createAuthenticationCodeReceiver(oauthConfig);
    codeReceiver.startServer();

    AuthorizationCodeRequestUrlWrapper authorizationCodeRequestUrl;
    try
    {
      authorizationCodeRequestUrl = createAuthorizationCodeRequestUrl(providedConnectionAttrs, oauthConfig, codeReceiver.getRedirectUri());
      // onAuthorization throws CancellationException when cancelLogin ran before the receiver was
      // published below; it only logs a failure to open the browser.
      onAuthorization(authorizationCodeRequestUrl.getRequestUrl());
    }
    catch (Exception e)
    {
      LOGGER.error("Received Exception: " + e + ", stop AuthenticationCodeReceiver and rethrow the exception");
      // The server has already started, so it must be stopped here. The finally block below cannot
      // do it, because the field has not been assigned yet. A cancel that ended this request is
      // reset here too, so that it does not abort the next getOAuthTokens call.
      codeReceiver.stop();
      m_requestCancelled = false;
      throw e;
    }

    // The receiver is published only after the browser step, so a cancel before this point just
    // sets the flag, and a cancel after it stops this receiver directly.
    m_authenticationCodeReceiver = codeReceiver;
    try
    {
      // Blocks for at most LOGIN_PAGE_TIMEOUT_PERIOD, which is 120000 ms or two minutes; a timeout
      // is rethrown below as IOException.
      Map<String, String> authorizationCodeResult =
        codeReceiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);
      // The same request URL is passed so that the state check compares the returned state with
      // the state that was actually sent.
      String code = getAuthCodeFromResponse(oauthConfig, authorizationCodeRequestUrl.getRequestUrl(), authorizationCodeResult);
      // The token request repeats the redirect URI that the authorization request used, taken from
      // the same receiver.
      TokenResponse oauthTokenResponse = exchangeAuthorizationCodeForTokens(providedConnectionAttrs, code, codeReceiver.getRedirectUri());
      return extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedConnectionAttrs);
    }
    catch (TimeoutException ex)
    {
      LOGGER.error("Received TimeoutException: " + ex + " rethrowing as IOException.");
      throw new IOException(ex);
    }
    finally
    {
      // cancelLogin may already have stopped the receiver and cleared the field, so null means
      // there is nothing left to stop. The field is read once, as cancelLogin may clear it meanwhile.
      AuthenticationCodeReceiver receiver = m_authenticationCodeReceiver;
      if (receiver != null)
      {
        LOGGER.info("Stopping the receiver.");
        try
        {
          receiver.stop();
        }
        catch (IOException ex)
        {
          LOGGER.error("Error when stopping the receiver.");
        }
        m_authenticationCodeReceiver = null;
      }
      // Clearing the flag on every exit means a cancel aimed at this login cannot abort the next
      // getOAuthTokens call.
      m_requestCancelled = false;
    }
  }

  /**
   * Builds the authorization URL for a given redirect URI. The config's auth URI may first get a
   * custom-domain prefix, then the client id, redirect URI, scopes and capability-driven extras
   * are set on the wrapped URL. The wrapper also carries the PKCE code verifier when one is made,
   * so callers can keep it with the URL.
   */
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                              IOAuthConfig oauthConfig,
                                                                              String redirectUri)
    throws NoSuchAlgorithmException, IOException
  {

    String oauthEntity = providedAttrs.get("oauth-client");

    StringBuilder authUriBuilder = new StringBuilder(oauthConfig.getAuthUri());
    // With the custom-domain capability on, the instance URL is put in front of the config's auth
    // URI; for example, a host written as "a_b" ends up as "a-b" in the prefix.
    createOAuthRequestUri(authUriBuilder, providedAttrs, oauthConfig);
    String authUri = authUriBuilder.toString();
    LOGGER.debug("Authorization code request url without query string: " + authUri);

    String clientId = getClientId(providedAttrs, oauthConfig);
    AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl(authUri, clientId);
    LOGGER.info("The parsed redirect uri is: " + redirectUri);

    url.setRedirectUri(redirectUri);
    url.setScopes(Arrays.asList(oauthConfig.getScopes()));
    AuthorizationCodeRequestUrlWrapper responseUrl = new AuthorizationCodeRequestUrlWrapper(url);

    // The caller's state is used when supplied, else one is generated; either way it is placed on
    // the url. getAuthCodeFromResponse later compares the returned state against the url's state.
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_STATE))
    {
      // A state supplied by the caller is kept unchanged; only a null or empty value causes a new
      // one to be generated.
      String state = providedAttrs.get("state");
      if (state == null || state.isEmpty())
      {
        LOGGER.info("State is required for the OAuth request, generating state now.");
        state = PKCEHelper.createState();
      }
      responseUrl.getRequestUrl().setState(state);
    }

    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRE_PKCE))
    {
      // addPKCE sets the challenge on the URL and returns the verifier; for non-custom servers it
      // also keeps the verifier in m_codeVerifier for the later exchange.
      String codeVerifier = addPKCE(responseUrl, oauthConfig, oauthEntity);
      responseUrl.setCodeVerifier(codeVerifier);
    }

    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRES_ACCESS_TYPE))
    {
      // The name of the access-type parameter depends on the class through OAuthConstants, while
      // its value is always "offline".
      responseUrl.getRequestUrl()
        .set(OAuthConstants.getHttpAccessTypeKey(providedAttrs.get("class")), "offline");
    }

    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRES_PROMPT_CONSENT))
    {
      responseUrl.getRequestUrl().set("prompt", "consent");
    }

    // Both prompt capabilities write the same "prompt" key, so when both are on, the later set
    // leaves "select_account" on the URL.
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT))
    {
      responseUrl.getRequestUrl().set("prompt", "select_account");
    }

    LOGGER.info("url returned: " + responseUrl.getRequestUrlString());
    return responseUrl;
  }

  /**
   * Overload for callers with no running receiver: the redirect URI comes from the attributes or
   * the config instead of a loopback server.
   */
  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
    throws NoSuchAlgorithmException, IOException
  {
    String dbClass = providedAttrs.get("class");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);
    String redirectUri = getRedirectUri(providedAttrs, oauthConfig);
    return createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
  }

  /**
   * A non-empty REDIRECT_URI attribute wins unless the config uses mock server values; otherwise
   * the first URI registered for the "oauth-client" entity is used, and null is returned when none
   * is registered.
   */
  protected String getRedirectUri(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig)
  {
    String oauthEntity = providedConnectionAttrs.get("oauth-client");
    boolean isUsingMockTestingServerValues = oauthConfig.isUsingMockServerValues();

    String redirectUri = providedConnectionAttrs.get("REDIRECT_URI");
    if (redirectUri != null && !redirectUri.isEmpty() && !isUsingMockTestingServerValues)
    {
      LOGGER.info("Get redirect url from provided connection attributes.");
      return redirectUri;
    }

    LOGGER.info("No redirect url is passed into oauth service get it from oauth config.");
    if (oauthConfig.getRedirectUris(oauthEntity) == null)
    {
      LOGGER.info("The oauth config does not register any redirect url for " + oauthEntity);
      return null;
    }

    // Only the first registered URI is used; an empty array here would throw
    // ArrayIndexOutOfBoundsException.
    return oauthConfig.getRedirectUris(oauthEntity)[0]; // pick the first one
  }

  /**
   * Same precedence as getRedirectUri: a non-empty CLIENTSECRET attribute is used unless mock
   * server values are on, otherwise the config's secret for the "oauth-client" entity.
   */
  protected String getClientSecret(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig)
  {
    boolean isUsingMockServerOverrides = oauthConfig.isUsingMockServerValues();
    String oauthEntity = providedConnectionAttrs.get("oauth-client");
    String clientSecret = providedConnectionAttrs.get("CLIENTSECRET");
    if (clientSecret != null && !clientSecret.isEmpty() && !isUsingMockServerOverrides)
    {
      LOGGER.info("Get client secret from provided connection attributes.");
      return clientSecret;
    }

    LOGGER.info("No client secret is passed into oauth service, get it from oauth config.");
    return oauthConfig.getClientSecret(oauthEntity);
  }

  /**
   * Same precedence for CLIENTID: the attribute unless it is empty or mock server values are on,
   * otherwise the config's id for the entity.
   */
  protected String getClientId(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig)
  {
    boolean isUsingMockServerOverrides = oauthConfig.isUsingMockServerValues();
    LOGGER.info("Detected we are not going to be using the override value from the config.");
    String oauthEntity = providedConnectionAttrs.get("oauth-client");
    String clientId = providedConnectionAttrs.get("CLIENTID");
    if (clientId != null && !clientId.isEmpty() && !isUsingMockServerOverrides)
    {
      LOGGER.info("Get client id from provided connection attributes.");
      return clientId;
    }

    LOGGER.info("No client id is passed into oauth service, get it from oauth config.");
    return oauthConfig.getClientID(oauthEntity);
  }

  /**
   * For custom servers the verifier comes from the "code_verifier" attribute, because addPKCE does
   * not store it for them; otherwise it is the value addPKCE stored on this instance, which is
   * null if no URL with PKCE was built here first.
   */
  protected String getCodeVerifier(Map<String, String> providedConnectionAttrs)
  {
    String oauthEntity = providedConnectionAttrs.get("oauth-client");
    if (OAuthServiceAppConfig.isServerCustom(oauthEntity))
    {
      LOGGER.info("Returning code verifier.");
      return providedConnectionAttrs.get("code_verifier");
    }
    else
    {
      return m_codeVerifier;
    }
  }

  /**
   * Get new access token from the oauth token server using refresh token.
   */
  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException
  {
    // A missing or empty REFRESHTOKEN fails with IllegalArgumentException before any config lookup
    // or network call.
    String refreshToken = providedAttributes.get("REFRESHTOKEN");
    if (refreshToken == null || refreshToken.isEmpty())
    {
      String msg = String.format("Required attribute: %s is either missing or null.", "REFRESHTOKEN");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    String dsClass = providedAttributes.get("class");
    LOGGER.info("Got request to refresh access token for class: " + dsClass);
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dsClass);



    // The token URI gets the same custom-domain prefix and instanceurl validation as the auth URI.
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUri(tokenUriBuilder, providedAttributes, oauthConfig);
    LOGGER.info("Created the request uri, now grabbing the tokenUri from the config.");
    String tokenUri = tokenUriBuilder.toString();

    GenericUrl genericUrl = new GenericUrl(tokenUri);
    String redirectUri = getRedirectUri(providedAttributes, oauthConfig);

    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();
    RefreshTokenRequest.RefreshTokenRequestBuilder tokenRequestBuilder =
      new RefreshTokenRequest.RefreshTokenRequestBuilder(
        httpTransport, JSON_FACTORY, genericUrl, redirectUri, refreshToken);
    // Client credentials go into the request parameters or a Basic header, depending on the
    // config's capability.
    setClientAuthentication(oauthConfig, tokenRequestBuilder, providedAttributes);

    TokenResponse response = tokenRequestBuilder.build().execute();
    LOGGER.info("Got a response back from the refresh token request.");
    // The refreshed response is filtered like a login response, which may in turn call the
    // userinfo endpoint for a missing username.
    return extractRequestedOAuthTokensFromResponse(response, providedAttributes);
  }


  /**
   * This is the last point where a pending cancel is honoured before the browser opens. Browser
   * failures are only logged, so the login goes on and waits on the receiver until its timeout.
   */
  protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException
  {
    LOGGER.debug("Waiting to open browser until we are sure no cancel request has been made.");
    // Check to see if we received a request to cancel
    if (m_requestCancelled)
    {
      LOGGER.error("Request has been cancelled.");
      throw new CancellationException("Request has been cancelled.");
    }

    LOGGER.debug("No cancel request was made. Continuing to attempt to open the browser.");
    try
    {
      LoadBrowserHelper.loadAuthBrowserPage(authorizationUrl);
    }
    catch (Exception e)
    {
      LOGGER.error("Error opening browser ", e);
    }
  }

  /**
   * Works in two cases, decided by the receiver field. With no receiver published yet, only the
   * flag is set, and onAuthorization checks it. Once a receiver is published, it is stopped and
   * the field is cleared, so the finally block in getOAuthTokens finds null and does not stop it a
   * second time. The field is read once into a local because getOAuthTokens may clear it at the
   * same time.
   */
  @Override
  public void cancelLogin()
  {
    LOGGER.info("Cancel login.");
    AuthenticationCodeReceiver receiver = m_authenticationCodeReceiver;
    // No browser opened, can send cancellation request now.
    if (receiver == null)
    {
      LOGGER.error("No login flow browser loaded yet... still cancelling the request.");
      m_requestCancelled = true;
    }
    else
    {
      try
      {
        receiver.stop();
        m_authenticationCodeReceiver = null;
        LOGGER.info("Cancelled the login flow.");
      }
      catch (IOException e)
      {
        LOGGER.error("Error when stopping the receiver " + e.getMessage());
        // If stopping fails, the field stays set, so the finally block in getOAuthTokens tries to
        // stop the receiver again; the caller gets an unchecked CancellationException.
        throw new CancellationException("Unable to stop receiver.");
      }
    }
  }

  /**
   * Request any remaining OAuth tokens from a known auth code.
   *
   * @return Map of the requested oauth tokens (including access and refresh tokens).
   */
  @Override
  public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs, String authCode) throws IOException
  {
    // Used for codes obtained without this class's receiver; the redirect URI is resolved from the
    // attributes or the config and has to be the one the code was issued for.
    String dbClass = providedAttrs.get("class");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

    String redirectUri = getRedirectUri(providedAttrs, oauthConfig);
    TokenResponse oauthTokenResponse = exchangeAuthorizationCodeForTokens(providedAttrs, authCode, redirectUri);
    LOGGER.info("Got a token response back from exchanging the authorization code.");
    return extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);
  }

  /**
   * Exchange auth code for access token, refresh token, and ID token (if scope includes openid)
   *
   * @return TokenResponse object which has the access token, refresh token, and (possibly) id token
   */
  protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
                                                             String authCode,
                                                             String redirectUri) throws IOException
  {
    // Resolves the config and builds the token URI with any custom-domain prefix, then hands off
    // to the overload that sends the request.
    String dbClass = providedConnectionAttrs.get("class");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUri(tokenUriBuilder, providedConnectionAttrs, oauthConfig);
    String tokenUri = tokenUriBuilder.toString();

    return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
  }

  protected TokenResponse exchangeAuthorizationCodeForTokens(IOAuthConfig oauthConfig,
                                                             String tokenUri,
                                                             Map<String, String> providedConnectionAttrs,
                                                             String authCode,
                                                             String redirectUri) throws IOException
  {
    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();
    AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder builder =
      new AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder(
        httpTransport, JSON_FACTORY, new GenericUrl(tokenUri), redirectUri, authCode);

    setClientAuthentication(oauthConfig, builder, providedConnectionAttrs);
    // The verifier is sent only when the config requires PKCE; an IllegalStateException from
    // getting it is logged, and the request then goes out with no verifier.
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRE_PKCE))
    {
      try
      {
        String codeVerifier = getCodeVerifier(providedConnectionAttrs);
        builder.setCodeVerifier(codeVerifier);
      }
      catch (IllegalStateException e)
      {
        LOGGER.error("No PKCE support yet implemented for requests coming from current entity.");
      }
    }

    return builder.build().execute();
  }

  /**
   * Chooses how the client proves its identity: id and secret as request parameters when the
   * config wants them in the query, otherwise as an HTTP Basic authorization header.
   */
  private void setClientAuthentication(IOAuthConfig oauthConfig, TokenRequestBuilder builder, Map<String, String> providedAttributes)
  {
    String clientId = getClientId(providedAttributes, oauthConfig);
    String clientSecret = getClientSecret(providedAttributes, oauthConfig);

    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM))
    {
      LOGGER.info("Detected that client secrets expected in url query.");
      builder.setClientSecretsInRequest(clientId, clientSecret);
    }
    else
    {
      LOGGER.info("Detected that client secrets expected to be basic encoded in request header.");
      builder.setBasicAuthentication(clientId, clientSecret);
    }
  }

  /**
   * Parse out the auth code from the receiver's response object after a login flow.
   * If OAUTH_CAP_REQUIRES_VERIFY_STATE is enabled, we'll validate the state.
   *
   * @return Authorization Code
   */
  @VisibleForTesting
  public String getAuthCodeFromResponse(IOAuthConfig oauthConfig,
                                        AuthorizationCodeRequestUrl authorizationUrl,
                                        Map<String, String> authorizationCodeResult)
    throws IOException, GeneralSecurityException
  {
    // A state that is missing from the response also fails the check. The check runs before the
    // error check, so a state mismatch is reported as GeneralSecurityException even when the
    // provider also returned an error.
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRES_VERIFY_STATE))
    {
      String state = authorizationCodeResult.get("state");
      if (state == null || !state.equals(authorizationUrl.getState()))
      {
        LOGGER.error("returned state and original state do not match.");
        throw new GeneralSecurityException(
          "Error in state checking. returned state and original state do not match.");
      }
    }
    String error = authorizationCodeResult.get("error");
    // An "error" value sent back by the provider becomes an IOException carrying that text.
    if (error != null)
    {
      LOGGER.error(error);
      throw new IOException(error);
    }
    // Returns null when the response has neither a code nor an error.
    return authorizationCodeResult.get("code");
  }

  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException
  {
    // Reads the username from the "id-token" attribute when the capability is on and that
    // attribute is present; in every other case it calls the userinfo endpoint, with one token
    // refresh allowed.
    boolean getUserInfoFromIdToken =
      oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_GET_USERINFO_FROM_ID_TOKEN);
    if (getUserInfoFromIdToken)
    {
      LOGGER.info("Attempting to get the user info from the id token.");
      if (providedAttrs.containsKey("id-token"))
      {
        return getOAuthUsernameFromIdToken(providedAttrs.get("id-token"), oauthConfig);
      }
      else
      {
        LOGGER.info("No id token to get username from.");
      }
    }
    LOGGER.info("Calling the user info endpoint to retrieve user info.");
    String userInfoEndpoint = oauthConfig.getUserInfoUri();
    return getOAuthUsernameWithRetry(providedAttrs, userInfoEndpoint, oauthConfig);
  }

  @VisibleForTesting
  public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse,
                                                                           Map<String, String> providedAttrs)
    throws IOException
  {
    String dsClass = providedAttrs.get("class");
    // The grant type is read from the response object itself, and it decides which key set the
    // config asks for.
    OAuthConstants.GrantType grantType = (OAuthConstants.GrantType)oauthTokenResponse.get("grant_type");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dsClass);
    Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);
    Map<String, String> result = new HashMap<>();
    for (String requestedTokenKey : requestedOAuthTokenKeyset)
    {

      // Each requested key is looked up unchanged first and, if absent, under the config's
      // converted response name; the value is stored under the requested name either way.
      boolean responseHasKey = oauthTokenResponse.containsKey(requestedTokenKey);
      String param = responseHasKey ?
        requestedTokenKey :
        oauthConfig.convertTableauKeyToResponseKey(requestedTokenKey);
      Object value = oauthTokenResponse.get(param);
      // Keys with no value are skipped, so the result can lack some requested keys without
      // failing.
      if (value == null)
      {
        LOGGER.error("Invalid param: " + requestedTokenKey + " requested, or param does not exist in map.");
        continue;
      }
      // Long, Double, Integer and String values become strings; a value of any other type throws
      // IOException and aborts the whole extraction.
      String valueString = parseValueAsString(value);
      result.put(requestedTokenKey, valueString);
    }

    if (requestedOAuthTokenKeyset.contains("username") &&
        Strings.isNullOrEmpty(result.get("username")))
    {
      LOGGER.info("Username is a required return attribute but not in token response. " +
                  "Trying to get OAuth username separately for " + dsClass);
      // Results are added after the provided attributes, so a key present in both takes the fresh
      // value from this response during the username lookup.
      Map<String, String> attrs = new HashMap<>();
      attrs.putAll(providedAttrs);
      attrs.putAll(result);
      String username = getOAuthUsername(attrs, oauthConfig);
      // The username stored here may be empty, since the userinfo path returns an empty string
      // after failed attempts.
      result.put("username", username);
    }

    if (requestedOAuthTokenKeyset.contains("access-token-expires-in") &&
      Strings.isNullOrEmpty(result.get("access-token-expires-in")))
    {
      LOGGER.info("Access token expires-in information is not returned from response for {}, setting to 3600s by default.", dsClass);
      // set access token expires-in default to 3600s
      result.put("access-token-expires-in", OAuthConstants.DEFAULT_ACCESS_TOKEN_EXPIRATION);
    }
    return result;
  }
  /**
   * Acts only when the custom-domain capability is on; otherwise the builder is left unchanged. It
   * matches "instanceurl" against the config's regex (whole string, ignoring case), requires it to
   * be non-empty, replaces underscores in the host with dashes and puts it in front of the base
   * URI.
   */
  protected void createOAuthRequestUri(StringBuilder baseUri,
                                       Map<String, String> providedAttrs,
                                       IOAuthConfig oauthConfig) throws MalformedURLException
  {
    LOGGER.info("Setting up the request url.");
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN))
    {
      LOGGER.debug("Custom domain is supported. Attempting to use given custom domain.");
      String customDomainUrl = providedAttrs.get("instanceurl");

      // Perform validation on the provided input OAuth custom domain
      String regex = oauthConfig.getInstanceUrlValidationRegex();
      // The regex check runs before the emptiness check, so an empty value that fails the regex
      // gets the validation message rather than the missing-attribute one.
      if (regex != null && customDomainUrl != null)
      {
        // Match the configured pattern ignoring case
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        if (!pattern.matcher(customDomainUrl).matches())
        {
          throw new IllegalArgumentException(
            "Validation failed for your input OAuth custom domain: " + customDomainUrl);
        }
      }

      if (customDomainUrl == null || customDomainUrl.isEmpty())
      {
        String msg = String.format("Required attribute: %s is either missing or null.", "instanceurl");
        LOGGER.error(msg);
        throw new IllegalArgumentException(msg);
      }
      customDomainUrl = formatAsRFC2396Compliant(customDomainUrl);
      // Inserting at index 0 makes the config's URI a suffix after the instance URL.
      baseUri.insert(0, customDomainUrl);
    }
  }

  /**
   * new URL throws MalformedURLException for a string with no known protocol. The replace call
   * swaps every occurrence of the host text in the whole string, so a host "a_b" becomes "a-b"
   * wherever it appears.
   */
  private String formatAsRFC2396Compliant(String urlString) throws MalformedURLException
  {
    URL url = new URL(urlString);
    String host = url.getHost();
    if (host.contains("_"))
    {
      LOGGER.info("Per RFC 2396 guidelines, some client libraries do not allow URL domain " +
        "parts to contain '_' We detected an underscore in: " + host  + " replacing all '_' with '-'.");
      String dashedHost = host.replaceAll("_", "-");
      urlString = urlString.replace(host, dashedHost);
    }
    return urlString;
  }

  /**
   * Makes a new verifier, sets its derived challenge on the URL and returns the verifier. For
   * custom servers the verifier is not kept on this instance, so it has to come back later as the
   * "code_verifier" attribute. The "S256" method is added only when the config asks for it.
   */
  protected String addPKCE(AuthorizationCodeRequestUrlWrapper url,
                           IOAuthConfig oauthConfig,
                           String oauthEntity) throws NoSuchAlgorithmException
  {
    LOGGER.info("PKCE is required for this connector, generating PKCE values for request.");
    String codeVerifier = PKCEHelper.createCodeVerifier();
    if (!OAuthServiceAppConfig.isServerCustom(oauthEntity))
    {
      m_codeVerifier = codeVerifier;
    }
    String codeChallenge = PKCEHelper.generateCodeChallenge(codeVerifier);
    LOGGER.trace("Code Challenge for the code verifier created.");
    url.getRequestUrl().set("code_challenge", codeChallenge);
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD))
    {
      url.getRequestUrl().set("code_challenge_method", "S256");
    }
    return codeVerifier;
  }

  /**
   * Makes at most two attempts. If the first attempt throws IOException, the token is refreshed
   * and the new access token is read from the refreshed map's "ACCESSTOKEN" key. A second
   * IOException is caught and not rethrown. A null or empty username also leads to a retry, but
   * without a refresh. Example: attempt 0 throws, the refresh runs, attempt 1 returns "u1", and
   * "u1" is returned. If both attempts fail, the last value is returned, which may be empty or
   * null.
   */
  protected String getOAuthUsernameWithRetry(Map<String, String> providedAttrs,
                                             String userInfoEndpoint,
                                             IOAuthConfig oauthConfig) throws IOException
  {
    String accessToken = providedAttrs.get("ACCESSTOKEN");
    String username = "";
    for (int numTries = 0; numTries < 2; numTries++)
    {
      try
      {
        username = getOAuthUsernameImpl(accessToken, userInfoEndpoint, oauthConfig);
      }
      catch (IOException e)
      {
        if (numTries < 1)
        {
          LOGGER.info("Get oauth username failed, refresh access token and retry.");
          // refreshToken throws IllegalArgumentException here when REFRESHTOKEN is missing, and
          // that exception is not caught by this loop.
          Map<String, String> newTokens = this.refreshToken(providedAttrs);
          accessToken = newTokens.get("ACCESSTOKEN");
        }
      }
      if (!Strings.isNullOrEmpty(username))
      {
        return username;
      }

    }
    LOGGER.error("Unable to get username from the userinfo endpoint. Returning empty username.");
    return username;
  }

  /**
   * Sends the access token as a Bearer header through the Credential request initializer. It uses
   * POST with no body when the capability string reads as true, since Boolean.valueOf is true only
   * for "true" in any case and false for null, and GET otherwise. The JSON body is parsed into a
   * map and the username is read under the config's converted key. Any non-success status throws
   * IOException, which is what triggers the retry in getOAuthUsernameWithRetry.
   */
  protected String getOAuthUsernameImpl(String accessToken,
                                        String userInfoEndpoint,
                                        IOAuthConfig oauthConfig)
    throws IOException
  {
    Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
      .setAccessToken(accessToken);
    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();
    HttpRequestFactory requestFactory = httpTransport.createRequestFactory(credential);
    HttpRequest request;
    // theoretically the endpoint only supports one method to fetch username per connection.
    if(Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_GET_USERNAME_USES_POST_REQUEST)))
    {
      request = requestFactory.buildPostRequest(new GenericUrl(userInfoEndpoint), null);
    }
    else
    {
      request = requestFactory.buildGetRequest(new GenericUrl(userInfoEndpoint));
    }
    HttpHeaders headers = request.getHeaders();
    headers.setAccept("application/json");
    request.setHeaders(headers);

    request.setParser(new JsonObjectParser(JSON_FACTORY));
    // Turning off the library's exception on error statuses lets the status be checked below and
    // the error message be built from the code and reason.
    request.setThrowExceptionOnExecuteError(false);
    HttpResponse response = request.execute();

    if (response.isSuccessStatusCode())
    {
      Map<String, String> responseMap = new HashMap<>();
      try (JsonParser parser =
        JSON_FACTORY.createJsonParser(response.getContent(), response.getContentCharset()))
      {
        parser.parse(responseMap);
      }
      finally
      {
        // Disconnecting in finally releases the connection even when parsing the body fails.
        response.disconnect();
      }
      String username = responseMap.get(oauthConfig.convertTableauKeyToResponseKey("username"));
      LOGGER.info("Got OAuth username: " + username);
      return username;
    }
    else
    {
      String msg = String.format(
        "Http request got error response: %s %s", response.getStatusCode(), response.getStatusMessage());
      response.disconnect();
      LOGGER.error(msg);
      throw new IOException(msg);
    }
  }

  /**
   * Decodes the id token's payload and reads the username claim under the config's converted key.
   * Any failure, including a missing claim that parseValueAsString rejects as null, is rethrown as
   * IOException.
   */
  private String getOAuthUsernameFromIdToken (String idTokenStr, IOAuthConfig oauthConfig) throws IOException
  {
    String username = "";
    try
    {
      IdToken idToken = IdToken.parse(JSON_FACTORY, idTokenStr);
      LOGGER.info("Attempting to get the payload from the parsed id_token");
      IdToken.Payload tokenPayload = idToken.getPayload();
      String usernameKey = oauthConfig.convertTableauKeyToResponseKey("username");
      LOGGER.info("Attempt to parse out the username from the key: " + usernameKey);
      username = parseValueAsString(tokenPayload.get(usernameKey));
    }
    catch (Exception e)
    {
      LOGGER.error ("Exception thrown while trying to parse the id_token: " + e);
      throw new IOException("Problem trying to parse the oauth response: " + e);
    }

    return username;
  }

  protected AuthenticationCodeReceiver createAuthenticationCodeReceiver(IOAuthConfig oauthConfig)
  {
    String loopbackHost = "localhost";
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS))
    {
      // Use the IP literal of the loopback address instead of "localhost"
      InetAddress address = InetAddress.getLoopbackAddress();
      loopbackHost = address.getHostAddress();
      if (address instanceof Inet6Address)
      {
        // IPv6 literals must be wrapped in brackets in a URL
        loopbackHost = "[" + loopbackHost  + "]";
      }
    }
    LOGGER.info("Using loopback host: " + loopbackHost);
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL))
    {
      LOGGER.info("Start code receiver on a default fixed port.");
      return new FixedPortsAuthenticationCodeReceiver(loopbackHost, "/Callback", oauthConfig);
    }
    else
    {
      LOGGER.info("Start code receiver on a random available port.");
      return new AuthenticationCodeReceiver(loopbackHost, -1, "/Callback");
    }
  }

  /**
   * Only Long, Double, String and Integer are accepted: a Long 3600 gives "3600" and a Double
   * 3600.0 gives "3600.0". Any other type, null included, throws IOException.
   */
  private String parseValueAsString(Object o) throws IOException
  {
    if (o instanceof Long)
    {
      return Long.toString((Long)o);
    }
    else if (o instanceof Double)
    {
      return Double.toString((Double)o);
    }
    else if (o instanceof String)
    {
      return (String)o;
    }
    else if (o instanceof Integer)
    {
      return Integer.toString((Integer) o);
    }
    else
    {
      throw new IOException(
        "Unrecognized object type returned from the oauth response. Unexpected object.");
    }
  }
}
