/*
 * Defines the client and server plumbing for a gRPC service with ten unary RPCs. Lazily built,
 * cached MethodDescriptor objects name each RPC and pair it with protobuf marshallers for its
 * request and response messages. Clients wrap a Channel in one of three stubs: callback, blocking
 * or ListenableFuture. Each stub method opens a call with the matching descriptor and the stub's
 * CallOptions. Servers extend OAuthServiceImplBase, whose bindService ties each descriptor to a
 * MethodHandlers carrying an integer ID that routes decoded requests back to the overriding
 * method. The descriptors and the ServiceDescriptor are static state shared by every stub and
 * server, created once under the class lock.
 */
package com.vallalor.connect.generated;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class OAuthServiceGrpc {

  /**
   * The private constructor keeps this holder from being instantiated, so its members are reached
   * only statically or through the nested stub and base types.
   */
  private OAuthServiceGrpc() {}

  /**
   * Fully qualified service name. The RpcMethod annotations and getServiceDescriptor read this
   * constant, but each descriptor builder below spells the same string out as a literal, so the
   * two copies have to be kept equal by hand for annotation names, wire names and the service
   * descriptor to agree.
   */
  public static final String SERVICE_NAME = "tableau.connect.oauthservice.OAuthService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;

  /**
   * The annotation records the same full name, message types and UNARY kind as the descriptor
   * built below, so code that scans annotations sees the same contract as the runtime. Here the
   * name becomes SERVICE_NAME followed by "/InitialAuthorization".
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InitialAuthorization",
      requestType = OAuthServiceProto.OAuthTokenRequest.class,
      responseType = OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod() {
    // Double-checked lazy initialization. The volatile field is copied once into this local so the
    // common path costs a single volatile read. The second check inside the class lock keeps two
    // racing threads from each building and publishing a different descriptor instance.
    io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;
    if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
          // The chained assignment publishes the finished descriptor to the volatile field and the
          // local together. Each marshaller parses incoming bytes with the parser of the default
          // instance it was given, and the schema supplier lets protobuf reflection find the
          // method named InitialAuthorization.
          OAuthServiceGrpc.getInitialAuthorizationMethod = getInitialAuthorizationMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "InitialAuthorization"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("InitialAuthorization"))
              .build();
        }
      }
    }
    // After the first call this returns the same instance every time; the stubs, bindService and
    // getServiceDescriptor all rely on that to refer to a single descriptor per RPC.
    return getInitialAuthorizationMethod;
  }

  /**
   * Cache for the RefreshAccessToken descriptor. It stays null until first requested and is
   * volatile, so a descriptor written under the lock is fully visible to threads that later read
   * it without taking the lock.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RefreshAccessToken",
      requestType = OAuthServiceProto.RefreshTokenRequest.class,
      responseType = OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod() {
    // Same double-checked pattern as the InitialAuthorization getter. It differs only in the
    // RefreshTokenRequest request type and in the method name used for both the full name and the
    // schema lookup.
    io.grpc.MethodDescriptor<OAuthServiceProto.RefreshTokenRequest, OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;
    if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
          // setSampledToLocalTracing(true) marks calls on this method for sampling by gRPC's local
          // tracing. All ten descriptors set it.
          OAuthServiceGrpc.getRefreshAccessTokenMethod = getRefreshAccessTokenMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.RefreshTokenRequest, OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "RefreshAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.RefreshTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("RefreshAccessToken"))
              .build();
        }
      }
    }
    return getRefreshAccessTokenMethod;
  }

  /**
   * The doubled Get in getGetRequiredAttributesMethod comes from putting get in front of the RPC
   * name GetRequiredAttributes. The same doubling appears for every RPC whose name already starts
   * with Get.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest,
      OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetRequiredAttributes",
      requestType = OAuthServiceProto.GetRequiredAttributesRequest.class,
      responseType = OAuthServiceProto.RequiredAttributesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest,
      OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.GetRequiredAttributesRequest, OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;
    if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
          // Here the request and response marshallers differ: GetRequiredAttributesRequest goes in
          // and RequiredAttributesResponse comes out. A marshaller built from the wrong default
          // instance would decode the bytes as the wrong message type on the receiving side.
          OAuthServiceGrpc.getGetRequiredAttributesMethod = getGetRequiredAttributesMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.GetRequiredAttributesRequest, OAuthServiceProto.RequiredAttributesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "GetRequiredAttributes"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.GetRequiredAttributesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.RequiredAttributesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetRequiredAttributes"))
              .build();
        }
      }
    }
    return getGetRequiredAttributesMethod;
  }

  /**
   * ValidateAccessToken takes a TokenRequest and answers with a BooleanResultResponse.
   * TokenRequest is also the request type of GetAuthorizationCodeRequestUrl, so only the
   * descriptor's full method name tells the two calls apart.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
      OAuthServiceProto.BooleanResultResponse> getValidateAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ValidateAccessToken",
      requestType = OAuthServiceProto.TokenRequest.class,
      responseType = OAuthServiceProto.BooleanResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
      OAuthServiceProto.BooleanResultResponse> getValidateAccessTokenMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest, OAuthServiceProto.BooleanResultResponse> getValidateAccessTokenMethod;
    if ((getValidateAccessTokenMethod = OAuthServiceGrpc.getValidateAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getValidateAccessTokenMethod = OAuthServiceGrpc.getValidateAccessTokenMethod) == null) {
          // Built once. Later calls return the cached BooleanResultResponse-typed descriptor, and
          // that same object is handed to bindService and to getServiceDescriptor.
          OAuthServiceGrpc.getValidateAccessTokenMethod = getValidateAccessTokenMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.TokenRequest, OAuthServiceProto.BooleanResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "ValidateAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.TokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.BooleanResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("ValidateAccessToken"))
              .build();
        }
      }
    }
    return getValidateAccessTokenMethod;
  }

  /**
   * GetOAuthTokensFromAuthCode uses the same two message types as InitialAuthorization,
   * OAuthTokenRequest in and OAuthAttrsResponse out. The two still have separate cached
   * descriptors and separate method IDs, and on the wire they differ only by full method name.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetOAuthTokensFromAuthCode",
      requestType = OAuthServiceProto.OAuthTokenRequest.class,
      responseType = OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod;
    if ((getGetOAuthTokensFromAuthCodeMethod = OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetOAuthTokensFromAuthCodeMethod = OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod) == null) {
          // The full name resolves to the service name, a slash, then GetOAuthTokensFromAuthCode;
          // the server matches incoming calls on that exact string.
          OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod = getGetOAuthTokensFromAuthCodeMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "GetOAuthTokensFromAuthCode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetOAuthTokensFromAuthCode"))
              .build();
        }
      }
    }
    return getGetOAuthTokensFromAuthCodeMethod;
  }

  /**
   * GetOAuthUsername is the third RPC taking an OAuthTokenRequest. Its StringResultResponse reply
   * type is shared with GetCapability.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetOAuthUsername",
      requestType = OAuthServiceProto.OAuthTokenRequest.class,
      responseType = OAuthServiceProto.StringResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest,
      OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod;
    if ((getGetOAuthUsernameMethod = OAuthServiceGrpc.getGetOAuthUsernameMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetOAuthUsernameMethod = OAuthServiceGrpc.getGetOAuthUsernameMethod) == null) {
          OAuthServiceGrpc.getGetOAuthUsernameMethod = getGetOAuthUsernameMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.OAuthTokenRequest, OAuthServiceProto.StringResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "GetOAuthUsername"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.StringResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetOAuthUsername"))
              .build();
        }
      }
    }
    return getGetOAuthUsernameMethod;
  }

  /**
   * Cache for GetAuthorizationCodeRequestUrl, which maps a TokenRequest to an
   * AuthorizationCodeRequestUrlResponse. No other RPC here returns that response type.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
      OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetAuthorizationCodeRequestUrl",
      requestType = OAuthServiceProto.TokenRequest.class,
      responseType = OAuthServiceProto.AuthorizationCodeRequestUrlResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest,
      OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.TokenRequest, OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod;
    if ((getGetAuthorizationCodeRequestUrlMethod = OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetAuthorizationCodeRequestUrlMethod = OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod) == null) {
          OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod = getGetAuthorizationCodeRequestUrlMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.TokenRequest, OAuthServiceProto.AuthorizationCodeRequestUrlResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "GetAuthorizationCodeRequestUrl"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.TokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.AuthorizationCodeRequestUrlResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetAuthorizationCodeRequestUrl"))
              .build();
        }
      }
    }
    return getGetAuthorizationCodeRequestUrlMethod;
  }

  /**
   * CancelAuthentication uses EmptyMessage as both request and response type, so both marshallers
   * are built from the same default instance. A failure reaches the caller through the call status
   * rather than through a field of the reply.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage,
      OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelAuthentication",
      requestType = OAuthServiceProto.EmptyMessage.class,
      responseType = OAuthServiceProto.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage,
      OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.EmptyMessage, OAuthServiceProto.EmptyMessage> getCancelAuthenticationMethod;
    if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
          OAuthServiceGrpc.getCancelAuthenticationMethod = getCancelAuthenticationMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.EmptyMessage, OAuthServiceProto.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "CancelAuthentication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("CancelAuthentication"))
              .build();
        }
      }
    }
    return getCancelAuthenticationMethod;
  }

  /**
   * RegisterPluginOAuth sends an OAuthConfig and receives a BooleanResultResponse. It is the only
   * RPC whose request type is OAuthConfig.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.OAuthConfig,
      OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RegisterPluginOAuth",
      requestType = OAuthServiceProto.OAuthConfig.class,
      responseType = OAuthServiceProto.BooleanResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.OAuthConfig,
      OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.OAuthConfig, OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod;
    if ((getRegisterPluginOAuthMethod = OAuthServiceGrpc.getRegisterPluginOAuthMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getRegisterPluginOAuthMethod = OAuthServiceGrpc.getRegisterPluginOAuthMethod) == null) {
          OAuthServiceGrpc.getRegisterPluginOAuthMethod = getRegisterPluginOAuthMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.OAuthConfig, OAuthServiceProto.BooleanResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "RegisterPluginOAuth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.OAuthConfig.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.BooleanResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("RegisterPluginOAuth"))
              .build();
        }
      }
    }
    return getRegisterPluginOAuthMethod;
  }

  /**
   * GetCapability maps a GetCapabilityRequest to a StringResultResponse. It is the last of the ten
   * descriptors and has method ID 9.
   */
  private static volatile io.grpc.MethodDescriptor<OAuthServiceProto.GetCapabilityRequest,
      OAuthServiceProto.StringResultResponse> getGetCapabilityMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetCapability",
      requestType = OAuthServiceProto.GetCapabilityRequest.class,
      responseType = OAuthServiceProto.StringResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<OAuthServiceProto.GetCapabilityRequest,
      OAuthServiceProto.StringResultResponse> getGetCapabilityMethod() {
    io.grpc.MethodDescriptor<OAuthServiceProto.GetCapabilityRequest, OAuthServiceProto.StringResultResponse> getGetCapabilityMethod;
    if ((getGetCapabilityMethod = OAuthServiceGrpc.getGetCapabilityMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetCapabilityMethod = OAuthServiceGrpc.getGetCapabilityMethod) == null) {
          // Same construction as the other descriptor getters. Only the message types, the full
          // name and the schema lookup name change.
          OAuthServiceGrpc.getGetCapabilityMethod = getGetCapabilityMethod = 
              io.grpc.MethodDescriptor.<OAuthServiceProto.GetCapabilityRequest, OAuthServiceProto.StringResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.oauthservice.OAuthService", "GetCapability"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.GetCapabilityRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  OAuthServiceProto.StringResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetCapability"))
              .build();
        }
      }
    }
    return getGetCapabilityMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static OAuthServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub create the first stub with default
    // CallOptions. Later copies made by with-methods such as withDeadline go through build instead
    // of through this factory.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceStub>() {
        @java.lang.Override
        public OAuthServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceStub(channel, callOptions);
        }
      };
    return OAuthServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static OAuthServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking variant of the same factory wiring. Each call creates a new factory, and the stub
    // it returns shares only the channel it was given.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingStub>() {
        @java.lang.Override
        public OAuthServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceBlockingStub(channel, callOptions);
        }
      };
    return OAuthServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static OAuthServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the ListenableFuture stub, passed to AbstractStub.newStub the same way as the
    // other two.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceFutureStub>() {
        @java.lang.Override
        public OAuthServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceFutureStub(channel, callOptions);
        }
      };
    return OAuthServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * OAuth related gRPC APIs
   * </pre>
   */
  public static abstract class OAuthServiceImplBase implements io.grpc.BindableService {

    /**
     * Default handler: unless a subclass overrides it, the call is answered with an UNIMPLEMENTED
     * status through responseObserver and the request is ignored. Every RPC method in this base
     * class has this default.
     */
    public void initialAuthorization(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getInitialAuthorizationMethod(), responseObserver);
    }

    public void refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getRefreshAccessTokenMethod(), responseObserver);
    }

    /**
     * An override receives the already decoded request and must finish the call on
     * responseObserver, either with onNext followed by onCompleted, or with onError.
     */
    public void getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetRequiredAttributesMethod(), responseObserver);
    }

    public void validateAccessToken(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getValidateAccessTokenMethod(), responseObserver);
    }

    /**
     * Although this method takes the same types as initialAuthorization, it is reached only
     * through METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE, so overriding one does not affect the
     * other.
     */
    public void getOAuthTokensFromAuthCode(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetOAuthTokensFromAuthCodeMethod(), responseObserver);
    }

    public void getOAuthUsername(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetOAuthUsernameMethod(), responseObserver);
    }

    public void getAuthorizationCodeRequestUrl(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetAuthorizationCodeRequestUrlMethod(), responseObserver);
    }

    /**
     * Must still complete responseObserver with an EmptyMessage reply for the caller's unary call
     * to succeed.
     */
    public void cancelAuthentication(OAuthServiceProto.EmptyMessage request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage> responseObserver) {
      asyncUnimplementedUnaryCall(getCancelAuthenticationMethod(), responseObserver);
    }

    public void registerPluginOAuth(OAuthServiceProto.OAuthConfig request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getRegisterPluginOAuthMethod(), responseObserver);
    }

    public void getCapability(OAuthServiceProto.GetCapabilityRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetCapabilityMethod(), responseObserver);
    }

    /**
     * bindService is final so subclasses cannot change the routing. It pairs each of the ten
     * descriptors with a MethodHandlers that holds this instance and that RPC's ID, and
     * asyncUnaryCall adapts each handler into a server call handler. The definition is built on
     * getServiceDescriptor, so the methods added here must match the ones that descriptor lists.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getInitialAuthorizationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.OAuthTokenRequest,
                OAuthServiceProto.OAuthAttrsResponse>(
                  this, METHODID_INITIAL_AUTHORIZATION)))
          .addMethod(
            getRefreshAccessTokenMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.RefreshTokenRequest,
                OAuthServiceProto.OAuthAttrsResponse>(
                  this, METHODID_REFRESH_ACCESS_TOKEN)))
          .addMethod(
            getGetRequiredAttributesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.GetRequiredAttributesRequest,
                OAuthServiceProto.RequiredAttributesResponse>(
                  this, METHODID_GET_REQUIRED_ATTRIBUTES)))
          .addMethod(
            getValidateAccessTokenMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.TokenRequest,
                OAuthServiceProto.BooleanResultResponse>(
                  this, METHODID_VALIDATE_ACCESS_TOKEN)))
          .addMethod(
            getGetOAuthTokensFromAuthCodeMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.OAuthTokenRequest,
                OAuthServiceProto.OAuthAttrsResponse>(
                  this, METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE)))
          .addMethod(
            getGetOAuthUsernameMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.OAuthTokenRequest,
                OAuthServiceProto.StringResultResponse>(
                  this, METHODID_GET_OAUTH_USERNAME)))
          .addMethod(
            getGetAuthorizationCodeRequestUrlMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.TokenRequest,
                OAuthServiceProto.AuthorizationCodeRequestUrlResponse>(
                  this, METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL)))
          .addMethod(
            getCancelAuthenticationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.EmptyMessage,
                OAuthServiceProto.EmptyMessage>(
                  this, METHODID_CANCEL_AUTHENTICATION)))
          .addMethod(
            getRegisterPluginOAuthMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.OAuthConfig,
                OAuthServiceProto.BooleanResultResponse>(
                  this, METHODID_REGISTER_PLUGIN_OAUTH)))
          .addMethod(
            getGetCapabilityMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                OAuthServiceProto.GetCapabilityRequest,
                OAuthServiceProto.StringResultResponse>(
                  this, METHODID_GET_CAPABILITY)))
          .build();
    }
  }

  /**
   * <pre>
   * OAuth related gRPC APIs
   * </pre>
   */
  public static final class OAuthServiceStub extends io.grpc.stub.AbstractAsyncStub<OAuthServiceStub> {
    /**
     * The constructor is private, so instances come only from newStub or from build.
     */
    private OAuthServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build when a with-method needs a copy carrying new CallOptions. It
     * returns a fresh stub on the same channel and leaves this one unchanged.
     */
    @java.lang.Override
    protected OAuthServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceStub(channel, callOptions);
    }

    /**
     * Returns as soon as the call has started. A new ClientCall is opened from the channel with
     * this stub's current options, and the response or error status arrives later through
     * responseObserver.
     */
    public void initialAuthorization(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request, responseObserver);
    }

    public void refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous pattern. A failing call is reported through responseObserver.onError, not
     * thrown from this method.
     */
    public void getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request, responseObserver);
    }

    public void validateAccessToken(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getValidateAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getOAuthTokensFromAuthCode(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetOAuthTokensFromAuthCodeMethod(), getCallOptions()), request, responseObserver);
    }

    public void getOAuthUsername(OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetOAuthUsernameMethod(), getCallOptions()), request, responseObserver);
    }

    public void getAuthorizationCodeRequestUrl(OAuthServiceProto.TokenRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetAuthorizationCodeRequestUrlMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * An EmptyMessage is sent and an EmptyMessage is delivered to responseObserver when the server
     * completes the call.
     */
    public void cancelAuthentication(OAuthServiceProto.EmptyMessage request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request, responseObserver);
    }

    public void registerPluginOAuth(OAuthServiceProto.OAuthConfig request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getRegisterPluginOAuthMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Last of the ten asynchronous wrappers. Every wrapper differs only in the descriptor getter
     * it passes to newCall.
     */
    public void getCapability(OAuthServiceProto.GetCapabilityRequest request,
        io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetCapabilityMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * OAuth related gRPC APIs
   * </pre>
   */
  public static final class OAuthServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<OAuthServiceBlockingStub> {
    /**
     * The constructor is private; instances come only from newBlockingStub or from build.
     */
    private OAuthServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets with-methods produce a blocking copy with changed CallOptions, such as a deadline, on
     * the same channel.
     */
    @java.lang.Override
    protected OAuthServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceBlockingStub(channel, callOptions);
    }

    /**
     * blockingUnaryCall holds the calling thread until the single response arrives and returns it.
     * If the call ends with an error status it throws StatusRuntimeException, which also covers a
     * deadline that expires.
     */
    public OAuthServiceProto.OAuthAttrsResponse initialAuthorization(OAuthServiceProto.OAuthTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getInitialAuthorizationMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.OAuthAttrsResponse refreshAccessToken(OAuthServiceProto.RefreshTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.RequiredAttributesResponse getRequiredAttributes(OAuthServiceProto.GetRequiredAttributesRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetRequiredAttributesMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.BooleanResultResponse validateAccessToken(OAuthServiceProto.TokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getValidateAccessTokenMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.OAuthAttrsResponse getOAuthTokensFromAuthCode(OAuthServiceProto.OAuthTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetOAuthTokensFromAuthCodeMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.StringResultResponse getOAuthUsername(OAuthServiceProto.OAuthTokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetOAuthUsernameMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.AuthorizationCodeRequestUrlResponse getAuthorizationCodeRequestUrl(OAuthServiceProto.TokenRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetAuthorizationCodeRequestUrlMethod(), getCallOptions(), request);
    }

    /**
     * Blocks until the server replies. The caller learns that cancellation succeeded from the call
     * returning normally rather than from any content in the reply.
     */
    public OAuthServiceProto.EmptyMessage cancelAuthentication(OAuthServiceProto.EmptyMessage request) {
      return blockingUnaryCall(
          getChannel(), getCancelAuthenticationMethod(), getCallOptions(), request);
    }

    public OAuthServiceProto.BooleanResultResponse registerPluginOAuth(OAuthServiceProto.OAuthConfig request) {
      return blockingUnaryCall(
          getChannel(), getRegisterPluginOAuthMethod(), getCallOptions(), request);
    }

    /**
     * Returns the StringResultResponse directly; a failing status is thrown as
     * StatusRuntimeException rather than returned.
     */
    public OAuthServiceProto.StringResultResponse getCapability(OAuthServiceProto.GetCapabilityRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetCapabilityMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * OAuth related gRPC APIs
   * </pre>
   */
  public static final class OAuthServiceFutureStub extends io.grpc.stub.AbstractFutureStub<OAuthServiceFutureStub> {
    /**
     * The constructor is private; instances come only from newFutureStub or from build.
     */
    private OAuthServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Creates the future-style copy used by with-methods that change CallOptions.
     */
    @java.lang.Override
    protected OAuthServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceFutureStub(channel, callOptions);
    }

    /**
     * futureUnaryCall starts the call and returns immediately. The ListenableFuture completes with
     * the response, or fails with the call's status as its exception, and cancelling the future
     * cancels the call.
     */
    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.OAuthAttrsResponse> initialAuthorization(
        OAuthServiceProto.OAuthTokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.OAuthAttrsResponse> refreshAccessToken(
        OAuthServiceProto.RefreshTokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.RequiredAttributesResponse> getRequiredAttributes(
        OAuthServiceProto.GetRequiredAttributesRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.BooleanResultResponse> validateAccessToken(
        OAuthServiceProto.TokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getValidateAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.OAuthAttrsResponse> getOAuthTokensFromAuthCode(
        OAuthServiceProto.OAuthTokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetOAuthTokensFromAuthCodeMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.StringResultResponse> getOAuthUsername(
        OAuthServiceProto.OAuthTokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetOAuthUsernameMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getAuthorizationCodeRequestUrl(
        OAuthServiceProto.TokenRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetAuthorizationCodeRequestUrlMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.EmptyMessage> cancelAuthentication(
        OAuthServiceProto.EmptyMessage request) {
      return futureUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request);
    }

    /**
     * Same future pattern; the boolean result is read from the BooleanResultResponse once the
     * future completes.
     */
    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.BooleanResultResponse> registerPluginOAuth(
        OAuthServiceProto.OAuthConfig request) {
      return futureUnaryCall(
          getChannel().newCall(getRegisterPluginOAuthMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<OAuthServiceProto.StringResultResponse> getCapability(
        OAuthServiceProto.GetCapabilityRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetCapabilityMethod(), getCallOptions()), request);
    }
  }

  /**
   * Method IDs select a case in MethodHandlers.invoke. The IDs run from 0 to 9, one per RPC, in
   * the same order as the descriptor getters, and bindService passes each one alongside its
   * descriptor.
   */
  private static final int METHODID_INITIAL_AUTHORIZATION = 0;
  private static final int METHODID_REFRESH_ACCESS_TOKEN = 1;
  private static final int METHODID_GET_REQUIRED_ATTRIBUTES = 2;
  private static final int METHODID_VALIDATE_ACCESS_TOKEN = 3;
  private static final int METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE = 4;
  private static final int METHODID_GET_OAUTH_USERNAME = 5;
  private static final int METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL = 6;
  private static final int METHODID_CANCEL_AUTHENTICATION = 7;
  private static final int METHODID_REGISTER_PLUGIN_OAUTH = 8;
  /**
   * The highest ID. A new RPC needs a new ID, a case in invoke and an entry in bindService, or its
   * calls reach the AssertionError in the default branch.
   */
  private static final int METHODID_GET_CAPABILITY = 9;

  /**
   * One handler class serves every RPC by switching on methodId. It implements all four server
   * handler interfaces, but bindService uses it only through asyncUnaryCall, so only the unary
   * invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service implementation that receives each dispatched call, set once per binding by
     * bindService.
     */
    private final OAuthServiceImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed at construction; it decides which service method invoke
     * calls.
     */
    private final int methodId;

    MethodHandlers(OAuthServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The casts are unchecked because Req and Resp are erased. They hold because the descriptor
     * bound with the same ID decoded the request. For example, a GetCapability call bound with ID
     * 9 lands in the last case and is cast to GetCapabilityRequest.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_INITIAL_AUTHORIZATION:
          serviceImpl.initialAuthorization((OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_REFRESH_ACCESS_TOKEN:
          serviceImpl.refreshAccessToken((OAuthServiceProto.RefreshTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_GET_REQUIRED_ATTRIBUTES:
          serviceImpl.getRequiredAttributes((OAuthServiceProto.GetRequiredAttributesRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.RequiredAttributesResponse>) responseObserver);
          break;
        case METHODID_VALIDATE_ACCESS_TOKEN:
          serviceImpl.validateAccessToken((OAuthServiceProto.TokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse>) responseObserver);
          break;
        // Shares its message types with case 0 but calls getOAuthTokensFromAuthCode, so the ID
        // alone, not the types, picks the target.
        case METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE:
          serviceImpl.getOAuthTokensFromAuthCode((OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_GET_OAUTH_USERNAME:
          serviceImpl.getOAuthUsername((OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse>) responseObserver);
          break;
        case METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL:
          serviceImpl.getAuthorizationCodeRequestUrl((OAuthServiceProto.TokenRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.AuthorizationCodeRequestUrlResponse>) responseObserver);
          break;
        case METHODID_CANCEL_AUTHENTICATION:
          serviceImpl.cancelAuthentication((OAuthServiceProto.EmptyMessage) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.EmptyMessage>) responseObserver);
          break;
        case METHODID_REGISTER_PLUGIN_OAUTH:
          serviceImpl.registerPluginOAuth((OAuthServiceProto.OAuthConfig) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.BooleanResultResponse>) responseObserver);
          break;
        case METHODID_GET_CAPABILITY:
          serviceImpl.getCapability((OAuthServiceProto.GetCapabilityRequest) request,
              (io.grpc.stub.StreamObserver<OAuthServiceProto.StringResultResponse>) responseObserver);
          break;
        // Reached only if a MethodHandlers is built with an ID that has no case. bindService uses
        // only the ten IDs above.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point, needed to satisfy the client-streaming and bidirectional interfaces.
     * None of the ten RPCs streams, so there are no cases and any call throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Base supplier that gives protobuf reflection the file and service descriptors for this
   * service, resolving them only when asked.
   */
  private static abstract class OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    OAuthServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Returns the file descriptor held by the OAuthServiceProto class, which declares the
      // message types used here.
      return OAuthServiceProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name, OAuthService, within the file. protobuf's
      // findServiceByName returns null when the file has no service by that name.
      return getFileDescriptor().findServiceByName("OAuthService");
    }
  }

  /**
   * Adds nothing to the base supplier. It is the schema attached to the ServiceDescriptor, as
   * opposed to the per-method suppliers.
   */
  private static final class OAuthServiceFileDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier {
    OAuthServiceFileDescriptorSupplier() {}
  }

  /**
   * A per-method supplier. Each descriptor getter creates one with its RPC name, so reflection can
   * resolve that single method.
   */
  private static final class OAuthServiceMethodDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Short RPC name, such as GetCapability, not the full service/method path.
     */
    private final String methodName;

    OAuthServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method on every call without caching. The result is null if the service
      // descriptor has no method with this name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service-level descriptor, lazily built and volatile for the same publication reason as
   * the method descriptor fields.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Double-checked like the method getters. The getters it calls while holding the class lock take
   * the same monitor again, which is allowed because Java monitors are reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (OAuthServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Lists all ten method descriptors in method ID order. bindService builds on this
          // descriptor, so adding or removing an RPC has to change both places.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new OAuthServiceFileDescriptorSupplier())
              .addMethod(getInitialAuthorizationMethod())
              .addMethod(getRefreshAccessTokenMethod())
              .addMethod(getGetRequiredAttributesMethod())
              .addMethod(getValidateAccessTokenMethod())
              .addMethod(getGetOAuthTokensFromAuthCodeMethod())
              .addMethod(getGetOAuthUsernameMethod())
              .addMethod(getGetAuthorizationCodeRequestUrlMethod())
              .addMethod(getCancelAuthenticationMethod())
              .addMethod(getRegisterPluginOAuthMethod())
              .addMethod(getGetCapabilityMethod())
              .build();
        }
      }
    }
    // The same ServiceDescriptor instance is returned to every caller after the first successful
    // build.
    return result;
  }
}
