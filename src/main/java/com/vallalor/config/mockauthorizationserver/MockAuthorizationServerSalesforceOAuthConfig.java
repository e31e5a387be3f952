/*
 * Supplies Salesforce OAuth settings from a mock test server's client JSON instead of the parent
 * config's values. The constructor loads the "DefaultClient" object once, only when the
 * oauthserver.useMockTestingAuthorizationServer system property reads "true". Every overridden
 * getter then reads from that object, except the fixed relative auth and token paths and the mock
 * flag.
 */
package com.vallalor.config.mockauthorizationserver;

import com.vallalor.config.SalesforceOAuthConfig;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockAuthorizationServerSalesforceOAuthConfig extends SalesforceOAuthConfig {
    // Use this config if you are running against the mock testing oauth server.

    private JSONObject m_mockTestingServer;

    private static final Logger LOGGER = LoggerFactory.getLogger(MockAuthorizationServerSalesforceOAuthConfig.class);

    public MockAuthorizationServerSalesforceOAuthConfig() {
        // Read in the clients configuration json to get the properties of our test clients.
        if (Boolean.valueOf(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))) {
            try {
                LOGGER.info("Detected we are running with the use mock server flag turned on.");
                // setUp parses the testing clients JSON resource, and only its DefaultClient entry
                // is kept. If parsing fails, the error is logged and the field stays null, yet the
                // getters below dereference it without a check.
                m_mockTestingServer = (JSONObject) SetupMockTestingAuthorizationServerConfigs.setUp("salesforce").get("DefaultClient");
            } catch (IOException | ParseException e) {
                LOGGER.error("Error in setting up the mock server configs", e);
            }
        }
        LOGGER.info("The use mock testing auth server flag was not set, or there was an error, using the real salesforce config.");
    }

    @Override
    public String getClientID(String oauthEntity) {
        LOGGER.info("Using the mock testing server values for client id.");
        return (String) m_mockTestingServer.get("client_id");
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        LOGGER.info("Using the mock testing server values for client secret.");
        return (String) m_mockTestingServer.get("client_secret");
    }

    @Override
    public String[] getScopes() {
        LOGGER.info("Using the mock testing server values for scope.");
        // The comma list is split without trimming, so "api,refresh_token" gives two scopes, while
        // "api, refresh_token" keeps a leading space on the second.
        return ((String) m_mockTestingServer.get("scope")).split(",");
    }

    @Override
    public String[] getRedirectUris(String oauthEntity) {
        LOGGER.info("Using the mock server overwritten values for redirectUri instead.");
        // The mock client has a single redirect URI, so the array always has one element.
        return new String[] {(String) m_mockTestingServer.get("redirect_uri")};
    }

    @Override
    public String getAuthUri() {
        // These are bare relative paths, unlike full URLs, so they only resolve against the mock
        // server's base address.
        return "/auth";
    }

    @Override
    public String getTokenUri() {
        return "/token";
    }

    @Override
    public String getSandboxInstanceUrl() {
        return (String) m_mockTestingServer.get("instance_url");
    }

    @Override
    public String getProductionInstanceUrl() {
        // Sandbox and production both map to the same instance_url entry.
        return (String)m_mockTestingServer.get("instance_url");
    }

    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        Set<String> requestedKeys = super.getRequestedOAuthKeys(requestType);
        // remove the requested key for invalid_request_attrs
        String[] remove = ((String) m_mockTestingServer.get("invalid_request_attrs")).split(",");
        // Keys named in invalid_request_attrs are dropped from the set returned by super. For
        // example, "a,b" removes both "a" and "b" from the requested keys.
        requestedKeys.removeAll(Arrays.asList(remove));
        return requestedKeys;
    }

    @Override
    public boolean isUsingMockServerValues() {
        return true;
    }

}
