package com.vallalor.googlerequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.baserequestors.AuthorizationCodeTokenRequest;
import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.HttpsProxyHelper;
import com.vallalor.utils.LoadBrowserHelper;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;
import com.vallalor.utils.receivers.AuthenticationCodeReceiver;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleRequestor extends BaseOAuthRequestor {
  protected static final JacksonFactory JSON_FACTORY = new JacksonFactory();
  /**
   * Milliseconds: 1000 * 60 * 2 = 120000, the wait for the browser redirect.
   */
  protected static final int LOGIN_PAGE_TIMEOUT_PERIOD = 1000 * 60 * 2; // 2 minutes
  public static Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);
  private volatile AuthenticationCodeReceiver m_authenticationCodeReceiver;
  // Variables for implementing the cancel request callback
  private final Lock m_cancelRequestLock = new ReentrantLock();
  /**
   * Guarded by m_cancelRequestLock; cleared once it has ended an authorization, so later
   * authorizations on this instance are not cancelled.
   */
  private boolean m_requestCancelled;
  /**
   * Implements the tableau callback GetOauthTokens. This function calls into the authorize flow but also
   * adds in the logic to check if client ID/client Secret were requested as well. It returns the map
   * of connection attributes back to the caller.
   *
   * @param providedConnectionAttrs - The connection attributes that were passed down by the caller.
   *                              This must include certain things based on this implementation, including the
   *                              "class" that is making the request (We use the class to load the correct builder)
   *                              as well as the "oauth-client" that is giving the call.
   * @return - The connection attributes that are created from this helper, that would be a part of the response.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  @Override
  public Map<String, String> getOAuthTokens(Map<String, String> providedConnectionAttrs)
      throws IOException, GeneralSecurityException {

    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();

    String dbClass = providedConnectionAttrs.get("class");

    // Load the config for the corresponding database class.
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

    // Get a list of the tableau oauth keys that we should return.
    Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(
        OAuthConstants.GrantType.AUTHORIZATION_CODE);

    // Get the client IDs.
    GoogleClientSecrets clientSecrets = getClientSecrets(oauthConfig, providedConnectionAttrs);

    // Create and set up the Authorization code receiver.
    AuthenticationCodeReceiver codeReceiver = createAuthenticationCodeReceiver(oauthConfig);

    // Set up the flow
    GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
        httpTransport, JSON_FACTORY, clientSecrets, Arrays.asList(oauthConfig.getScopes()))
        .setAccessType("offline").build();

    LOGGER.debug("Trying to load a credential.");

    // A null response is turned into an IllegalStateException instead of being mapped.
    TokenResponse response = authorize(codeReceiver, flow, providedConnectionAttrs, oauthConfig);
    if (response == null) {
      IllegalStateException excp = new IllegalStateException();
      LOGGER.error(excp.getStackTrace()[0].getMethodName() + ": The returned response was null.");
      throw excp;
    }

    Map<String, String> result = extractRequestedOAuthTokensFromResponse(response, providedConnectionAttrs);

    LOGGER.debug("Successfully mapped the result to the expected tablea values.");

    LOGGER.debug("Attempting to check if we need to return client id or client secret.");
    // Client ID and secret come from the built config, not the token response, so they are added
    // only when both keys are requested.
    if (requestedOAuthTokenKeyset.contains("CLIENTID") &&
        requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
      LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
      result.put("CLIENTID", clientSecrets.getInstalled().getClientId());
      LOGGER.debug("Successfully put in the client id.");
      result.put("CLIENTSECRET",
          clientSecrets.getInstalled().getClientSecret());
      LOGGER.debug("Successfully put in the client secret.");
    }
    LOGGER.debug("Returning the result to the caller.");
    return result;
  }


  /**
   * Direct OAuth flow from authCode to oauth tokens
   * @param providedAttrs
   * @param authCode
   * @return
   * @throws IOException
   */

  @Override
  public Map<String, String> getOAuthTokensFromAuthCode(
      Map<String, String> providedAttrs,
      String authCode)
      throws IOException {
    String dbClass = providedAttrs.get("class");
    LOGGER.trace("Getting the configuration for: " + dbClass);

    // Load the config for the corresponding database class.
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

    // Get the client ids.
    GoogleClientSecrets clientSecrets = getClientSecrets(oauthConfig, providedAttrs);
    // getClientSecrets always builds exactly one redirect URI, so index 0 is the only entry.
    String redirectUri = clientSecrets.getInstalled().getRedirectUris().get(0);
    String tokenUri = clientSecrets.getInstalled().getTokenUri();

    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();

    AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder tokenRequestBuilder =
        new AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder(
            httpTransport,
            JSON_FACTORY,
            new GenericUrl(tokenUri),
            redirectUri,
            authCode);

    tokenRequestBuilder.setBasicAuthentication(clientSecrets);

    // add PKCE support if necessary
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_REQUIRE_PKCE))) {
      try {
        String codeVerifier = getCodeVerifier(providedAttrs);
        tokenRequestBuilder.setCodeVerifier(codeVerifier);
      } catch (IllegalStateException e) {
        // we currently don't support PKCE outside of an ongoing OAuth transaction
        LOGGER.error("No PKCE support yet implemented for requests coming from current entity.");
      }
    }

    TokenRequest tokenRequest = tokenRequestBuilder.build();
    TokenResponse response = exchangeAuthorizationCodeForGoogleCredentials(tokenRequest);
    return extractRequestedOAuthTokensFromResponse(response, providedAttrs);
  }

  /**
   * Authorizes the installed application to access user's protected data.
   *
   * @param codeReceiver            receiver that listens for the authorization code
   * @param flow                    authorization code flow
   * @param providedConnectionAttrs connection attributes passed down by the caller
   * @param oauthConfig             configuration of the database class
   * @return a token response
   * @throws IOException
   * @throws GeneralSecurityException
   */
  protected TokenResponse authorize(AuthenticationCodeReceiver codeReceiver, GoogleAuthorizationCodeFlow flow,
      Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig)
      throws IOException, GeneralSecurityException {

    // Missing username or oauth-client gives null here; the login hint is then skipped.
    String loginHint = providedConnectionAttrs.get("username");
    String oauthEntity = providedConnectionAttrs.get("oauth-client");

    // start the receiver
    codeReceiver.startServer();

    LOGGER.info("Attempting to get the redirectUri from the receiver.");
    String redirectUri = codeReceiver.getRedirectUri();
    // Build the authorization URL
    LOGGER.info("Opening up external browser for authentication flow at: " + redirectUri);

    // The redirect URI comes from the running receiver, and the same value must be sent again with
    // the token request.
    AuthorizationCodeRequestUrl authorizationUrl =
        flow.newAuthorizationUrl().setRedirectUri(redirectUri);
    LOGGER.debug("Created a new authorizationUrl for the authorization endpoint.");

    // If the user provided a loginHint, set that in the login_hint
    if (loginHint != null && !loginHint.isEmpty()) {
      LOGGER.debug("The login hint was not null, and not empty. Setting the login hint.");
      authorizationUrl.set("login_hint", loginHint);
    }

    // Supports state
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_SUPPORTS_STATE))) {
      LOGGER.debug("State is required for the OAuth request, generating state now.");
      // Set on the URL before wrapping, so the wrapper sees the state.
      String state = createState();
      authorizationUrl.setState(state);
    }

    // wrap authorizationUrl in an extended helper that tracks additions through
    // the generation of the abstract return object
    AuthorizationCodeRequestUrlWrapper urlWrapper =
        new AuthorizationCodeRequestUrlWrapper(authorizationUrl);

    try {
      // Supports PKCE
      if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_REQUIRE_PKCE))) {
        addPKCE(urlWrapper, oauthConfig, oauthEntity);
      }

      LOGGER.debug("Calling on authorization now to begin the authorization flow.");
      // Throws CancellationException if a cancel came before this point; the receiver is already
      // started but not yet in m_authenticationCodeReceiver, so it is stopped in the catch below.
      onAuthorization(authorizationUrl);
    }
    catch (Exception e) {
      LOGGER.error("Received Exception: " + e + ", stop AuthenticationCodeReceiver and rethrow the exception");
      codeReceiver.stop();
      m_cancelRequestLock.lock();
      m_requestCancelled = false;
      m_cancelRequestLock.unlock();
      throw e;
    }

    LOGGER.debug("The browser page has been loaded, continuing.");

    // Published only after the browser step so cancelLogin can stop the receiver from here on.
    m_authenticationCodeReceiver = codeReceiver;
    LOGGER.debug("Set the current running authentication code receiver to be the current listener.");

    try {
      LOGGER.debug("Calling to wait for the code response.");
      // receive authorization code and exchange it for an access token
      Map<String, String> authorizationCodeResult =
          codeReceiver.waitForResponse(LOGIN_PAGE_TIMEOUT_PERIOD);
      LOGGER.debug("An authorization code was returned from the call, now parsing out the code.");
      String code =
          getAuthCodeFromResponse(oauthConfig, authorizationUrl, authorizationCodeResult);

      LOGGER.debug("The authorization code was parsed successfully.");

      // Stop the receiver since we're finishing up the response, and don't need to listen
      // for future events.
      LOGGER.debug("Attempting to call stop on the current running authentication receiver.");
      m_authenticationCodeReceiver.stop();

      LOGGER.debug("Successfully stopped the receiver.");
      // Cleared so the finally block does not stop the receiver a second time.
      m_authenticationCodeReceiver = null;

      GoogleAuthorizationCodeTokenRequest tokenRequest =
          flow.newTokenRequest(code).setRedirectUri(redirectUri);

      // add the "code_verifier" param if we are using PKCE
      if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_REQUIRE_PKCE))) {
        // The verifier must be the one whose challenge addPKCE put on the authorization URL.
        String codeVerifier = getCodeVerifier(providedConnectionAttrs);
        tokenRequest.set("code_verifier", codeVerifier);
      }

      return exchangeAuthorizationCodeForGoogleCredentials(tokenRequest);
    }
    catch(TimeoutException ex) {
      LOGGER.error("Received TimeoutException: " + ex + " rethrowing as IOException.");
      m_authenticationCodeReceiver.stop();
      LOGGER.debug("Current running receiver was stopped successfuly.");
      m_authenticationCodeReceiver = null;
      throw new IOException(ex);
    }
    catch(GeneralSecurityException ex) {
      LOGGER.error("Received Security Exception: " + ex + " rethrowing.");
      m_authenticationCodeReceiver.stop();
      LOGGER.debug("Current running receiver was stopped successfuly.");
      m_authenticationCodeReceiver = null;
      // Wrapped in a new GeneralSecurityException; the original becomes its cause.
      throw new GeneralSecurityException(ex);
    }
    finally {
      // Non-null here means an exception other than the two caught above escaped after the
      // receiver was set, so it still gets stopped.
      if (m_authenticationCodeReceiver != null) {
        LOGGER.info("Stopping the receiver.");
        m_authenticationCodeReceiver.stop();
        LOGGER.debug("Current running receiver was stopped successfuly.");
      }
    }
  }

  /**
   * Handles the refresh token request, by making a call to Google to get a new access token based on the
   * refresh token, and then bundling up the response and returning it back.
   *
   * @param providedAttributes - The attributes provided by the caller, must have "REFRESHTOKEN"
   * @return - Returns the map of attributes that should be returned from the call.
   * @throws IOException
   */
  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
    // Only the key is checked; a key with a null value still passes.
    if (!providedAttributes.containsKey("REFRESHTOKEN")) {
      throw new IllegalArgumentException("No Refresh token to refresh was provided.");
    }

    String dbClass = providedAttributes.get("class");

    // Load the config for the corresponding database class.
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(dbClass);

    String refreshToken = providedAttributes.get("REFRESHTOKEN");
    GoogleClientSecrets clientSecrets = getClientSecrets(oauthConfig, providedAttributes);

    // Create the request to make the refresh token grant with the token endpoint
    HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();

    final GoogleRefreshTokenRequest googleRefreshTokenRequest = new GoogleRefreshTokenRequest(
        httpTransport,
        JSON_FACTORY,
        refreshToken,
        clientSecrets.getInstalled().getClientId(),
        clientSecrets.getInstalled().getClientSecret());
    TokenResponse tokenResponse = googleRefreshTokenRequest.execute();

    // A response without an access token is handled like a null one.
    if (tokenResponse != null && tokenResponse.getAccessToken() != null) {
      // Marks the response as a refresh grant and stamps the local time in milliseconds as the
      // issue time.
      tokenResponse.set("grant_type", OAuthConstants.GrantType.REFRESH_TOKEN);
      tokenResponse.set("access-token-issue-time", Long.toString(System.currentTimeMillis()));
      return extractRequestedOAuthTokensFromResponse(tokenResponse, providedAttributes);
    } else {
      LOGGER.error("TokenResponse is null.");
      throw new IllegalStateException("Error in refreshtoken. TokenResponse returned null.");
    }
  }

  /**
   * This function takes in the Tableau objects and creates a GoogleClientSecrets object from them.
   *
   * @param oauthConfig - The database connection's configuration used to know what should be built for
   *                    the Google Client Secrets.
   * @param providedConnectionAttrs - The connection attributes that were passed down by the caller.
   *                              This must include certain things based on this implementation, including the
   *                              "class" that is making the request (We use the class to load the correct builder)
   *                              as well as the "oauth-client" that is giving the call.
   * @return - The built set of google client secrets.
   */
  public GoogleClientSecrets getClientSecrets(IOAuthConfig oauthConfig, Map<String, String> providedConnectionAttrs) {
    String clientId = getClientId(providedConnectionAttrs, oauthConfig);
    String clientSecret = getClientSecret(providedConnectionAttrs, oauthConfig);
    String redirectUri = getRedirectUri(providedConnectionAttrs, oauthConfig);

    // Always holds exactly one entry; getOAuthTokensFromAuthCode reads index 0.
    List<String> redirectUris = new ArrayList<>();
    redirectUris.add(redirectUri);

    GoogleClientSecrets.Details details = new GoogleClientSecrets.Details()
        .setClientId(clientId)
        .setClientSecret(clientSecret)
        .setAuthUri(oauthConfig.getAuthUri())
        .setRedirectUris(redirectUris)
        .setTokenUri(oauthConfig.getTokenUri());

    return new GoogleClientSecrets().setInstalled(details);
  }

  /**
   * Implements the tableau callback cancel request. A cancellation flag is set, and if and once
   * the request receiver is set up, the cancel will be forwarded.
   */
  @Override
  public void cancelLogin() {
    LOGGER.info("Cancel login.");
    // Read once, as authorize may clear the field meanwhile.
    AuthenticationCodeReceiver receiver = m_authenticationCodeReceiver;
    // Null means no receiver is listening yet, so cancelling only sets the flag that
    // onAuthorization checks, and the caller still gets a CancellationException.
    if (receiver == null) {
      LOGGER.error("No login flow browser loaded yet... still cancelling the request.");
      // We're here if we want to cancel while we're trying to open up a browser, so we want to lock
      // and cancel which will prevent the browser from opening up.
      m_cancelRequestLock.lock();
      m_requestCancelled = true;
      m_cancelRequestLock.unlock();

      throw new CancellationException("Cancelled the login flow before browser was opened.");
    }

    try {
      // Stopping the receiver ends its wait, so authorize returns with an error instead of a code.
      receiver.stop();
    } catch(IOException e) {
      LOGGER.error("Error stopping the receiver...");
      throw new CancellationException("Unable to stop.");
    }
  }

  /**
   * Opens the authorization URL in the browser, unless a cancel request has already been made.
   *
   * @param authorizationUrl - The authorization URL that must be called out to with the browser.
   * @throws IOException - Declared for overriding implementations.
   */
  @Override
  protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
    LOGGER.debug("Waiting to open browser until we are sure no cancel request has been made.");
    // The check under the lock pairs with cancelLogin; the browser is not opened once the flag is
    // set, but a cancel after unlock is only seen through the receiver.
    m_cancelRequestLock.lock();
    LOGGER.debug("Successfully acquired and locked the cancel request lock.");
    if (m_requestCancelled) {
      LOGGER.error("Request has been cancelled.");
      m_cancelRequestLock.unlock();
      throw new CancellationException("Request has been cancelled.");
    }

    m_cancelRequestLock.unlock();

    LOGGER.debug("No cancel request was made. Contiuing to attempt to open the browser.");

    try {
      LOGGER.debug("Calling into load the browser page.");
      // Any browser failure is swallowed; the flow then waits out the timeout for a code.
      LoadBrowserHelper.loadAuthBrowserPage(authorizationUrl);
      LOGGER.debug("Successfully loaded the browser page.");
    } catch(Exception e) {
      // A failure to open the browser is only logged; the flow continues.
      LOGGER.error("Error opening browser.", e);
    }
  }

  /**
   * @return - A String that's used for state. This can be set to anything.
   */
  protected String createState() {
    // 130 random bits as base 32 text, at most 26 characters.
    return new BigInteger(130, new SecureRandom()).toString(32);
  }

  /**
   * Exchanges the authorization code for tokens.
   * @param request - the tokenRequest sent to the tokenURI
   * @return - A google token response. This is google's wrapper which contains the unencrypted
   *         id_token, access_token, refresh_token, and more.
   * @throws IOException - Thrown if there's an error exchanging tokens.
   */
  private TokenResponse exchangeAuthorizationCodeForGoogleCredentials(TokenRequest request)
      throws IOException {
    LOGGER.debug("Attempting to exchange the authorization code for the oauth tokens");

    LOGGER.debug("Set the redirect uri on the token request correctly.");

    LOGGER.debug("Attempting to call and execute the request to exchange the auth code for access tokens.");

    try {
      TokenResponse response = request.execute();
      // Tags the response as an authorization-code grant before it is mapped.
      response.set("grant_type", OAuthConstants.GrantType.AUTHORIZATION_CODE);
      LOGGER.debug("The response was returned, and the request to exchange code for tokens was successful.");
      return response;
    }
    catch (IOException e) {
      LOGGER.error("IOException was thrown while trying to execute exchange for tokens: " + e);
      throw e;
    }
  }
}
