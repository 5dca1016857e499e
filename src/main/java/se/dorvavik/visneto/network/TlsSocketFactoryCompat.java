/*
 * An SSLSocketFactory that delegates to a TLS SSLContext's factory and rewrites the enabled
 * protocols of each socket it creates. Every createSocket overload passes the delegate's socket
 * through enableTLSOnSocket. Cipher-suite queries go straight to the delegate.
 */
package se.dorvavik.visneto.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactoryCompat extends SSLSocketFactory{
    private SSLSocketFactory internalSSLSocketFactory;


    /**
     * Null key managers, trust managers and random source make SSLContext.init use the platform
     * defaults.
     */
    public TlsSocketFactoryCompat() throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    public TlsSocketFactoryCompat(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext context = SSLContext.getInstance("TLS");
        // The given trust managers check server certificates; no client key managers are supplied.
        context.init(null, trustManagers, new SecureRandom());
        internalSSLSocketFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, so the protocol list is set before any handshake.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already-connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Non-SSL sockets are returned unchanged. Example: enabled [SSLv3, TLSv1] is filtered to
     * [TLSv1], then becomes [TLSv1, TLSv1.1, TLSv1.2]. Any enabled TLSv1.3 is kept, because its
     * name contains "TLS".
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if(socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<>();
            SSLSocket tlsSocket = (SSLSocket) socket;
            for(String protocol : tlsSocket.getEnabledProtocols()) {
                if(protocol.toUpperCase().contains("TLS"))
                    protocols.add(protocol);
            }

            // If the platform does not support a protocol name added here, setEnabledProtocols
            // throws IllegalArgumentException.
            if(!protocols.contains("TLSv1.1"))
                protocols.add("TLSv1.1");

            if(!protocols.contains("TLSv1.2"))
                protocols.add("TLSv1.2");

            tlsSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
