/*
 * Supplies TLS sockets to the Apache HTTP client. connectSocket and the layered createSocket both
 * open or wrap a socket, then pass it through handshake. handshake runs the TLS handshake eagerly,
 * passes on the trust manager's failure message and checks the host name. One SSLContext, built in
 * the constructor around a single CompositeX509TrustManager, serves every socket this factory
 * makes.
 */
package com.cyvivo.gwlite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of the HTTP clients. Trust is decided by CompositeX509TrustManager, so
 * a certificate pinned in CertificateManager is accepted, and any other certificate the platform
 * does not trust fails the handshake with the message of PinCertTrustManager (BAD:, EXPIRE:,
 * PINMISMATCH...), which CertificateManager.handleCertificateException reads. The host name is
 * checked for every certificate but the pinned one, which the user accepted as it is.
 */
public class CompositeSSLSocketFactory implements LayeredSocketFactory {
    private static final String TAG = "CompositeSSLSocketFactory";
    private static final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
    private final SSLContext sslContext;

    /**
     * @param isAnalytics true for the analytics client, which trusts the platform store only
     */
    public CompositeSSLSocketFactory(Boolean isAnalytics)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom take the provider defaults, so no client
        // certificate is offered.
        sslContext.init(null, new TrustManager[]{new CompositeX509TrustManager(isAnalytics)}, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        // The client may pass in an unconnected socket obtained from createSocket(). If it passes
        // none, one is made here.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or port was asked for. A negative port is turned into 0,
        // which lets the system pick the port.
        if (localAddress != null || localPort > 0) {
            sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // A connect timeout of 0 from the params means waiting without a limit, as Socket.connect
        // defines it.
        sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // Running the handshake now, rather than on the first read, makes certificate failures
        // surface from connect carrying their own message.
        return handshake(sslSocket, host);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps a socket that is already connected. The result gets the same eager handshake and
        // the same host check as connectSocket.
        return handshake((SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    private SSLSocket handshake(SSLSocket sslSocket, String host) throws IOException {
        try {
            sslSocket.startHandshake();
        } catch (SSLHandshakeException e) {
            sslSocket.close();
            // hand on the trust manager's own message rather than the TLS stack's wording of it
            Throwable cause = e;
            // Walks down the cause chain to the first CertificateException, which carries the
            // trust manager's message. If there is none, the loop stops at the end of the chain.
            while (cause.getCause() != null && !(cause instanceof CertificateException)) {
                cause = cause.getCause();
            }
            // Only the message is passed on, in a new SSLHandshakeException, so whoever handles it
            // matches on the text. Without a message the original exception is rethrown.
            if (cause instanceof CertificateException && cause.getMessage() != null) {
                GPLog.d(TAG, "handshake failed: " + cause.getMessage());
                throw new SSLHandshakeException(cause.getMessage());
            }
            throw e;
        }
        // The leaf certificate is element 0 of the peer chain. When it matches the pin, the name
        // check is skipped, so a pinned certificate works under any host name, as
        // CertificateTest's web view case also expects.
        if (!CertificateManager.getInstance().matchesPinnedCertificate(sslSocket.getSession().getPeerCertificates()[0])) {
            try {
                hostnameVerifier.verify(host, sslSocket);
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
        }
        return sslSocket;
    }
}
