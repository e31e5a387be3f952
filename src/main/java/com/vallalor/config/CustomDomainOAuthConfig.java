package com.vallalor.config;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the configs whose auth and token endpoints are paths under the caller's instanceurl.
 * Subclasses give the client, the endpoint paths, scopes, required attributes and capabilities;
 * the token-response key mappings are shared here.
 */
public abstract class CustomDomainOAuthConfig implements IOAuthConfig {

    /**
     * Keys are the names used inside the app and values are the field names in the token response.
     * A custom-domain token response carries the username itself.
     */
    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>() {{
        // Private and static, so every subclass shares it. A subclass adds keys by overriding
        // getRequestedOAuthKeys and convertTableauKeyToResponseKey, as SalesforceOAuthConfig does.
        put("ACCESSTOKEN", "access_token");
        put("REFRESHTOKEN", "refresh_token");
        put("access-token-issue-time", "issued_at");
        put("access-token-expires-in", "expires_in");
        put("username", "username");
    }};
    /**
     * A refresh response is mapped without a refresh token, so the refresh token obtained at
     * authorization is kept.
     */
    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>() {{
        // username is not read after a refresh either.
        put("ACCESSTOKEN", "access_token");
        put("access-token-issue-time", "issued_at");
        put("access-token-expires-in", "expires_in");
    }};

    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        // The authorization mappings win; the refresh mappings answer only for keys they lack, and
        // an unknown key yields null.
        return ACCESS_TOKEN_RESPONSE_MAPPINGS.getOrDefault(tableauKey, REFRESH_TOKEN_RESPONSE_MAPPINGS.get(tableauKey));
    }

    /**
     * Returns a fresh copy, so callers may change the set. Other grant types get an empty set.
     */
    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        // The copy lets subclasses add keys to the result without touching the shared maps. A null
        // requestType throws NullPointerException.
        switch (requestType) {
            case AUTHORIZATION_CODE: return new HashSet<>(ACCESS_TOKEN_RESPONSE_MAPPINGS.keySet());
            case REFRESH_TOKEN: return new HashSet<>(REFRESH_TOKEN_RESPONSE_MAPPINGS.keySet());
        }

        return new HashSet<>();
    }

    /**
     * There is no generic user-info endpoint for a custom domain, as the token response carries
     * the username; subclasses with one override this.
     */
    @Override
    public String getUserInfoUri() {
        // Callers must handle a null result here.
        return null;
    }
}
