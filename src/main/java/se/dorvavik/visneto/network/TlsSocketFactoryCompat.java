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


    public TlsSocketFactoryCompat() throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    public TlsSocketFactoryCompat(TrustManager[] unifiedTrustManager) throws KeyManagementException, NoSuchAlgorithmException{
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, unifiedTrustManager, new SecureRandom());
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
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, s, i, flag));
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetaddress, int j) throws IOException, UnknownHostException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i, inetaddress, j));
    }

    @Override
    public Socket createSocket(InetAddress inetaddress, int i) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(inetaddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1, int j) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(inetaddress, i, inetaddress1, j));
    }

    private Socket enableTLSOnSocket(Socket socket) {
        if(socket != null && (socket instanceof SSLSocket)) {
            List<String> protocols = new ArrayList<>();
            SSLSocket tlsSocket = ((SSLSocket)socket);
            for(String protocol : tlsSocket.getEnabledProtocols()) {
                if(protocol.toUpperCase().contains("TLS"))
                    protocols.add(protocol);
            }

            if(!protocols.contains("TLSv1.1"))
                protocols.add("TLSv1.1");

            if(!protocols.contains("TLSv1.2"))
                protocols.add("TLSv1.2");

            tlsSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
