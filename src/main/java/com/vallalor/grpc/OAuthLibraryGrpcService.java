/*
 * Serves the OAuth gRPC API by forwarding each unary RPC to a single OAuthServiceImpl and turning
 * its results into protobuf responses. Each handler ends by calling onNext then onCompleted, or by
 * calling onError. Most handlers translate caught exceptions into a gRPC Status; the rest let
 * exceptions escape to the gRPC runtime. Token maps for initialAuthorization,
 * getOAuthTokensFromAuthCode and refreshAccessToken all pass through constructOAuthAttrsResponse,
 * which drops entries whose value is null.
 */
package com.vallalor.grpc;

import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.connect.generated.OAuthServiceGrpc;
import com.vallalor.connect.generated.OAuthServiceProto.AuthorizationCodeRequestUrlResponse;
import com.vallalor.connect.generated.OAuthServiceProto.BooleanResultResponse;
import com.vallalor.connect.generated.OAuthServiceProto.EmptyMessage;
import com.vallalor.connect.generated.OAuthServiceProto.GetCapabilityRequest;
import com.vallalor.connect.generated.OAuthServiceProto.GetRequiredAttributesRequest;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthConfig;
import com.vallalor.connect.generated.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.generated.OAuthServiceProto.RequiredAttributesResponse;
import com.vallalor.connect.generated.OAuthServiceProto.StringResultResponse;
import com.vallalor.connect.generated.OAuthServiceProto.TokenRequest;
import com.vallalor.oauthservices.OAuthServiceImpl;
import com.vallalor.utils.OAuthAttrsHelper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLibraryGrpcService extends OAuthServiceGrpc.OAuthServiceImplBase{

  /**
   * One OAuthServiceImpl is created per service object and shared by every RPC on it, so any state
   * it keeps, such as a pending login that cancelAuthentication targets, spans calls.
   */
  private final OAuthServiceImpl m_oauthService = new OAuthServiceImpl();
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthLibraryGrpcService.class);

  public OAuthLibraryGrpcService() {
    super();
  }

  /**
   * Failures map as follows: a TimeoutException becomes CANCELLED with its message, an
   * SSLHandshakeException becomes INTERNAL, and any other exception becomes INTERNAL. The specific
   * catch clauses sit before the generic Exception clause, which would otherwise absorb them.
   */
  @Override
  public void initialAuthorization(
    OAuthTokenRequest request,
    StreamObserver<OAuthAttrsResponse> responseObserver
  ) {
    LOGGER.info("Calling into initialAuthorization call");
    try {
      Map<String, String> oauthAttrs =
              m_oauthService.initialAuthorizationImpl(request.getRequiredConnectionAttrsMap());
      LOGGER.info("Tokens returned from grpc call: "
              + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      LOGGER.info("response: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap()).toString());
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (TimeoutException e) {
      Status status = Status.CANCELLED.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    } catch (SSLHandshakeException e) {
      LOGGER.error("Received an SSLHandshakeException during initial auth: ", e);
      // augmentDescription appends the exception message after the fixed "SSLHandshakeException"
      // label, so the client sees both.
      Status status = Status.INTERNAL
              .withDescription("SSLHandshakeException")
              .augmentDescription(e.getMessage());
      responseObserver.onError(status.asException());
    } catch (Exception e) {
      LOGGER.error("Unexpected exception thrown. Throwing exception.");
      // withCause attaches e.getCause(), not e itself; gRPC keeps a cause on the server side and
      // sends only code and description to the client.
      Status status = Status.INTERNAL
              .withDescription(e.getMessage())
              .withCause(e.getCause());
      responseObserver.onError(status.asException());
    }
  }

  /**
   * Returns the authorization URL together with its code verifier in one response. Only
   * NoSuchAlgorithmException and IOException are mapped to INTERNAL; unchecked exceptions leave
   * the method uncaught.
   */
  @Override
  public void getAuthorizationCodeRequestUrl(
    TokenRequest request,
    StreamObserver<AuthorizationCodeRequestUrlResponse> responseObserver
  ) {
    LOGGER.info("Received request to get the authorization code request url.");
    try {
      AuthorizationCodeRequestUrlWrapper requestUrlWrapper =
              m_oauthService.generateAuthorizationCodeRequestUrl(request.getProvidedAtributesMap());
      LOGGER.info("Got response url: " + requestUrlWrapper.getRequestUrlString());
      AuthorizationCodeRequestUrlResponse response =
              AuthorizationCodeRequestUrlResponse.newBuilder()
              .setAuthorizationCodeRequestUrl(requestUrlWrapper.getRequestUrlString())
              .setCodeVerifier(requestUrlWrapper.getCodeVerifier())
              .build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (NoSuchAlgorithmException | IOException e) {
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      LOGGER.error("returning the status of internal from the request for authorization codes", e);
      responseObserver.onError(status.asException());
    }
  }

  /**
   * Any exception from the code exchange reaches the client as INTERNAL carrying only its message.
   */
  @Override
  public void getOAuthTokensFromAuthCode(
    OAuthTokenRequest request,
    StreamObserver<OAuthAttrsResponse> responseObserver
  ) {
    LOGGER.info("Received request to exchange authorization code for oauth tokens.");
    try {
      Map<String, String> oauthAttrs =
              m_oauthService.getOAuthTokensFromAuthCode(request.getRequiredConnectionAttrsMap());
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (Exception e) {
      LOGGER.error("Received exception while attempting to get the oauth tokens.", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void getOAuthUsername(
    OAuthTokenRequest request,
    StreamObserver<StringResultResponse> responseObserver
  ) {
    LOGGER.info("Received request to get oauth username.");
    try {
      String username = m_oauthService.getOAuthUsername(request.getRequiredConnectionAttrsMap());
      LOGGER.info("Got oauth username: " + username);
      // Protobuf string setters reject null, so a null username throws here and is reported
      // through the catch below as INTERNAL.
      StringResultResponse response = StringResultResponse.newBuilder()
        .setResult(username)
        .build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (Exception e) {
      LOGGER.error("Received exception while attempting to get oauth username.", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void cancelAuthentication(
    EmptyMessage request,
    StreamObserver<EmptyMessage> responseObserver
  ) {
    LOGGER.info("Received request to cancel the current authentication login.");
    try {
      // A CancellationException still counts as success and falls through to the normal completion
      // below, while an IllegalStateException is reported as nothing to cancel.
      m_oauthService.cancelLoginRequest();
    } catch (CancellationException ex) {
      LOGGER.info("Caught CancellationException " + ex.getMessage() + " during cancel login request.");
    } catch (IllegalStateException ex) {
      Status status = Status.FAILED_PRECONDITION.withDescription(
              "No authentication request to cancel");
      LOGGER.error("returning the status of failed precondition from cancel call");
      responseObserver.onError(status.asException());
      // The early return keeps onNext and onCompleted from running after onError, which the stream
      // observer does not allow.
      return;
    }

    LOGGER.info("Altering the response observer that the call is completed");
    // A unary call must answer with one message before completing, so an empty one is sent.
    responseObserver.onNext(EmptyMessage.getDefaultInstance());
    responseObserver.onCompleted();
  }

  @Override
  public void getRequiredAttributes(
    GetRequiredAttributesRequest request,
    StreamObserver<RequiredAttributesResponse> responseObserver
  ) {
    LOGGER.info("Calling into getRequiredAttributes.");
    String dbClass = request.getDbClass();
    LOGGER.info("Trying to get the required Attributes needed for dbClass: " + dbClass);

    // UNRECOGNIZED is the value protobuf gives an enum number that this generated code does not
    // know.
    if (request.getType().equals(GetRequiredAttributesRequest.RequestType.UNRECOGNIZED)) {
      Status status = Status.FAILED_PRECONDITION
        .withDescription("Did not include a valid request type.");
      responseObserver.onError(status.asException());
    } else {
      // The list starts empty, so a recognized type other than the two handled below answers
      // successfully with no attributes.
      List<String> requiredAttributes = new ArrayList<String>();
      if (request.getType().equals(GetRequiredAttributesRequest.RequestType.AUTHORIZATION_CODE)) {
        LOGGER.debug("Attempting to get the required attrs for a authorization code request.");
        // The service's list replaces the empty default and is copied into the response with
        // addAllRequiredAttrs.
        requiredAttributes = m_oauthService.getRequiredAttributesForAuthorizationCode(dbClass);
      } else if (request.getType().equals(GetRequiredAttributesRequest.RequestType.REFRESH_TOKEN)) {
        LOGGER.debug("Attempting to get the required attrs for the refresh token exchange.");
        requiredAttributes = m_oauthService.getRequiredAttributesForRefreshToken(dbClass);
      }
      RequiredAttributesResponse response = RequiredAttributesResponse.newBuilder()
        .addAllRequiredAttrs(requiredAttributes).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    }
  }

  @Override
  public void refreshAccessToken(
    RefreshTokenRequest request,
    StreamObserver<OAuthAttrsResponse> responseObserver
  ) {
    try {
      LOGGER.info("Calling into OAuthLibraryGrpcService.refreshAccessToken");
      Map<String, String> oauthAttrs = m_oauthService.refreshToken(request.getProvidedAttributesMap());
      // A null map is read as an unknown client id; the error is sent and the method returns
      // before any response is built.
      if (oauthAttrs == null) {
        responseObserver.onError(
                new IllegalArgumentException("Client id requested did not exist."));
        return;
      }
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      LOGGER.info("refreshAccessToken response: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap()).toString());
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (IllegalArgumentException | IOException e) {
      // Both an IllegalArgumentException from the service and an IOException become INTERNAL with
      // the exception's message.
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void validateAccessToken(
    TokenRequest request,
    StreamObserver<BooleanResultResponse> responseObserver
  ) {
    // Nothing is caught here; an invalid token comes back as success=false rather than as an error
    // status.
    boolean isValid = m_oauthService.validateAccessToken(request.getProvidedAtributesMap());
    LOGGER.info("Is the connection valid? " + isValid);
    BooleanResultResponse response = BooleanResultResponse.newBuilder()
      .setSuccess(isValid).build();
    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }

  @Override
  public void registerPluginOAuth(
    OAuthConfig oAuthConfig,
    StreamObserver<BooleanResultResponse> responseObserver
  ) {
    LOGGER.info("Calling into RegisterPluginOAuthConfig call");
    // Registration failure is reported in the boolean field of a normal response, not as an error
    // status.
    boolean success = m_oauthService.registerPluginOAuth(oAuthConfig.getDbClass(), oAuthConfig.getOauthConfigString());

    BooleanResultResponse.Builder resultBuilder = BooleanResultResponse.newBuilder();
    resultBuilder.setSuccess(success);
    BooleanResultResponse response = resultBuilder.build();
    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }

  @Override
  public void getCapability(GetCapabilityRequest getCapabilityRequest, StreamObserver<StringResultResponse> responseObserver) {
    LOGGER.info("Calling into getCapability call");
    // The capability string goes into the response unchanged; protobuf rejects a null result when
    // setResult runs.
    String result = m_oauthService.getCapability(getCapabilityRequest.getDbClass(), getCapabilityRequest.getCapability());

    StringResultResponse.Builder resultBuilder = StringResultResponse.newBuilder();
    resultBuilder.setResult(result);
    StringResultResponse response = resultBuilder.build();
    responseObserver.onNext(response);
    responseObserver.onCompleted();
  }

  /**
   * Copies each key whose value is non-null into the oauthTokens map field and builds the
   * response. For example, {access_token="a", refresh_token=null} yields a response holding only
   * access_token="a". Both the input map and the built map are logged through
   * getSecuritySerializedOAuthAttrs.
   */
  private OAuthAttrsResponse constructOAuthAttrsResponse(Map<String, String> oauthAttrs) {

    LOGGER.info("Tokens returned from grpc call: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());
    OAuthAttrsResponse.Builder responseBuilder = OAuthAttrsResponse.newBuilder();
    for (String token: oauthAttrs.keySet()) {
      // Skip null values so they are not placed into "oauthTokens"
      LOGGER.info("attempting to place token: " + token);
      // Protobuf map fields throw NullPointerException on a null value, so without this check one
      // absent token would fail the whole call.
      if (oauthAttrs.get(token) != null) {
        responseBuilder.putOauthTokens(token, oauthAttrs.get(token));
      }
    }
    LOGGER.info("attempting to build the response.");
    OAuthAttrsResponse response = responseBuilder.build();
    LOGGER.info("response: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap()).toString());
    return response;
  }
}
