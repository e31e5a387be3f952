package com.vallalor.utils.receivers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallalor.utils.constants.ErrorMessageStrings;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loopback HTTP server that the browser is redirected to at the end of a login. The decoded query
 * parameters of the first request on the callback path are the result of waitForResponse; stop()
 * ends a wait still in progress with an "error" entry instead.
 */
public class AuthenticationCodeReceiver
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationCodeReceiver.class);

  private static final String LOGIN_FINISHED_MSG = "The login has finished. You may close this window.";

  private final String m_host;
  /**
   * Overwritten with the port actually bound once the server starts.
   */
  private int m_port;
  protected String m_callbackPath;

  private final AtomicReference<HttpServer> m_server = new AtomicReference<>();

  // Set once, by the callback or by stop(); the latch releases the wait.
  private final AtomicReference<Map<String, String>> m_result = new AtomicReference<>();
  /**
   * A count of one, so only the first completion releases a waiter.
   */
  private final CountDownLatch m_resultReceived = new CountDownLatch(1);

  /**
   * @param host the loopback host of the redirect uri; an IPv6 literal is given in brackets.
   * @param port the port to listen on, or -1 for any free port.
   * @param callbackPath the path of the redirect uri.
   */
  public AuthenticationCodeReceiver(String host, int port, String callbackPath)
  {
    m_host = host;
    m_port = port;
    m_callbackPath = callbackPath;
  }

  public void startServer() throws IOException
  {
    startServer(m_port);
  }

  protected void startServer(int port) throws IOException
  {
    // The socket address takes an IPv6 literal without the brackets the url needs.
    String bindHost = m_host.replace("[", "").replace("]", "");
    // Math.max turns -1 into 0, a free port chosen by the system; a backlog of 0 takes the system
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress(bindHost, Math.max(port, 0)), 0);
    // Every path reaches handle, which answers anything but the callback path with 404.
    server.createContext("/", this::handle);
    server.start();
    m_server.set(server);
    // Read back so the redirect uri names the real port.
    m_port = server.getAddress().getPort();
    LOGGER.info("Code receiver listening on " + bindHost + ":" + m_port);
  }

  /**
   * @return the redirect uri on the port actually bound, so it is only complete after startServer.
   */
  public String getRedirectUri()
  {
    return "http://" + m_host + ":" + m_port + m_callbackPath;
  }

  /**
   * Blocks until the callback arrives or the receiver is stopped.
   *
   * @return the callback's query parameters, or an "error" entry when the receiver was stopped.
   * @throws TimeoutException when nothing arrives within the given milliseconds.
   */
  public Map<String, String> waitForResponse(int millis) throws TimeoutException
  {
    try
    {
      // A timeout leaves the server running; the caller must still call stop.
      if (!m_resultReceived.await(millis, TimeUnit.MILLISECONDS))
      {
        LOGGER.error("No response received within " + millis + " ms.");
        throw new TimeoutException(ErrorMessageStrings.OPERATION_INTERRUPTED_TIMEOUT);
      }
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag; an interruption is reported as a timeout.
      Thread.currentThread().interrupt();
      throw new TimeoutException(ErrorMessageStrings.OPERATION_INTERRUPTED_TIMEOUT);
    }
    // Never null here, because the latch counts down only after the result is set.
    return m_result.get();
  }

  /**
   * Stops the server. A wait still in progress returns at once with an "error" entry; a response
   * already received is kept. Calling it again does nothing.
   */
  public void stop() throws IOException
  {
    // Completed before the server stops, so a waiter returns at once; if a response is already in,
    // this does nothing.
    Map<String, String> cancelled = new HashMap<>();
    cancelled.put(OAuthConstants.HTTP_RESPONSE_ERROR, ErrorMessageStrings.REQUEST_CANCELLED_MSG);
    complete(cancelled);

    // getAndSet makes a second stop skip the server.
    HttpServer server = m_server.getAndSet(null);
    if (server != null)
    {
      LOGGER.info(ErrorMessageStrings.STOPPING_SERVER_MSG);
      // A delay of 0 gives exchanges still in progress no time to finish.
      server.stop(0);
    }
  }

  private void complete(Map<String, String> result)
  {
    if (m_result.compareAndSet(null, result))
    {
      m_resultReceived.countDown();
    }
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    // Exact match, so a trailing slash or different case gets 404.
    if (!exchange.getRequestURI().getPath().equals(m_callbackPath))
    {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }

    LOGGER.info("Received the callback.");
    // The raw query is decoded once, here; a bad percent escape throws IllegalArgumentException.
    Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
    String error = params.get(OAuthConstants.HTTP_RESPONSE_ERROR);
    String page = error == null ? LOGIN_FINISHED_MSG : String.format(ErrorMessageStrings.USER_AUTH_FAILED_FORMAT, error);
    byte[] body = page.getBytes(StandardCharsets.UTF_8);
    try
    {
      // Plain text, so the echoed error is never read as markup.
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      // The exact length is sent, so the body is not chunked.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
    finally
    {
      exchange.close();
      // Released only after the page is written, since the waiting side stops the server next.
      complete(params);
    }
  }

  private static Map<String, String> parseQuery(String rawQuery)
  {
    Map<String, String> params = new HashMap<>();
    if (rawQuery == null)
    {
      return params;
    }
    for (String pair : rawQuery.split("&"))
    {
      // Empty pieces come from "a&&b" or a trailing '&'.
      if (pair.isEmpty())
      {
        continue;
      }
      // A limit of 2 keeps any '=' inside the value: "state=a=b" gives "a=b".
      String[] keyValue = pair.split("=", 2);
      // A key with no '=' maps to ""; '+' decodes to a space; a repeated key keeps its last value.
      String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
      params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), value);
    }
    return params;
  }
}
