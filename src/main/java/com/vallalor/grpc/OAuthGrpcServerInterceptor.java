/*
 * Gates every incoming gRPC call on a shared password that the client sends in a metadata header.
 * When the auth-required system property reads true, interceptCall compares that header with the
 * configured password. On a mismatch it logs the caller's address and closes the call as
 * UNAUTHENTICATED. Otherwise it hands the call to the next handler unchanged. Both settings are
 * read from system properties on every call, so a change takes effect on the next request.
 */
package com.vallalor.grpc;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.utils.ConstantTimeComparison;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthGrpcServerInterceptor implements ServerInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthGrpcServerInterceptor.class);

  /**
   * ASCII-marshalled metadata key whose value is compared byte for byte with the configured
   * password.
   */
  @VisibleForTesting
  public static final Metadata.Key<String> HEADER_AUTH =
      Metadata.Key.of("tableau-oauth-server-auth", Metadata.ASCII_STRING_MARSHALLER);

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

    ServerCall.Listener<ReqT> result;
    // Because of the short-circuit, the headers are only inspected when auth is required.
    if (requiresAuth() && !authenticated(headers)) {
      SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
      // The transport may not supply a remote address, so the log falls back to "unknown".
      String sourceAddressString = sourceAddress == null ? "unknown" : sourceAddress.toString();

      LOGGER.warn("Failed authentication from {}.", sourceAddressString);
      call.close(
          Status.UNAUTHENTICATED.withDescription("Missing service credentials."),
          new Metadata());
      // The call is already closed and the next handler never runs, so a no-op listener absorbs
      // anything the client still sends.
      result = new ServerCall.Listener<ReqT>() {};
    } else {
      Context context = Context.current();
      // Wraps the next handler's listener so that each callback runs with the current context
      // attached.
      result = Contexts.interceptCall(context, call, headers, next);
    }

    return result;
  }

  @VisibleForTesting
  boolean requiresAuth() {
    String requiresAuth =
          SystemPropertyHelpers.getSystemPropertyWithAlias(
              "tableau.auth.required", "oauthserver.auth.required");
    // Boolean.valueOf is true only for "true" in any letter case; an unset property gives null and
    // so false, which leaves auth off by default.
    return Boolean.valueOf(requiresAuth);
  }

  private boolean authenticated(Metadata headers) {
    String password =
        Optional.ofNullable(
                SystemPropertyHelpers.getSystemPropertyWithAlias(
                    "tableau.password", "oauthserver.password"))
            .orElse("");

    // A missing header becomes the empty string; with no password set, no header matches.
    String auth = Optional.ofNullable(headers.get(HEADER_AUTH)).orElse("");

    // An empty password rejects every call, so requiring auth without setting a password locks out
    // all clients; the byte comparison takes time independent of where the bytes differ.
    return !password.isEmpty() && ConstantTimeComparison.equalsConstantTime(
        password.getBytes(StandardCharsets.UTF_8), auth.getBytes(StandardCharsets.UTF_8));
  }
}
