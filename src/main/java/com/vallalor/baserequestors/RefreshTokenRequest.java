/*
 * Builds and runs the token request that trades a refresh token for a new access token, in the
 * same way as the authorization code request. The builder passes the refresh token as the grant
 * value and adds the shared client authentication and redirect uri, and execute tags the response
 * with its grant type.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;

/**
 * The refresh token grant. Its response is tagged with the grant type, which selects the token
 * keys read from it.
 */
public class RefreshTokenRequest extends com.google.api.client.auth.oauth2.RefreshTokenRequest
{
  /**
   * Private, so only the builder can create the request.
   */
  private RefreshTokenRequest(HttpTransport transport,
                              JsonFactory jsonFactory,
                              GenericUrl tokenUrl,
                              String refreshToken)
  {
    super(transport, jsonFactory, tokenUrl, refreshToken);
  }

  @Override
  public TokenResponse execute() throws IOException
  {
    TokenResponse response = super.execute();
    // The tag is added after the call returns, so a thrown error leaves nothing tagged.
    response.set(OAuthConstants.HTTP_REQUEST_GRANT_TYPE, OAuthConstants.GrantType.REFRESH_TOKEN);
    return response;
  }

  public static class RefreshTokenRequestBuilder extends TokenRequestBuilder
  {
    public RefreshTokenRequestBuilder(HttpTransport transport,
                                      JsonFactory jsonFactory,
                                      GenericUrl tokenUrl,
                                      String redirectUri,
                                      String refreshToken)
    {
      super(transport, jsonFactory, tokenUrl, redirectUri, refreshToken);
    }

    @Override
    public RefreshTokenRequest build()
    {
      // Unlike the authorization code builder, this adds no PKCE verifier.
      return addCommonParameters(new RefreshTokenRequest(m_transport, m_jsonFactory, m_tokenUrl, m_grantValue));
    }
  }
}
