package com.vallalor.galoprequestors;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.common.annotations.VisibleForTesting;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.LoadBrowserHelper;
import com.vallalor.utils.constants.OAuthConstants;
import com.vallalor.utils.receivers.GenericOAuthReceiver;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalopRequestor implements IOAuthRequestor {

    /**
     * The oauth client type for desktop clients
     */
    public static final String DESKTOP = "desktop";

    /**
     * The request mode for refresh requests
     */
    public static final String REFRESH = "refresh";

    /**
     *  Logger
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(GalopRequestor.class);

    /**
     * JSON data handler
     */
    public static final JacksonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Timeout for waiting for OAuth info
     */
    protected static final int TIMEOUT = 120000; // 2 minutes

    /**
     * The current receiver, used to cancel a running authentication flow.
     */
    private GenericOAuthReceiver m_currentReceiver;

    /**
     * Object to read the oauth config
     */
    private IOAuthConfig m_oauthConfig = new GalopOAuthConfig();

    public GalopRequestor() {
    }

    @Override
    public Map<String, String> getOAuthTokens(
            Map<String, String> providedConnectionAttrs) throws IOException {
        Map<String, String> result = new HashMap<>();

        // The class attribute becomes part of the proxy path in getGalopUri.
        String dsClass = providedConnectionAttrs.get("class"); // required

        Set<String> requestedOAuthTokenKeyset = m_oauthConfig
                .getRequestedOAuthKeys(OAuthConstants.GrantType.AUTHORIZATION_CODE); // required (data driven not user input)

        GenericOAuthReceiver receiver = new GenericOAuthReceiver(/* Nothing to override */);
        // Kept so cancelLogin can stop this receiver from another thread while waitForResponse
        // blocks.
        m_currentReceiver = receiver;
        // The callback path must match what the proxy redirects to.
        receiver.setCallbackPath("/Tokens");
        try {
            receiver.startServer();
            String redirectUri = receiver.getRedirectUri();

            URI galopUri = getGalopUri(providedConnectionAttrs, "auth", redirectUri);

            loadAuthBrowserPage(galopUri);

            // This is going to block till either we get the code or until there is a timeout
            Map<String, String> credentials = receiver.waitForResponse(TIMEOUT);

            /* Parse the requested parameters out of credential map. */
            extractRequestedParamsFromCredentials(requestedOAuthTokenKeyset, result, credentials);

        } catch (TimeoutException | URISyntaxException e) {
            // Timeout and bad URI are rethrown as IOException to fit the interface contract; the
            // receiver is still stopped in finally.
            throw new IOException(e.getMessage(), e);
        } finally {
            receiver.stop();
        }

        return result;
    }

    @Override
    public String getOAuthUsername(Map<String, String> oauthTokens,
            IOAuthConfig oauthConfig) throws IOException {
        // TODO Maybe we can return the galop username from galop
        return null;
    }

    /**
     * OAuth 2.0 refresh token call. Should be suitable to convert an
     * expired access token into a new one.
     * @throws IOException We were unable to refresh the token.
     */
    @Override
    public Map<String, String> refreshToken(
            Map<String, String> providedAttributes)
            throws IOException {
        try {
            // Refresh has no local callback server, so only this fixed placeholder is sent as
            // callbackurl.
            URI galopUri = getGalopUri(providedAttributes, "refresh", "http://localhost:");
            GalopRefreshTokenRequest refreshTokenRequest =  new GalopRefreshTokenRequest(providedAttributes, galopUri);
            HttpResponse response = refreshTokenRequest.execute();

            Map<String, Object> retMap = new HashMap<>();
            try (JsonParser parser = JSON_FACTORY.createJsonParser(response.getContent(), response.getContentCharset())) {
                parser.parse(retMap);
            } finally {
                response.disconnect();
            }
            Map<String, String> responseMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : retMap.entrySet()) {
                // Every JSON value is flattened with toString, so numbers such as expires_in
                // become strings; a null JSON value would throw here.
                responseMap.put(entry.getKey(), entry.getValue().toString());
            }
            return responseMap;
        } catch (URISyntaxException e) {
            LOGGER.error(e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Cancel user log in.
     */
    @Override
    public void cancelLogin() {
        LOGGER.info("Cancel login.");
        try {
            // Throws NullPointerException if no token request has been started on this instance.
            m_currentReceiver.stop();
        } catch (IOException e) {
            // The placeholder has no matching argument besides the exception, so slf4j logs the
            // stack trace and leaves the braces literal.
            LOGGER.error("Error while trying to cancel login in GalopRequestor {}.", e);
        }
    }

    /**
     * Builds a galop URI based on the parameters from the data source. Prepares callbackurl, recreates path and query.
     * @return URI galop URI.
     */
    public URI getGalopUri(Map<String, String> providedParams, String mode, String redirectUri) throws URISyntaxException {

        // An explicit galop_url overrides everything; mode, redirectUri and the other attributes
        // are then ignored.
        if ( providedParams.containsKey("galop_url") ) {
            return new URI(providedParams.get("galop_url"));
        }

        String providerClass = providedParams.get("class"); // i.e. google_analytics
        LOGGER.info("Requesting oauth tokens for: " + providerClass);

        String providedFlavor = providedParams.get("oauth-client"); // i.e. desktop or web
        if (providedFlavor == null || providedFlavor.isEmpty()) {
            LOGGER.error("No provided request information. Defaulting to desktop.");
            providedFlavor = DESKTOP;
        }

        LOGGER.info("Request coming from: " + providedFlavor);

        // Example: mode "auth", class "salesforce", flavor "desktop" gives
        // "/prod/v1/auth/salesforce/desktop".
        String proxyPath = String.format("/%s/%s/%s/%s/%s" , "prod", "v1", mode, providerClass, providedFlavor);

        ///// Load the username to be looked up for the refresh
        String username = providedParams.containsKey("username")
                ? providedParams.get("username") : "";
        LOGGER.debug("Requesting auth tokens for username: " + username);

        ///// Load the instance url if it was provided.
        String instanceUrl = providedParams.containsKey("instanceurl")
                ? providedParams.get("instanceurl") : "";

        // Missing values become empty strings so the query always has all four keys.
        String role = providedParams.containsKey("role")
                ? providedParams.get("role") : "";

        LOGGER.debug("Requesting auth tokens with instanceurl: " + instanceUrl);

        ///// Setup the qs for the call; the caller's values are encoded so they stay one value each.
        String queryPath = String.format("?callbackurl=%s&username=%s&instanceurl=%s&role=%s",
                redirectUri, URLEncoder.encode(username, StandardCharsets.UTF_8),
                URLEncoder.encode(instanceUrl, StandardCharsets.UTF_8), URLEncoder.encode(role, StandardCharsets.UTF_8));

        String resultString = "https://oauth-proxy.example" + proxyPath + queryPath;

        LOGGER.debug("Built galop request string to create a new URI out of: " + resultString);
        return new URI(resultString);
    }

    /**
     * Nuts little wrapper for getting the oauth dance on the screen.
     * @param uri
     * @throws IOException
     */
    @VisibleForTesting
    protected void loadAuthBrowserPage(URI uri) throws IOException {
        try {
            LoadBrowserHelper.loadAuthBrowserPage(uri.toString());
        } catch (Exception e) {
            LOGGER.error("Exception in trying to load the browser.", e);
            LOGGER.error("Rethrowing exception: " + e.getClass() + " as IOException.");
            throw new IOException(e);
        }
    }

    /**
     * Get a url into the redirect page, and a matching redirectUri.
     * @param providedAttrs
     * @return
     * @throws NoSuchAlgorithmException
     */
    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs) throws NoSuchAlgorithmException, IOException {
        // TODO implement this
        return null;
    }

    /**
     * Get authentication details after the customer has logged into the page provided from the
     * getAuthorizationURL flow. If this is using PKCE, then elements thing like the authentication code
     * and the code verifier furnished in getAuthorizationURL() need to be provided in the providedAttributes
     * to generate the initial access token.
     * @param providedConnectionAttrs Attributes used to talk to the oauth server, need to be the same as what present with the getAuthorizationURL call
     * @param authCode The authorization code received after the login
     * @return Map with the entire OAuth payload (contents varies depending on type of auth)
     * @throws IOException
     */
    @Override
    public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedConnectionAttrs, String authCode) throws IOException {
        // TODO implement this
        return null;
    }

    /**
     * Take all the requested parameter keys from the freshly fetched credential map and to the final output.
     * @param requestedParams The parameters we want to be present in the resulting set of tokens.
     * @param result The final output structure containing all the tokens.
     * @param credentials The map of credentials fetched from the receiver.
     */
    private void extractRequestedParamsFromCredentials(Set<String> requestedParams, Map<String, String> result, Map<String, String> credentials) {
        // Only requested keys are copied; missing ones are logged and left out, so callers can
        // receive a partial map.
        for(String requestedParam: requestedParams) {
            LOGGER.info("Requested Param: " + requestedParam);
            if( credentials.containsKey(requestedParam) ) {
                result.put(requestedParam, credentials.get(requestedParam));
            } else {
                LOGGER.warn("Did not contain requested param: " + requestedParam);
            }
        }

    }

}
