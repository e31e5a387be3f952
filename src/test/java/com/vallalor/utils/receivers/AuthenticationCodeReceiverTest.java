/*
 * Tests how the code receiver waits and stops, and checks that the fixed-ports receiver gives up
 * when every configured port is taken. startReceiver gives the first two tests a plain receiver on
 * localhost with path /Callback, and each of them ends by stopping it.
 */
package com.vallalor.utils.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.utils.constants.ErrorMessageStrings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class AuthenticationCodeReceiverTest
{
  private static AuthenticationCodeReceiver startReceiver() throws IOException
  {
    // Port -1 leaves the port open to choice, as GenericOAuthReceiver also does for any free port.
    AuthenticationCodeReceiver receiver = new AuthenticationCodeReceiver("localhost", -1, "/Callback");
    receiver.startServer();
    return receiver;
  }

  @Test
  public void waitTimesOutWhenNobodyCalls() throws Exception
  {
    AuthenticationCodeReceiver receiver = startReceiver();
    try
    {
      // Nothing calls the receiver, so a 50 ms wait ends in TimeoutException.
      assertThrows(TimeoutException.class, () -> receiver.waitForResponse(50));
    }
    finally
    {
      // Stopping in finally frees the port even when the assertion fails.
      receiver.stop();
    }
  }

  @Test
  public void stopEndsAPendingWaitWithAnError() throws Exception
  {
    AuthenticationCodeReceiver receiver = startReceiver();
    // Stops the receiver 100 ms into a wait of up to 5000 ms; the wait then returns a map with the
    // cancel message under error instead of throwing.
    Thread stopper = new Thread(() -> {
      try
      {
        Thread.sleep(100);
        receiver.stop();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    stopper.start();
    Map<String, String> result = receiver.waitForResponse(5000);
    stopper.join();
    assertEquals(ErrorMessageStrings.REQUEST_CANCELLED_MSG, result.get("error"));
  }

  @Test
  public void fixedPortsReceiverFailsWhenAllPortsAreBusy() throws Exception
  {
    assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("rules-fixed-ports",
      "<pluginOAuthConfig><clientIdDesktop>id</clientIdDesktop><clientSecretDesktop>s</clientSecretDesktop>"
      + "<redirectUrisDesktop><uri>http://localhost:55591/Callback</uri><uri>http://localhost:55592/Callback</uri>"
      + "</redirectUrisDesktop><authUri>http://localhost/auth</authUri><tokenUri>http://localhost/token</tokenUri>"
      + "<scopes/><requiredAuthAttrs/><requiredRefreshAttrs/><capabilities/><accessTokenResponseMaps/>"
      + "<refreshTokenResponseMaps/></pluginOAuthConfig>"));
    InetAddress localhost = InetAddress.getByName("localhost");
    // Both configured ports are held on localhost, so each start attempt fails and startServer
    // throws once the last port is tried; try-with-resources releases the ports afterwards.
    try (ServerSocket first = new ServerSocket(55591, 1, localhost);
         ServerSocket second = new ServerSocket(55592, 1, localhost))
    {
      FixedPortsAuthenticationCodeReceiver receiver = new FixedPortsAuthenticationCodeReceiver(
        "localhost", "/Callback", OAuthConfigRegistry.getOAuthConfig("rules-fixed-ports"));
      assertThrows(IOException.class, receiver::startServer);
    }
  }
}
