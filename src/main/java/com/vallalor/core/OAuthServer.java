package com.vallalor.core;

import com.vallalor.grpc.OAuthGrpcServerInterceptor;
import com.vallalor.grpc.OAuthLibraryGrpcService;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the OAuth gRPC service on the port in oauthserver.port and runs until stopped; with
 * oauthserver.parentPid set, it exits once that process is gone.
 */
public class OAuthServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServer.class);

    /** The service behind the interceptor that checks the shared secret. */
    public static ServerServiceDefinition service() {
        return ServerInterceptors.intercept(new OAuthLibraryGrpcService(), new OAuthGrpcServerInterceptor());
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Port 0, the default, lets the system pick a free port, so the log line below is the only
        // place the bound port shows.
        int port = Integer.parseInt(System.getProperty("oauthserver.port", "0"));
        Server server = ServerBuilder.forPort(port).addService(service()).build().start();
        LOGGER.info("OAuth service listening on port " + server.getPort());

        String parentPid = System.getProperty("oauthserver.parentPid");
        if (parentPid != null) {
            // A pid that is not a number throws here after the server has already started.
            new ParentProcessMonitor(Integer.parseInt(parentPid));
        }
        // Keeps main alive until the server shuts down.
        server.awaitTermination();
    }
}
