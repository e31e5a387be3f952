/*
 * Checks that a cancel made while no Google login runs still ends the next login, stops that
 * login's code receiver, and is not carried over into the login after it.
 */
package com.vallalor.googlerequestors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.ErrorMessageStrings;
import com.vallalor.utils.receivers.AuthenticationCodeReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class GoogleRequestorTest {
  @Test
  public void aCancelBeforeTheBrowserOpensStopsTheReceiverAndEndsThatLoginAlone() throws Exception {
    // Collects each receiver the requestor creates, so the test can look at the first one after
    // its login ends.
    List<AuthenticationCodeReceiver> receivers = new ArrayList<>();
    GoogleRequestor requestor = new GoogleRequestor() {
      @Override
      protected AuthenticationCodeReceiver createAuthenticationCodeReceiver(IOAuthConfig oauthConfig) {
        AuthenticationCodeReceiver receiver = super.createAuthenticationCodeReceiver(oauthConfig);
        receivers.add(receiver);
        return receiver;
      }

      @Override
      protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
        super.onAuthorization(authorizationUrl);
        // Any login that gets this far ends here with an IOException.
        throw new IOException("the browser is open");
      }
    };
    Map<String, String> attrs = new HashMap<>(Map.of("class", "bigquery", "oauth-client", "desktop"));
    // With no login running, cancelLogin throws CancellationException, but the cancel still ends
    // the next getOAuthTokens.
    assertThrows(CancellationException.class, requestor::cancelLogin);
    assertThrows(CancellationException.class, () -> requestor.getOAuthTokens(attrs));
    // A stopped receiver answers at once; one still listening would time out.
    assertEquals(ErrorMessageStrings.REQUEST_CANCELLED_MSG, receivers.get(0).waitForResponse(0).get("error"));
    // The cancel has been used up, so this login reaches the override and fails there.
    assertThrows(IOException.class, () -> requestor.getOAuthTokens(attrs));
  }
}
