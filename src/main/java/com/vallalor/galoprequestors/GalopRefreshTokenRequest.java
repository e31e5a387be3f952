package com.vallalor.galoprequestors;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.vallalor.utils.HttpsProxyHelper;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the proxy for a new access token with the connection's refresh token.
 */
public class GalopRefreshTokenRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalopRefreshTokenRequest.class);

    /**
     * Held as given and read only in execute, so changes made to the map before then are sent.
     */
    private final Map<String, String> m_attributes;
    private final URI m_uri;

    public GalopRefreshTokenRequest(Map<String, String> attributes, URI uri) {
        m_attributes = attributes;
        m_uri = uri;
    }

    /**
     * POSTs the refresh token as a form to the proxy.
     * @return the proxy's response, whose body is the JSON of the new tokens.
     * @throws IOException the request failed or the proxy answered with an error status.
     */
    public HttpResponse execute() throws IOException {
        Map<String, String> form = new HashMap<>();
        // The token is read from the app's REFRESHTOKEN key and sent under the provider's refresh
        // token field name.
        form.put(OAuthConstants.HTTP_RESPONSE_REFRESHTOKEN, m_attributes.get("REFRESHTOKEN"));

        // The log names no token value.
        LOGGER.info("Sending refresh token request to the proxy.");
        HttpRequest request = HttpsProxyHelper.getHttpTransport().createRequestFactory()
                .buildPostRequest(new GenericUrl(m_uri), new UrlEncodedContent(form));
        // The caller owns the returned response and must read or disconnect it to release the
        // connection.
        return request.execute();
    }
}
