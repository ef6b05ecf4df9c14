/*
 * Builds TLS sockets and a hostname check from a supplied trust store, for the Apache HTTP client
 * through the factory it extends and for HttpsURLConnection. The constructor turns the trust store
 * into trust managers, initialises the shared SSLContext with them, then installs a wrapped
 * factory and the domain-restricted verifier as process-wide HttpsURLConnection defaults. Both
 * createSocket overrides draw sockets from that same context.
 */
package com.teltafen.utils;

import com.teltafen.tvepg.config.Config;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * getInstance runs as a field initializer before the constructor body, which is why the
     * constructor declares NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    PreferredCipherSuiteSSLSocketFactory preferredCipherSuiteSSLSocketFactory;

    /*
     * Returns a verifier that accepts only hosts ending with the configured verification domain,
     * and whose certificate names the host.
     */

    public static HostnameVerifier getMyHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The domain test runs first, so the certificate name check runs only for hosts
                // inside the domain; the host is lowercased here because isInDomain lowercases
                // only the domain.
                if (isInDomain(hostname.toLowerCase(), Config.getInstance().getHostVerificationDomain())
                        && SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Matches on whole labels: with domain example.com, tv.example.com passes through the
     * dot-prefixed suffix and example.com through equality, but badexample.com fails. A leading
     * dot, as in .example.com, is kept in the suffix and the bare example.com is still admitted.
     */
    private static boolean isInDomain(String hostname, String domain) {
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            return hostname.endsWith(d) || hostname.equals(d.substring(1));
        }
        return hostname.equals(d) || hostname.endsWith("." + d);
    }

    public class MyHostnameVerifier implements X509HostnameVerifier {

        /**
         * Each of the four checks forwards unchanged to Apache's browser-compatible verifier.
         */
        private final X509HostnameVerifier delegate = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return delegate.verify(s, sslSession);
        }

        @Override
        public void verify(String s, SSLSocket sslSocket) throws IOException {
            delegate.verify(s, sslSocket);
        }

        @Override
        public void verify(String s, X509Certificate x509Certificate) throws SSLException {
            delegate.verify(s, x509Certificate);
        }

        @Override
        public void verify(String s, String[] strings, String[] strings1) throws SSLException {
            delegate.verify(s, strings, strings1);
        }
    }

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        // Null key managers and random source let the provider pick its defaults; only trust
        // decisions come from the given store.
        sslContext.init(null, trustManagers, null);

        preferredCipherSuiteSSLSocketFactory = new PreferredCipherSuiteSSLSocketFactory(sslContext.getSocketFactory());

        // These defaults apply to every HttpsURLConnection opened afterwards in the process, and
        // each new instance overwrites them.
        HttpsURLConnection.setDefaultSSLSocketFactory(preferredCipherSuiteSSLSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(getMyHostnameVerifier());
    }

    /**
     * Sockets handed out here come straight from the context's own factory, their certificate
     * checked against the host by this factory's verifier.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        // A host mismatch makes verify throw an IOException, so the socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket for the Apache client to connect itself; no host is known yet, so no
        // name check happens here.
        return sslContext.getSocketFactory().createSocket();
    }


}
