/*
 * Supplies fixed Box OAuth settings through IOAuthConfig: endpoints, one scope, three loopback
 * redirect URIs, required attributes, capabilities and the token-response key mappings. Everything
 * is a static constant, so each getter returns the same shared object on every call. The two
 * mappings feed getRequestedOAuthKeys, which chooses by grant type, and
 * convertTableauKeyToResponseKey. No PKCE capability is set.
 */
package com.vallalor.config;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fixed Box OAuth settings. Every oauth-client value other than null or empty receives the same
 * client ID and secret.
 */
public class BoxOAuthConfig implements IOAuthConfig {

    // Setup for Client ID and Secrets
    // ================================
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Three fixed loopback ports are listed, which matches the fixed-port-in-callback capability
     * below.
     */
    private static final String[] REDIRECT_URIS = {"http://localhost:55560/Callback",
            "http://localhost:55561/Callback",
            "http://localhost:55562/Callback"};
    private static final String AUTH_URI = "https://account.box.com/api/oauth2/authorize";
    private static final String TOKEN_URI = "https://api.box.com/oauth2/token";


    private static final String[] SCOPES = {"root_readonly"};

    private static final String[] REQUIRED_AUTH_ATTRS = {"class", "oauth-client"};
    /**
     * These are the authorization attributes plus the stored refresh token.
     */
    private static final String[]  REQUIRED_REFRESH_ATTRS = { "REFRESHTOKEN", "class",  "oauth-client"};
    /**
     * Keys are the names used inside the app and values are the field names in the token response.
     * The username comes from login, which belongs to the user-info response rather than the
     * token response.
     */
    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>() {{
        put("ACCESSTOKEN", "access_token");
        put("REFRESHTOKEN", "refresh_token");
        put("access-token-issue-time", "issued_at");
        put("access-token-expires-in", "expires_in");
        put("username", "login");
    }};
    /**
     * After a refresh only the access token and its timing are requested, not a new refresh token
     * or username.
     */
    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>(){{
        put("ACCESSTOKEN", "access_token");
        put("access-token-issue-time", "issued_at");
        put("access-token-expires-in", "expires_in");
    }};


    /**
     * Only two capabilities are set, so getCapability returns null for the PKCE ones and for any
     * other unlisted name.
     */
    private static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
        put(Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true");
        put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");
    }};

    private static final String USERINFO_URI = "https://api.box.com/2.0/users/me";

    @Override
    public String convertTableauKeyToResponseKey(String tableauKey){
        // The access mappings are looked up first and already hold every refresh key with the same
        // value. For example, username gives login, REFRESHTOKEN gives refresh_token, and an
        // unmapped key gives null.
        return ACCESS_TOKEN_RESPONSE_MAPPINGS.getOrDefault(tableauKey, REFRESH_TOKEN_RESPONSE_MAPPINGS.get(tableauKey));
    }


    @Override
    public String getClientID(String oauthEntity) {
        // The argument is only checked: every non-empty value gets the same ID, and null or empty
        // throws IllegalArgumentException.
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
        return CLIENT_ID;
    };
    @Override
    public String getClientSecret(String oauthEntity) {
        if (oauthEntity == null || oauthEntity.isEmpty()) throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
        return CLIENT_SECRET;
    }

    @Override
    public String[] getScopes() { return SCOPES; }

    /**
     * Ignores oauth-client and returns the shared array itself rather than a copy.
     */
    @Override
    public String[] getRedirectUris(String oauthEntity) {return REDIRECT_URIS;}

    @Override
    public String getAuthUri() {
        return AUTH_URI;
    }

    @Override
    public String getTokenUri() {return TOKEN_URI; }

    @Override
    public String[] getRequiredAuthAttrs() { return REQUIRED_AUTH_ATTRS; }

    @Override
    public String[] getRequiredRefreshAttrs() {return REQUIRED_REFRESH_ATTRS; }

    @Override
    public Map<String, String> getCapabilities() {
        // The shared static map is returned, so any change a caller makes is seen by all later
        // callers.
        return CAPABILITIES;
    }

    @Override
    public String getCapability(String capability) {
        return CAPABILITIES.get(capability);
    }

    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        // A null grant type throws NullPointerException here; each handled case returns a fresh
        // set.
        switch (requestType) {
            case AUTHORIZATION_CODE: return new HashSet<>(ACCESS_TOKEN_RESPONSE_MAPPINGS.keySet());
            case REFRESH_TOKEN: return new HashSet<>(REFRESH_TOKEN_RESPONSE_MAPPINGS.keySet());
        }

        return new HashSet<>();
    }

    @Override
    public String getUserInfoUri() {
        return USERINFO_URI;
    }
}
