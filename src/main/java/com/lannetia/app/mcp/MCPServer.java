package com.lannetia.app.mcp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * A lightweight HTTP server for the Model Context Protocol (MCP).
 *
 * Listens on 127.0.0.1 at the given port and handles requests at
 * {@code /mcp} via {@link MCPRequestHandler}.
 *
 * This class is a singleton: use {@link #getInstance()} to obtain it.
 */
public class MCPServer {

    /**
     * Guarded by the synchronized getInstance; all instance state is read and written under the
     * instance lock.
     */
    private static MCPServer sInstance;

    private HttpServer mHttpServer;
    private String mBearerToken;
    private int mPort;

    private MCPServer() {
    }

    public static synchronized MCPServer getInstance() {
        if (sInstance == null) {
            sInstance = new MCPServer();
        }
        return sInstance;
    }

    /**
     * Starts the HTTP server on the specified port.
     *
     * @param port the port to listen on
     */
    public synchronized void start(int port) {
        // Calling start while already running is a no-op, even with a different port.
        if (mHttpServer != null) {
            return;
        }

        try {
            // A new token is made on every start, so clients must re-read it after a restart.
            mBearerToken = generateToken();
            // Resource verification runs before binding, so a failure here leaves no socket open.
            MCPResourceLoader.verifyResources();
            // Binding to the loopback address only keeps the endpoint unreachable from other
            // hosts.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
            mHttpServer = HttpServer.create(address, 0);
            mHttpServer.createContext("/mcp", new MCPRequestHandler(this));
            mHttpServer.start();
            // The port is read back from the bound socket, so passing 0 picks a free port and
            // getEndpointUrl reports the real one.
            mPort = mHttpServer.getAddress().getPort();
            System.out.println("MCP server started at " + getEndpointUrl());
        } catch (Exception e) {
            System.err.println("Failed to start MCP server: " + e.getMessage());
            // On any failure the state is reset so that isRunning stays false and a later start
            // can retry.
            mHttpServer = null;
            mBearerToken = null;
        }
    }

    /** Stops the HTTP server if it is running. */
    public synchronized void stop() {
        if (mHttpServer != null) {
            // Allows up to 1 second for in-flight exchanges to finish before closing.
            mHttpServer.stop(1);
            mHttpServer = null;
            mBearerToken = null;
            mPort = 0;
            System.out.println("MCP server stopped.");
        }
    }

    public synchronized boolean isRunning() {
        return mHttpServer != null;
    }

    /** @return the full endpoint URL, or {@code null} if the server is not running */
    public synchronized String getEndpointUrl() {
        if (mHttpServer == null) {
            return null;
        }
        return "http://127.0.0.1:" + mPort + "/mcp";
    }

    /** @return the current bearer token */
    public synchronized String getBearerToken() {
        return mBearerToken;
    }

    /** Generates a fresh bearer token if the server is running. */
    public synchronized void regenerateToken() {
        // When stopped there is no token to rotate, and none is created.
        if (mHttpServer != null) {
            mBearerToken = generateToken();
        }
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    private static String generateToken() {
        SecureRandom random = new SecureRandom();
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the token
        // can be used in a header or URL as-is.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
