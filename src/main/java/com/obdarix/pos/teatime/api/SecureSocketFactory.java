/*
 * Implements the layered socket factory by forwarding every call unchanged to the library's
 * default SSL socket factory, so TLS setup and host-name checking are exactly that factory's
 * behaviour.
 */
package com.obdarix.pos.teatime.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of the download client: the default TLS factory, host names checked.
 */
public class SecureSocketFactory implements LayeredSocketFactory {

	/**
	 * The library's default factory, obtained once per instance.
	 */
	private final SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return delegate.isSecure(sock);
	}

	/**
	 * Layers TLS over an already connected plain socket, as when tunnelling through a proxy;
	 * autoClose decides whether closing the TLS socket also closes the socket beneath it.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return delegate.createSocket(socket, host, port, autoClose);
	}
}
