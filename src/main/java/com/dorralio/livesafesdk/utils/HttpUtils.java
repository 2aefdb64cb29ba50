/*
 * Builds an OkHttp socket factory for older Android versions. It uses the system trust store with
 * a TLSv1.2 context and wraps every socket it creates so that TLSv1.2 is added to its enabled
 * protocols. enableTls12OnPreLollipop installs this factory on the builder, so it must be called
 * before the client is built.
 */
package com.dorralio.livesafesdk.utils;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class HttpUtils {

    /**
     * Android 4.1 to 4.4 support TLS 1.2 but leave it off; this turns it on for the client's
     * sockets there. Later versions have it on already and are left alone.
     */
    public static void enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            // Initialising with a null KeyStore makes the factory use the system's default trusted
            // certificates.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            // OkHttp needs the trust manager alongside the factory. The first manager from the
            // default factory is passed, cast to X509TrustManager.
            builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private static Socket enableTls12(Socket socket) {
            // Only SSL sockets get the extra protocol; plain sockets are returned as they are.
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // TLSv1.2 is appended to the protocols already enabled: [TLSv1, TLSv1.1] becomes
                // [TLSv1, TLSv1.1, TLSv1.2].
                String[] protocols = Arrays.copyOf(sslSocket.getEnabledProtocols(), sslSocket.getEnabledProtocols().length + 1);
                protocols[protocols.length - 1] = "TLSv1.2";
                sslSocket.setEnabledProtocols(protocols);
            }
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        /**
         * Each createSocket overload delegates and then passes the new socket through enableTls12,
         * so no creation path skips it.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return enableTls12(delegate.createSocket(s, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return enableTls12(delegate.createSocket(host, port, localHost, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return enableTls12(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return enableTls12(delegate.createSocket(address, port, localAddress, localPort)); }
    }
}
