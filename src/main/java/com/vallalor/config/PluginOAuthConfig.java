package com.vallalor.config;

import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.ErrorMessageStrings;
import com.vallalor.utils.constants.OAuthConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OAuth config a plugin connector registers at run time as XML, unmarshalled by
 * OAuthConfigRegistry after validation against xsd/oauthConfig.xsd. The schema makes every element
 * required except userInfoUri and instanceUrlValidationRegex, so the other getters never return
 * null. Only desktop client values are carried.
 */
@XmlRootElement(name = "pluginOAuthConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginOAuthConfig implements IOAuthConfig {

    /**
     * JAXB does not bind static fields, so the logger and the host list stay out of the XML.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(PluginOAuthConfig.class);

    /**
     * Hosts a desktop redirect URI may point at.
     */
    private static final List<String> LOOPBACK_HOSTS = Arrays.asList("localhost", "127.0.0.1", "[::1]");

    /**
     * With field access, every non-static field is bound to an element of its own name, whether it
     * is annotated or not.
     */
    private String clientIdDesktop;
    private String clientSecretDesktop;

    /**
     * Starts empty, so a file without the wrapper element gives an empty list rather than null.
     */
    @XmlElementWrapper(name = "redirectUrisDesktop")
    @XmlElement(name = "uri")
    private List<String> redirectUrisDesktop = new ArrayList<>();

    private String authUri;
    private String tokenUri;
    private String userInfoUri;

    @XmlElementWrapper(name = "scopes")
    @XmlElement(name = "scope")
    private List<String> scopes = new ArrayList<>();

    @XmlElementWrapper(name = "requiredAuthAttrs")
    @XmlElement(name = "attr")
    private List<String> requiredAuthAttrs = new ArrayList<>();

    @XmlElementWrapper(name = "requiredRefreshAttrs")
    @XmlElement(name = "attr")
    private List<String> requiredRefreshAttrs = new ArrayList<>();

    // Maps are written as <entry><key>..</key><value>..</value></entry> elements.
    private Map<String, String> capabilities = new HashMap<>();
    private Map<String, String> accessTokenResponseMaps = new HashMap<>();
    private Map<String, String> refreshTokenResponseMaps = new HashMap<>();

    private String instanceUrlValidationRegex;

    /**
     * True when every desktop redirect URI is an http URL on a loopback host, so the login
     * callback can only reach a receiver on this machine.
     */
    public boolean isRedirectUrlValidForDesktop() {
        // An empty list passes, since there is no URI to fail.
        for (String redirectUri : redirectUrisDesktop) {
            try {
                URI uri = new URI(redirectUri);
                // The scheme comparison ignores case and the host is lowercased, so LOCALHOST
                // passes. java.net.URI returns an IPv6 host with its brackets, hence "[::1]" in
                // the list. A URI without a parseable host gives null and is rejected. Port and
                // path are not checked.
                if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                        || !LOOPBACK_HOSTS.contains(uri.getHost().toLowerCase())) {
                    LOGGER.error("Redirect uri is not an http loopback url: " + redirectUri);
                    return false;
                }
            } catch (URISyntaxException e) {
                LOGGER.error(String.format(ErrorMessageStrings.RESOLVE_URL_FAILURE, redirectUri), e);
                return false;
            }
        }
        return true;
    }

    /**
     * oauthEntity is ignored. Unlike the fixed configs, null or empty is not rejected.
     */
    @Override
    public String getClientID(String oauthEntity) {
        return clientIdDesktop;
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        return clientSecretDesktop;
    }

    /**
     * toArray copies, so callers may change the result without changing the config.
     */
    @Override
    public String[] getScopes() {
        return scopes.toArray(new String[0]);
    }

    @Override
    public String[] getRedirectUris(String oauthEntity) {
        return redirectUrisDesktop.toArray(new String[0]);
    }

    @Override
    public String getAuthUri() {
        return authUri;
    }

    @Override
    public String getTokenUri() {
        return tokenUri;
    }

    @Override
    public String getUserInfoUri() {
        return userInfoUri;
    }

    @Override
    public String[] getRequiredAuthAttrs() {
        return requiredAuthAttrs.toArray(new String[0]);
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return requiredRefreshAttrs.toArray(new String[0]);
    }

    /**
     * The live map is returned, so writes through it change what getCapability answers.
     */
    @Override
    public Map<String, String> getCapabilities() {
        return capabilities;
    }

    @Override
    public String getCapability(String capability) {
        return capabilities.get(capability);
    }

    /**
     * Returns a fresh copy, so callers may change the set.
     */
    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        // A null requestType throws NullPointerException in the switch.
        switch (requestType) {
            case AUTHORIZATION_CODE: return new HashSet<>(accessTokenResponseMaps.keySet());
            case REFRESH_TOKEN: return new HashSet<>(refreshTokenResponseMaps.keySet());
        }

        return new HashSet<>();
    }

    /**
     * A key found in neither map yields null.
     */
    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        // The authorization mappings win; the refresh mappings answer only for keys they lack.
        return accessTokenResponseMaps.getOrDefault(tableauKey, refreshTokenResponseMaps.get(tableauKey));
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return instanceUrlValidationRegex;
    }
}
