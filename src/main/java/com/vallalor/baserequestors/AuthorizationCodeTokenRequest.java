/*
 * Builds and runs the token request that trades an authorization code for tokens. The nested
 * builder holds what TokenRequestBuilder collects (transport, token URL, redirect uri, code and
 * client authentication) plus an optional PKCE verifier. build creates the request, adds the
 * shared parameters and then adds the verifier. execute delegates to the Google client library and
 * marks the returned response with its grant type before handing it back.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;

/**
 * The authorization code grant. Its response is tagged with the grant type, which selects the
 * token keys read from it.
 */
public class AuthorizationCodeTokenRequest extends com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest
{
  /**
   * Private, so a request can only be created through the builder, which adds the client
   * authentication and parameters.
   */
  private AuthorizationCodeTokenRequest(HttpTransport transport,
                                        JsonFactory jsonFactory,
                                        GenericUrl tokenUrl,
                                        String code)
  {
    super(transport, jsonFactory, tokenUrl, code);
  }

  @Override
  public TokenResponse execute() throws IOException
  {
    TokenResponse response = super.execute();
    // The tag is written only after a successful call; if super.execute throws, the exception
    // passes up and no response is returned.
    response.set(OAuthConstants.HTTP_REQUEST_GRANT_TYPE, OAuthConstants.GrantType.AUTHORIZATION_CODE);
    return response;
  }

  public static class AuthorizationCodeTokenRequestBuilder extends TokenRequestBuilder
  {
    private String m_codeVerifier;

    public AuthorizationCodeTokenRequestBuilder(HttpTransport transport,
                                                JsonFactory jsonFactory,
                                                GenericUrl tokenUrl,
                                                String redirectUri,
                                                String code)
    {
      super(transport, jsonFactory, tokenUrl, redirectUri, code);
    }

    public void setBasicAuthentication(GoogleClientSecrets clientSecrets)
    {
      // This writes the same authentication field as the other setters, so whichever setter runs
      // last wins.
      setBasicAuthentication(clientSecrets.getDetails().getClientId(), clientSecrets.getDetails().getClientSecret());
    }

    /**
     * The PKCE verifier whose challenge was sent with the authorization request.
     */
    public void setCodeVerifier(String codeVerifier)
    {
      m_codeVerifier = codeVerifier;
    }

    @Override
    public AuthorizationCodeTokenRequest build()
    {
      AuthorizationCodeTokenRequest request = addCommonParameters(
        new AuthorizationCodeTokenRequest(m_transport, m_jsonFactory, m_tokenUrl, m_grantValue));
      // Only null skips the parameter; an empty verifier is still sent.
      if (m_codeVerifier != null)
      {
        request.set(OAuthConstants.HTTP_REQUEST_CODE_VERIFIER, m_codeVerifier);
      }
      return request;
    }
  }
}
