/*
 * Wraps another SSLSocketFactory. Every createSocket overload delegates and then passes the socket
 * through prefer, which reorders its enabled cipher suites. The cipher suite queries pass straight
 * through.
 */
package com.teltafen.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the delegate's sockets with the preferred (forward-secret AEAD) cipher suites enabled
 * first, where the socket supports them.
 */
public class PreferredCipherSuiteSSLSocketFactory extends SSLSocketFactory {

    /**
     * Array order is the preference order: the TLS 1.3 suite names first, then ECDHE key exchange
     * with AES-GCM.
     */
    private static final String[] PREFERRED_CIPHER_SUITES = {
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};

    private final SSLSocketFactory delegate;

    public PreferredCipherSuiteSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return prefer(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return prefer(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return prefer(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return prefer(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return prefer(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Builds the list in two passes. First come the preferred suites the socket supports, in this
     * array's order. Then come the suites that were already enabled, in their order, skipping
     * those already added. Example: enabled [A, X] with TLS_AES_128_GCM_SHA256 supported gives
     * [TLS_AES_128_GCM_SHA256, A, X]. A preferred suite that was supported but not enabled becomes
     * enabled, and a non-SSL socket comes back untouched.
     */
    private Socket prefer(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedCipherSuites());
            List<String> suites = new ArrayList<String>();
            for (String suite : PREFERRED_CIPHER_SUITES) {
                if (supported.contains(suite)) {
                    suites.add(suite);
                }
            }
            for (String suite : ssl.getEnabledCipherSuites()) {
                if (!suites.contains(suite)) {
                    suites.add(suite);
                }
            }
            // This replaces the enabled set, and the client's hello lists suites in this order.
            ssl.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
        }
        return socket;
    }
}
