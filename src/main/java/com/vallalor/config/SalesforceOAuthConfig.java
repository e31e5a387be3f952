/*
 * Supplies Salesforce OAuth settings on top of CustomDomainOAuthConfig, which holds the shared
 * token-response mappings. The auth and token endpoints are relative paths, and only a desktop
 * oauth-client receives the client ID and secret. The class adds instanceurl to every requested
 * key set and maps it to the token-response field for the instance URL.
 */
package com.vallalor.config;

import com.vallalor.nativeapi.OAuthServiceAppConfig;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Salesforce endpoints are paths under the instanceurl the caller gives, e.g. the production or
 * sandbox login URL or a My Domain URL.
 */
public class SalesforceOAuthConfig extends CustomDomainOAuthConfig {
    // Setup for Client ID and Secrets
    // ================================
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Four fixed loopback ports are listed, which matches the fixed-port-in-callback capability
     * below.
     */
    private static final String[] REDIRECT_URIS = {"http://localhost:55556/Callback",
            "http://localhost:55557/Callback",
            "http://localhost:55558/Callback",
            "http://localhost:55559/Callback"};

    //Token Endpoints
    // ================================
    private static final String AUTH_URI = "/services/oauth2/authorize";
    /**
     * Like AUTH_URI, this is relative to the instanceurl, unlike the full URLs of the fixed
     * configs.
     */
    private static final String TOKEN_URI = "/services/oauth2/token";
    private static final String USERINFO_PATH = "/services/oauth2/userinfo";

    /**
     * These are the two standard login hosts, exposed through getProductionInstanceUrl and
     * getSandboxInstanceUrl; the production one also forms the user-info URI.
     */
    private static final String PRODUCTION_INSTANCE_URL = "https://login.salesforce.com";
    private static final String SANDBOX_INSTANCE_URL = "https://test.salesforce.com";

    private static final String[] SCOPES = {"api", "refresh_token"};
    private static final String[] REQUIRED_AUTH_ATTRS = { "class", "oauth-client", "instanceurl" };
    /**
     * Both grants need instanceurl, since the endpoints are paths under it; a refresh also needs
     * the stored refresh token.
     */
    private static final String[]  REQUIRED_REFRESH_ATTRS = { "REFRESHTOKEN", "class", "oauth-client", "instanceurl" };

    /**
     * The token response also carries the instance URL the tokens belong to; it is returned as
     * instanceurl after both grants.
     */
    private static final String INSTANCE_URL_KEY = "instanceurl";

    /**
     * Unlike the fixed configs, custom domain support is set; getCapability returns null for
     * unlisted names such as the access-type flag.
     */
    private static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
        put(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
        put(Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true");
        put(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
        put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");
        put(Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true");
    }};

    @Override
    public String getClientID(String oauthEntity) {
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");

        // Only an oauth-client that OAuthServiceAppConfig.isDesktop accepts gets the ID; any other
        // non-empty value throws IllegalArgumentException naming it.
        if (OAuthServiceAppConfig.isDesktop(oauthEntity))
            return CLIENT_ID;
        throw new IllegalArgumentException("Unable to get client id from SalesforceOAuthConfig with invalid oauthClient "
                + oauthEntity);
    };

    @Override
    public String getClientSecret(String oauthEntity) {
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
        // Same rule as getClientID: a non-desktop oauth-client throws rather than receiving a
        // secret.
        if (OAuthServiceAppConfig.isDesktop(oauthEntity))
            return CLIENT_SECRET;
        throw new IllegalArgumentException("Unable to get client secret from SalesforceOAuthConfig with invalid oauthClient "
                + oauthEntity);
    }

    public String getProductionInstanceUrl() {
        return PRODUCTION_INSTANCE_URL;
    }

    public String getSandboxInstanceUrl() {
        return SANDBOX_INSTANCE_URL;
    }

    @Override
    public String[] getScopes() { return SCOPES; }

    @Override
    public String[] getRedirectUris(String oauthEntity) {return REDIRECT_URIS;}

    @Override
    public String getAuthUri() {
        return AUTH_URI;
    }

    @Override
    public String getTokenUri() {
        return TOKEN_URI;
    }

    /**
     * Built from getProductionInstanceUrl, so a subclass that overrides the instance URL (the mock
     * server config) moves the user-info endpoint with it.
     */
    @Override
    public String getUserInfoUri() {
        return getProductionInstanceUrl() + USERINFO_PATH;
    }

    @Override
    public String[] getRequiredAuthAttrs() { return REQUIRED_AUTH_ATTRS; }

    @Override
    public String[] getRequiredRefreshAttrs() {return REQUIRED_REFRESH_ATTRS; }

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
        // The base class returns a new set on each call, so adding to it here leaves the shared
        // mappings untouched.
        Set<String> requestedKeys = super.getRequestedOAuthKeys(requestType);
        // Added for every grant type: an authorization code request gives the five base keys plus
        // instanceurl, a refresh gives four, and any other grant gives just instanceurl.
        requestedKeys.add(INSTANCE_URL_KEY);
        return requestedKeys;
    }

    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        // Checked before the base lookup, because the base mappings lack instanceurl and would
        // return null for it; every other key goes to the base mappings.
        if (INSTANCE_URL_KEY.equals(tableauKey))
            return OAuthConstants.SALESFORCE_HTTP_RESPONSE_INSTANCE_URL;
        return super.convertTableauKeyToResponseKey(tableauKey);
    }
}
