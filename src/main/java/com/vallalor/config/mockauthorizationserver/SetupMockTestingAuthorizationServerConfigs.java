package com.vallalor.config.mockauthorizationserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SetupMockTestingAuthorizationServerConfigs {
    // This is used to set up the mock/testing authorization server.
    // The setUp function returns the parsed clients config JSON, which is a JSONObject.
    // The mock testing server has certain expectations, so we need to make sure that those clients
    // have the necessary config values desired.

    private static final String SALESFORCE_TESTING_CLIENTS_JSON = "mockserver/Salesforce_TestingClients.json";
    // this is a mapping from NewDataSourceClass to the cofig json for the dev clients for testing with the local authorization mock server
    public static final Map<String, String> S_DS_TO_MOCK_SETUP_FILE = new HashMap<String, String>() {{
        put("salesforce", SetupMockTestingAuthorizationServerConfigs.SALESFORCE_TESTING_CLIENTS_JSON);
    }};

    /**
     * The dbClass argument is not used: the Salesforce clients file is always loaded, whatever
     * class is passed, and S_DS_TO_MOCK_SETUP_FILE is not consulted.
     */
    public static JSONObject setUp(String dbClass) throws IOException, ParseException {
        // The desired file to setup the client config values from:
        ClassLoader classLoader = SetupMockTestingAuthorizationServerConfigs.class.getClassLoader();
        // Returns null when the resource is not on the classpath, which then fails inside the
        // reader below rather than as IOException.
        InputStream in = classLoader.getResourceAsStream(SALESFORCE_TESTING_CLIENTS_JSON);

        JSONParser parser = new JSONParser();
        // The stream is read with the platform default charset and closed after parsing.
        try (InputStreamReader reader = new InputStreamReader(in)) {
            // A top-level JSON array or value would fail this cast with ClassCastException.
            return (JSONObject) parser.parse(reader);
        }
    }

}
