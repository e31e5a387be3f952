/*
 * Maps data source class names to their OAuth configuration objects, starting from a fixed set of
 * built-in entries and adding XML-defined plugin entries at runtime. Plugin registration parses
 * the XML through a SAX reader that rejects DOCTYPE declarations. It validates the XML against a
 * classpath schema while unmarshalling it and checks its desktop redirect URL, and only then
 * stores it in the shared public map. Lookups first turn cloud-file class names into their
 * provider name. They then read either the regular map or, when a system property is true, a
 * separate map of mock authorization-server overrides. Capability queries go through the same
 * lookup and fall back to the string false.
 */
package com.vallalor.config;

import com.vallalor.config.mockauthorizationserver.MockAuthorizationServerSalesforceOAuthConfig;
import com.vallalor.googlerequestors.BigQueryOAuthConfig;
import com.vallalor.googlerequestors.GoogleAnalyticsOAuthConfig;
import com.vallalor.googlerequestors.GoogleDriveOAuthConfig;
import com.vallalor.googlerequestors.GoogleSheetsOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.DatasourceClassNames;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OAuthConfigRegistry {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(OAuthConfigRegistry.class);

    /**
     * Shared, mutable registry keyed by data source class name. registerPluginOAuthConfig adds to
     * it after startup, and each key holds one config instance that every lookup for that key
     * returns.
     */
    public final static Map<String, IOAuthConfig> S_DS_TO_CONFIG =
            new HashMap<String, IOAuthConfig>() {
                {
                    put("snowflake", new SnowflakeOAuthConfig());
                    put("salesforce", new SalesforceOAuthConfig());
                    put("bigquery", new BigQueryOAuthConfig());
                    put("google-analytics", new GoogleAnalyticsOAuthConfig());
                    put("google-sheets", new GoogleSheetsOAuthConfig());
                    put("box", new BoxOAuthConfig());
                    put("dropbox", new DropboxOAuthConfig());
                    put("onedrive", new OneDriveOAuthConfig());
                    put("googledrive", new GoogleDriveOAuthConfig());
                    put("azuredatalakestoragegen2", new AzureDataLakeStorageGen2OAuthConfig());
                }
            };
    /**
     * Replaces the regular map in getOAuthConfig when the system property is true. With its single
     * entry, any other class name makes the lookup throw while that property is on.
     */
    private final static Map<String, IOAuthConfig> S_DS_TO_MOCK_CONFIG =
            new HashMap<String, IOAuthConfig>() {
                {
                    put("salesforce", new MockAuthorizationServerSalesforceOAuthConfig());
                }
            };



    /*
    Add a PluginOAuthConfig to allow for the setting of a PluginOAuthConfig in an online connector. If the class is already registered, it is skipped and true is returned.
    Inputs
    dbClass (string): the registered name of the plugin
    oauthConfig: the raw xml string provided by the plugin. The string structure must adhere to the oauthconfig.xsd
    Returns
    True if the class was added property
    It can fail if the xml provided is not valid with the schema.
     */
    public static boolean registerPluginOAuthConfig(String dbClass, String oauthConfig) {
        // Checked before any parsing, so XML passed for an existing key is neither validated nor
        // stored and cannot replace a built-in entry.
        if (S_DS_TO_CONFIG.containsKey(dbClass)) {
            LOGGER.info("OAuth Plugin class  " + dbClass + " is already registered, skipping.");
            return true;
        } else {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Disable external entities
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // With DOCTYPE declarations rejected, plugin XML containing one fails in parsing
                // with a SAXException, which is caught below and yields false.
                spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // Wrapping the configured reader in a SAXSource makes the unmarshaller parse
                // through it instead of its own parser, so the features set above apply to the
                // plugin XML.
                Source xmlSource = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(oauthConfig)));
                // A new JAXB context bound only to PluginOAuthConfig is built on every call.
                JAXBContext jaxbContext = JAXBContext.newInstance(PluginOAuthConfig.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

                ClassLoader classLoader = OAuthConfigRegistry.class.getClassLoader();
                SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema oAuthConfigSchema;
                try (InputStream in = classLoader.getResourceAsStream("xsd/oauthConfig.xsd")) {
                    // The schema is loaded from the classpath on every registration, and the stream
                    // closed. If the resource is missing, the input stream is null and newSchema
                    // fails with a SAXException, so every plugin registration returns false.
                    oAuthConfigSchema = sf.newSchema(new StreamSource(in));
                }

                // With the schema attached, a document that breaks it makes unmarshal throw a
                // JAXBException, so nothing is stored and false is returned.
                jaxbUnmarshaller.setSchema(oAuthConfigSchema);
                // The cast expects the root element to map to PluginOAuthConfig, and schema
                // validation runs inside this same call.
                PluginOAuthConfig config = (PluginOAuthConfig) jaxbUnmarshaller.unmarshal(xmlSource);
                // A config that passes the schema can still be refused here; it is logged and not
                // stored.
                if (!config.isRedirectUrlValidForDesktop()) {
                    LOGGER.error(String.format("Failed to validate the redirect uri for class: %s.", dbClass));
                    return false;
                }
                // Reached only after both schema validation and the redirect check pass, so a
                // failed registration leaves the map unchanged and a later call for the same key
                // still gets a full attempt.
                S_DS_TO_CONFIG.put(dbClass, config);
                return true;
            } catch (ParserConfigurationException | SAXException | JAXBException | IOException e) {
                // Every parser, schema-loading, stream or unmarshalling failure ends here and
                // falls through to return false, so none of these exceptions reaches the caller.
                LOGGER.error("Error registering oauth-config(xml) for plugin connector: " + dbClass,  e);
            }

            return false;
        }
    }



    /**
     * Throws NoSuchElementException rather than returning null when the chosen map has no entry.
     */
    public static IOAuthConfig getOAuthConfig(String dsClass) {

        // Cloud-file class names are turned into their provider name first, so the map is searched
        // by provider key and not by the full class name.
        if (DatasourceClassNames.isValidCloudFileClass(dsClass)) {
            dsClass = DatasourceClassNames.getCloudfileProviderFromClassName(dsClass);
        }

        // We need to get the testing authorization overriddden mock server instead of the actual one
        if (Boolean.parseBoolean(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))) {
            // Reached only when the property reads true, ignoring case; an unset property parses
            // as false. The regular map is not consulted here, so a class with only a regular
            // config still fails.
            LOGGER.info("Attempting to get the testing-oauth-authorization-server overrides for: " + dsClass);
            IOAuthConfig config = S_DS_TO_MOCK_CONFIG.get(dsClass);

            if (config == null) {
                String exceptionMsg = "There was an error in trying to get the testing mock server " +
                        " values for: " + dsClass + " there may not be a mock server class set up for the connector, or the appoption may have been set by accident." +
                        "Please request a class which does have a valid mock server override, " +
                        " or disable the system property.";
                LOGGER.error(exceptionMsg);
                throw new NoSuchElementException(exceptionMsg);
            }
            return config;
        } else {
            // Plugin configs registered at runtime are found here as well, since they share this
            // map.
            IOAuthConfig config = S_DS_TO_CONFIG.get(dsClass);
            if (config == null)
                throw new NoSuchElementException("The given class: " +
                        dsClass + " does not have a configuration for oauth.");
            return config;
        }
    }

    /**
     * Consults only the regular map after the same cloud-file name conversion; the mock property
     * does not change the answer.
     */
    public static boolean hasOAuthConfig(String dsClass) {
        if (DatasourceClassNames.isValidCloudFileClass(dsClass)) {
            dsClass = DatasourceClassNames.getCloudfileProviderFromClassName(dsClass);
        }

        return S_DS_TO_CONFIG.containsKey(dsClass);
    }

    /**
     * An unknown class still throws from getOAuthConfig. Only a missing capability on a known
     * config becomes the string false, e.g. asking OneDriveOAuthConfig for
     * OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN gets null from its map and returns false.
     */
    public static String getCapability(String dbClass, String cap) {
        IOAuthConfig config = getOAuthConfig(dbClass);
        String result = config.getCapability(cap);
        return result != null ? result : "false";
    }
}
