/*
 * Drives the service's RPCs end to end through an in-process gRPC server. The tests cover login
 * and refresh on the base, Google and proxy paths, the authorization URL and code exchange, plugin
 * registration, token validation, cancelling, required attributes, capabilities and the password
 * check. startAll runs the TLS setup script, starts both stub processes and waits until their
 * ports accept connections, then starts the server and one blocking stub that all tests share
 * through static fields. Each helper wraps one RPC with plain maps, and codeOf turns a failed call
 * into its status code.
 */
package com.vallalor.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.connect.generated.OAuthServiceProto.AuthorizationCodeRequestUrlResponse;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;
import com.vallalor.connect.generated.OAuthServiceProto.GetCapabilityRequest;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest.RequestType;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthConfig;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;
import com.vallalor.core.OAuthServer;
import com.vallalor.utils.PKCEHelper;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.MetadataUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each RPC through the service as OAuthServer wires it, against stubs/MockAuthorizationServer
 * on 8765 (HTTP) and on 443 (TLS, for the fixed hosts of stubs/hosts), with stubs/xdg-open as the
 * browser (the pom puts stubs/ first on PATH and passes the hosts and trust store options).
 */
public class OAuthServiceJobsTest {
  /**
   * Base URL of the HTTP stub, passed as instanceurl so Snowflake logins go to it.
   */
  private static final String STUB = "http://localhost:8765";
  /**
   * The username the stub reports; logins without a username attribute expect it.
   */
  private static final String USER = "stub.user@example.com";
  private static Process s_httpStub;
  private static Process s_tlsStub;
  private static Server s_server;
  private static ManagedChannel s_channel;
  private static OAuthServiceGrpc.OAuthServiceBlockingStub s_service;

  @BeforeClass
  public static void startAll() throws Exception {
    // The script must exit with 0 before the TLS stub starts, since that stub is given
    // target/stub-tls/keystore.p12 and its password.
    assertEquals(0, new ProcessBuilder("bash", "stubs/make-tls.sh").inheritIO().start().waitFor());
    s_httpStub = startStub("8765");
    s_tlsStub = startStub("443", "target/stub-tls/keystore.p12", "changeit");
    // Server and channel are joined by the in-process name jobs, so the gRPC calls themselves use
    // no network port.
    s_server = InProcessServerBuilder.forName("jobs").addService(OAuthServer.service()).build().start();
    s_channel = InProcessChannelBuilder.forName("jobs").build();
    s_service = OAuthServiceGrpc.newBlockingStub(s_channel);
  }

  @AfterClass
  public static void stopAll() {
    // shutdownNow cancels any calls still in flight instead of waiting for them.
    s_channel.shutdownNow();
    s_server.shutdownNow();
    s_httpStub.destroy();
    s_tlsStub.destroy();
  }

  private static Process startStub(String... args) throws Exception {
    // Runs the stub's single source file with the same JDK the tests run on; args[0] is the port,
    // which also names the log file under target.
    String java = System.getProperty("java.home") + "/bin/java";
    ProcessBuilder builder = new ProcessBuilder(java, "stubs/MockAuthorizationServer.java");
    builder.command().addAll(Arrays.asList(args));
    Process stub = builder.redirectErrorStream(true)
        .redirectOutput(new File("target/stub-" + args[0] + ".log")).start();
    // Polls the port up to 100 times, 200 ms apart, so a stub has about 20 seconds to start
    // listening; the first connection that opens returns the process.
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[0]))) {
        return stub;
      } catch (Exception notYet) {
        Thread.sleep(200);
      }
    }
    throw new IllegalStateException("stub on " + args[0] + " did not start");
  }

  /**
   * Pairs alternating keys and values into a mutable map, which later calls such as
   * assertLoginAndRefresh add to.
   */
  private static Map<String, String> attrs(String... keysAndValues) {
    Map<String, String> attrs = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      attrs.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return attrs;
  }

  /**
   * Runs initialAuthorization with the attributes as connection attributes and returns its token
   * map.
   */
  private static Map<String, String> login(Map<String, String> attrs) {
    return s_service.initialAuthorization(
        OAuthTokenRequest.newBuilder().putAllRequiredConnectionAttrs(attrs).build()).getOauthTokensMap();
  }

  private static Map<String, String> refresh(Map<String, String> attrs) {
    return s_service.refreshAccessToken(
        RefreshTokenRequest.newBuilder().putAllProvidedAttributes(attrs).build()).getOauthTokensMap();
  }

  private static String username(Map<String, String> attrs) {
    return s_service.getOAuthUsername(
        OAuthTokenRequest.newBuilder().putAllRequiredConnectionAttrs(attrs).build()).getResult();
  }

  private static String capability(String dbClass, String capability) {
    return s_service.getCapability(GetCapabilityRequest.newBuilder()
        .setDbClass(dbClass).setCapability(capability).build()).getResult();
  }

  private static AuthorizationCodeRequestUrlResponse authorizationUrl(Map<String, String> attrs) {
    return s_service.getAuthorizationCodeRequestUrl(
        TokenRequest.newBuilder().putAllProvidedAtributes(attrs).build());
  }

  /**
   * Returns OK when the call completes and the gRPC status code when it throws
   * StatusRuntimeException; any other exception still propagates.
   */
  private static Status.Code codeOf(Runnable call) {
    try {
      call.run();
      return Status.Code.OK;
    } catch (StatusRuntimeException e) {
      return e.getStatus().getCode();
    }
  }

  /** Logs in, then refreshes with the refresh token the login returned. */
  private static Map<String, String> assertLoginAndRefresh(Map<String, String> attrs, String user) {
    Map<String, String> tokens = login(attrs);
    assertFalse(tokens.get("ACCESSTOKEN").isEmpty());
    assertEquals(user, tokens.get("username"));
    // Writes the refresh token into the caller's map, so the refresh sends it and the caller's
    // later calls see it too.
    attrs.put("REFRESHTOKEN", tokens.get("REFRESHTOKEN"));
    // A refresh must hand back a different access token from the one the login gave.
    assertNotEquals(tokens.get("ACCESSTOKEN"), refresh(attrs).get("ACCESSTOKEN"));
    return tokens;
  }

  @Test
  public void startRefusesACallWithoutThePassword() {
    // The password check is on only inside this try; the finally clears both properties so the
    // shared service accepts the other tests' calls again.
    System.setProperty("oauthserver.auth.required", "true");
    try {
      // With no password set, a call without the header is refused as well.
      assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() -> capability("snowflake", "x")));
      System.setProperty("oauthserver.password", "s3cret");
      // A password is now set, but the call still sends no header.
      assertEquals(Status.Code.UNAUTHENTICATED, codeOf(() -> capability("snowflake", "x")));
      Metadata headers = new Metadata();
      // The header carries the matching password, so this call gets through and returns the
      // capability.
      headers.put(OAuthGrpcServerInterceptor.HEADER_AUTH, "s3cret");
      assertEquals("true", s_service.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
          .getCapability(GetCapabilityRequest.newBuilder().setDbClass("snowflake")
              .setCapability("OAUTH_CAP_REQUIRE_PKCE").build()).getResult());
    } finally {
      System.clearProperty("oauthserver.auth.required");
      System.clearProperty("oauthserver.password");
    }
  }

  @Test
  public void loginAndRefreshOnTheBasePath() {
    // Snowflake reaches the HTTP stub through instanceurl; the OneDrive cloud-file class gives no
    // instance, so its login goes to the provider's fixed host, which the TLS stub serves.
    assertLoginAndRefresh(attrs("class", "snowflake", "oauth-client", "desktop", "instanceurl", STUB), USER);
    assertLoginAndRefresh(attrs("class", "cloudfile:onedrive-excel", "oauth-client", "desktop"), USER);
  }

  @Test
  public void loginAndRefreshOnTheGooglePathAndUsernameFromTheIdToken() {
    // The username attribute is carried through, and getOAuthUsername must read the same name back
    // from the id-token the login returned.
    Map<String, String> attrs = attrs("class", "bigquery", "oauth-client", "desktop", "username", "ann@example.com");
    Map<String, String> tokens = assertLoginAndRefresh(attrs, "ann@example.com");
    assertEquals("ann@example.com", username(attrs("class", "bigquery", "id-token", tokens.get("id-token"))));
  }

  /**
   * The class no-config-db has no config in the registry, and its login must still return the
   * given username.
   */
  @Test
  public void loginAndRefreshThroughTheProxy() {
    // A space, & or = in a value stays within that value of the proxy's query.
    assertLoginAndRefresh(attrs("class", "no-config-db", "oauth-client", "desktop", "username", "bob s&co=1"), "bob s&co=1");
  }

  @Test
  public void authorizationCodeRequestUrlHoldsStatePkceAndRedirect() throws Exception {
    // The caller's state is passed on as given, and the response returns the code verifier whose
    // S256 challenge the URL must contain.
    AuthorizationCodeRequestUrlResponse response = authorizationUrl(
        attrs("class", "snowflake", "oauth-client", "desktop", "instanceurl", STUB, "state", "caller-state"));
    String url = response.getAuthorizationCodeRequestUrl();
    assertTrue(url, url.startsWith(STUB + "/oauth/authorize?"));
    assertTrue(url, url.contains("state=caller-state"));
    assertTrue(url, url.contains("code_challenge=" + PKCEHelper.generateCodeChallenge(response.getCodeVerifier())));
    assertTrue(url, url.contains("code_challenge_method=S256"));
    // Snowflake's desktop redirect goes to port 55555 on localhost.
    assertTrue(url, url.contains("redirect_uri=http://localhost:55555/Callback"));
    // The Google path asks for offline access.
    String googleUrl = authorizationUrl(attrs("class", "googledrive", "oauth-client", "desktop"))
        .getAuthorizationCodeRequestUrl();
    assertTrue(googleUrl, googleUrl.contains("access_type=offline"));
  }

  @Test
  public void tokensFromAnAuthorizationCode() throws Exception {
    Map<String, String> attrs = attrs("class", "snowflake", "oauth-client", "desktop", "instanceurl", STUB);
    // Opening the stub's authorize page without following redirects leaves its redirect in the
    // Location header, where the code is a query parameter.
    HttpURLConnection authorize = (HttpURLConnection) new URL(
        authorizationUrl(attrs).getAuthorizationCodeRequestUrl()).openConnection();
    authorize.setInstanceFollowRedirects(false);
    String location = authorize.getHeaderField("Location");
    attrs.put("code", location.replaceAll(".*[?&]code=([^&]*).*", "$1"));
    OAuthTokenRequest request = OAuthTokenRequest.newBuilder().putAllRequiredConnectionAttrs(attrs).build();
    // The exchange sends the attributes that built the URL plus the code.
    assertEquals(USER, s_service.getOAuthTokensFromAuthCode(request).getOauthTokensMap().get("username"));
    // The stub takes a code once.
    assertEquals(Status.Code.INTERNAL, codeOf(() -> s_service.getOAuthTokensFromAuthCode(request)));
  }

  @Test
  public void pluginRegisteredAtRunTimeServesLoginCapabilityAndUsernameFromUserInfo() {
    // The plugin gives a user-info URI and maps preferred_username to username, so the username
    // lookup below goes to the stub's user-info endpoint; it also sets the fixed-port capability.
    String xml = "<pluginOAuthConfig><clientIdDesktop>plugin-client</clientIdDesktop>"
        + "<clientSecretDesktop>plugin-secret</clientSecretDesktop>"
        + "<redirectUrisDesktop><uri>http://localhost:55580/Callback</uri></redirectUrisDesktop>"
        + "<authUri>" + STUB + "/auth</authUri><tokenUri>" + STUB + "/token</tokenUri>"
        + "<userInfoUri>" + STUB + "/userinfo</userInfoUri><scopes><scope>openid</scope></scopes>"
        + "<requiredAuthAttrs><attr>class</attr></requiredAuthAttrs>"
        + "<requiredRefreshAttrs><attr>REFRESHTOKEN</attr></requiredRefreshAttrs><capabilities>"
        + "<entry><key>OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL</key><value>true</value></entry></capabilities>"
        + "<accessTokenResponseMaps><entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
        + "<entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry>"
        + "<entry><key>username</key><value>preferred_username</value></entry></accessTokenResponseMaps>"
        + "<refreshTokenResponseMaps><entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
        + "</refreshTokenResponseMaps></pluginOAuthConfig>";
    assertTrue(s_service.registerPluginOAuth(
        OAuthConfig.newBuilder().setDbClass("my-plugin").setOauthConfigString(xml).build()).getSuccess());
    assertEquals("true", capability("my-plugin", "OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL"));
    Map<String, String> tokens = login(attrs("class", "my-plugin", "oauth-client", "desktop"));
    // The user-info call fails on a stale token, so the service refreshes it and asks again.
    assertEquals(USER, username(attrs("class", "my-plugin", "oauth-client", "desktop",
        "ACCESSTOKEN", "stale", "REFRESHTOKEN", tokens.get("REFRESHTOKEN"))));
  }

  @Test
  public void validateAccessTokenTellsFreshFromExpired() {
    long now = System.currentTimeMillis();
    // Issued now with no lifetime attribute counts as valid; issued 3601 seconds ago, one second
    // past an hour, counts as expired.
    assertTrue(validate("ACCESSTOKEN", "t", "access-token-issue-time", Long.toString(now)));
    assertFalse(validate("ACCESSTOKEN", "t", "access-token-issue-time", Long.toString(now - 3601_000)));
  }

  private static boolean validate(String... keysAndValues) {
    return s_service.validateAccessToken(
        TokenRequest.newBuilder().putAllProvidedAtributes(attrs(keysAndValues)).build()).getSuccess();
  }

  @Test
  public void cancelEndsTheLoginInProgress() throws Exception {
    // With no login running, a cancel is refused with FAILED_PRECONDITION.
    assertEquals(Status.Code.FAILED_PRECONDITION,
        codeOf(() -> s_service.cancelAuthentication(EmptyMessage.getDefaultInstance())));
    // Nothing listens on port 1, so the browser never reaches a login page and the login waits.
    CompletableFuture<Map<String, String>> pending = CompletableFuture.supplyAsync(
        () -> login(attrs("class", "snowflake", "oauth-client", "desktop", "instanceurl", "http://localhost:1")));
    boolean cancelled = false;
    // The login may not have started when the first cancels arrive, and those are refused, so
    // cancels repeat every 50 ms for at most 10 seconds until the login ends; the |= keeps a
    // success once one is seen.
    for (int i = 0; i < 200 && !pending.isDone(); i++) {
      cancelled |= codeOf(() -> s_service.cancelAuthentication(EmptyMessage.getDefaultInstance())) == Status.Code.OK;
      Thread.sleep(50);
    }
    assertTrue(cancelled);
    try {
      // The cancelled login must end within a second and surface as INTERNAL; a timeout here would
      // end the test with TimeoutException.
      pending.get(1, TimeUnit.SECONDS);
      fail("the cancelled login returned tokens");
    } catch (ExecutionException e) {
      assertEquals(Status.Code.INTERNAL, ((StatusRuntimeException) e.getCause()).getStatus().getCode());
    }
  }

  @Test
  public void requiredAttributesForBothRequests() {
    // The lists are compared in order, so the service's attribute order is part of what is
    // checked.
    assertEquals(Arrays.asList("instanceurl", "class", "oauth-client", "role"), requiredAttributes(
        "snowflake", RequestType.AUTHORIZATION_CODE));
    // A cloud-file class gets the refresh attributes of its provider, led by REFRESHTOKEN.
    assertEquals(Arrays.asList("REFRESHTOKEN", "class", "oauth-client"), requiredAttributes(
        "cloudfile:box-csv", RequestType.REFRESH_TOKEN));
  }

  private static Object requiredAttributes(String dbClass, RequestType type) {
    return s_service.getRequiredAttributes(GetRequiredAttributesRequest.newBuilder()
        .setDbClass(dbClass).setType(type).build()).getRequiredAttrsList();
  }

  @Test
  public void capabilityOfAConfig() {
    assertEquals("true", capability("snowflake", "OAUTH_CAP_REQUIRE_PKCE"));
    // An unknown capability reads as false rather than failing the call.
    assertEquals("false", capability("snowflake", "NOT_A_CAPABILITY"));
  }
}
