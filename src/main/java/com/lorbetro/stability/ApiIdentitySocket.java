/*
 * Wraps a provider SSLSocket so that one fixed host name is presented as SNI, whatever address the
 * socket connects to. The calls where the server name can be set or lost are construction,
 * connect, setSSLParameters and startHandshake. Each of these runs identify on the wrapped socket
 * before going on. identify uses the standard server-name list in SSLParameters where it can and
 * otherwise calls the provider's setHostname by reflection. Any failure becomes an exception, so
 * no handshake starts without the name. All other calls go straight to the wrapped socket.
 */
package com.lorbetro.stability;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The TLS socket ApiTransport uses when a request goes to an address resolved by HTTPDNS: it
 * delegates everything to the wrapped socket and always sends the original host name as SNI. The
 * HTTP stack sees only a plain SSLSocket, so it cannot put the address in its place.
 */
final class ApiIdentitySocket extends SSLSocket {
    /**
     * The socket that does all the I/O and TLS work. This wrapper keeps no connection state of its
     * own.
     */
    private final SSLSocket socket;
    /**
     * The host name sent as SNI. It is reapplied on each identify call, so settings from outside
     * cannot replace it.
     */
    private final String name;

    ApiIdentitySocket(SSLSocket socket, String name) throws IOException {
        this.socket = socket;
        this.name = name;
        // The name is set before any connect, using the wrapped socket's current parameters. A
        // constructor whose provider cannot take the name throws IOException, and no wrapper is
        // created.
        identify(socket.getSSLParameters());
    }

    /** Sets the server name on the wrapped socket: through SSLParameters from API 24, else setHostname. */
    private void identify(SSLParameters parameters) throws IOException {
        // Below API 24, SSLParameters has no server-name list. The parameters are written back
        // unchanged and only the reflective setHostname path sets the name.
        if (Build.VERSION.SDK_INT >= 24) {
            // An invalid host name throws IllegalArgumentException here. This happens outside the
            // try below, so it is not wrapped in IOException.
            SNIHostName host = new SNIHostName(name);
            parameters.setServerNames(Collections.singletonList(host));
            socket.setSSLParameters(parameters);
            // A provider that ignores server names in SSLParameters (Conscrypt when it takes the
            // JVM for Java 7, as under Robolectric) still takes its setHostname below.
            List<SNIServerName> names = socket.getSSLParameters().getServerNames();
            // The parameters are read back to check that the provider kept the name. If the list
            // holds the host, reflection is skipped. Otherwise the code falls through to
            // setHostname.
            if (names != null && names.contains(host)) return;
        } else socket.setSSLParameters(parameters);
        try {
            // The method is public, but the provider's socket class may not be.
            Method method = socket.getClass().getMethod("setHostname", String.class);
            method.setAccessible(true);
            method.invoke(socket, name);
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Reflection and runtime failures both surface as one IOException, with the cause
            // kept.
            throw new IOException("当前 TLS 实现不支持备用入口 SNI", error);
        }
    }

    // The name is set again where a stack may have replaced it: after connecting and before the
    // handshake.
    @Override public void connect(SocketAddress endpoint) throws IOException { connect(endpoint, 0); }
    @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
        socket.connect(endpoint, timeout);
        // Connecting can reset provider state, so the name is applied again afterwards.
        identify(socket.getSSLParameters());
    }
    @Override public void startHandshake() throws IOException {
        // This is the last point before the handshake, so it wins over any change made since
        // connect.
        identify(socket.getSSLParameters());
        socket.startHandshake();
    }
    @Override public void setSSLParameters(SSLParameters parameters) {
        try {
            // The caller's parameters are applied, but their server names are first replaced with
            // this socket's name. For example, a stack that passes the IP address as the server
            // name still ends up sending the stored host.
            identify(parameters);
        } catch (IOException error) {
            // The inherited signature cannot throw IOException, so the failure is rethrown
            // unchecked.
            throw new IllegalArgumentException(error);
        }
    }
    /**
     * This returns the wrapped socket's live parameters, including the name set by identify.
     * Parameters that are read, edited and set again keep that name.
     */
    @Override public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }

    /**
     * Cipher, protocol, session and client-auth settings pass through unchanged. None of them
     * touches the server name.
     */
    @Override public String[] getSupportedCipherSuites() { return socket.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return socket.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(String[] suites) { socket.setEnabledCipherSuites(suites); }
    @Override public String[] getSupportedProtocols() { return socket.getSupportedProtocols(); }
    @Override public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
    @Override public void setEnabledProtocols(String[] protocols) { socket.setEnabledProtocols(protocols); }
    @Override public SSLSession getSession() { return socket.getSession(); }
    @Override public SSLSession getHandshakeSession() { return socket.getHandshakeSession(); }
    @Override public String getApplicationProtocol() { return socket.getApplicationProtocol(); }
    @Override public String getHandshakeApplicationProtocol() { return socket.getHandshakeApplicationProtocol(); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { socket.addHandshakeCompletedListener(listener); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { socket.removeHandshakeCompletedListener(listener); }
    @Override public void setUseClientMode(boolean mode) { socket.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return socket.getUseClientMode(); }
    @Override public void setNeedClientAuth(boolean need) { socket.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
    @Override public void setWantClientAuth(boolean want) { socket.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(boolean flag) { socket.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }

    /**
     * The streams belong to the wrapped socket, so reads and writes go over its TLS session
     * directly.
     */
    @Override public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    @Override public void bind(SocketAddress local) throws IOException { socket.bind(local); }
    /**
     * Closing the wrapper closes the wrapped socket. The wrapper holds no other resources.
     */
    @Override public void close() throws IOException { socket.close(); }
    @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isBound() { return socket.isBound(); }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public int getLocalPort() { return socket.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    @Override public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    @Override public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    @Override public void setSendBufferSize(int size) throws SocketException { socket.setSendBufferSize(size); }
    @Override public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
    @Override public void setReceiveBufferSize(int size) throws SocketException { socket.setReceiveBufferSize(size); }
    @Override public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
    /**
     * The host name is included so logs show which identity the underlying connection carries.
     */
    @Override public String toString() { return "ApiIdentitySocket[" + name + "] " + socket; }
}
