/*
 * Supplies OAuth settings for a data source whose host varies per instance. The authorize and
 * token endpoints are bare paths, authorization needs an instance URL and role, and the capability
 * map declares custom-domain support. Client credentials go only to client entities that
 * OAuthServiceAppConfig accepts as desktop. Every other entity, and null or empty ones, causes an
 * IllegalArgumentException. Apart from the credential lookups, each accessor returns a static
 * field of this class.
 */
package com.vallalor.config;

import com.vallalor.nativeapi.OAuthServiceAppConfig;
import com.vallalor.utils.constants.Capabilities;

import java.util.HashMap;
import java.util.Map;

public class SnowflakeOAuthConfig extends CustomDomainOAuthConfig {
    // Setup for Client ID and Secrets
    // ================================
    private static final String CLIENT_ID = "ft6SocM2jZHRpNp8TxgWtEtX7wMOlw==";
    private static final String CLIENT_SECRET = "3tKEfvHp8H03p/ItIfLU5w8TgiRj+lBdbkEbnaHoAWN=";
    /**
     * A single loopback callback on one port, returned whatever entity is passed to
     * getRedirectUris.
     */
    private static final String[] REDIRECT_URIS = {"http://localhost:55555/Callback"};

    //Token Endpoints
    // ================================
    private static final String AUTH_URI = "/oauth/authorize";
    /**
     * Both endpoints are paths with no scheme or host, and instanceurl is required for both
     * authorization and refresh.
     */
    private static final String TOKEN_URI = "/oauth/token-request";

    /**
     * The only scope requested is refresh_token.
     */
    private static final String[] SCOPES = {"refresh_token"};
    private static final String[] REQUIRED_AUTH_ATTRS = { "instanceurl", "class", "oauth-client", "role" };
    /**
     * Refresh needs six attributes, including the client id and secret alongside the refresh token
     * and instance URL.
     */
    private static final String[]  REQUIRED_REFRESH_ATTRS = { "REFRESHTOKEN", "class", "instanceurl", "oauth-client", "CLIENTID", "CLIENTSECRET" };


    private static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
        put(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
        put(Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true");
        put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");
        put(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
        // Declares loopback redirects with the http scheme as supported, matching the http
        // callback above.
        put(Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS, "true");
    }};

    @Override
    public String getClientID(String oauthEntity) {
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");

        // The entity must pass the desktop check; any other non-empty entity throws instead of
        // receiving a credential.
        if (OAuthServiceAppConfig.isDesktop(oauthEntity))
            return CLIENT_ID;
        throw new IllegalArgumentException("Unable to get client id from SnowflakeOAuthConfig with invalid oauthClient "
                + oauthEntity);
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
        // Same rule as getClientID: only a desktop entity receives the secret.
        if (OAuthServiceAppConfig.isDesktop(oauthEntity))
            return CLIENT_SECRET;
        throw new IllegalArgumentException("Unable to get client secret from SnowflakeOAuthConfig with invalid oauthClient "
                + oauthEntity);
    }

    @Override
    public String[] getScopes() { return SCOPES; }


    @Override
    public String[] getRedirectUris(String oauthEntity) {return REDIRECT_URIS;}

    @Override
    public String getAuthUri() {
        // authorizeEndpoint
        return AUTH_URI;
    }

    @Override
    public String getTokenUri() {
        // tokenServiceEndpoint

        return TOKEN_URI;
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
        // Returns null for capabilities not listed above, which the registry's getCapability turns
        // into the string false.
        return CAPABILITIES.get(capability);
    }
}
