package com.obdarix.pos.teatime.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https sockets of FileDownloader's client: the platform's default TLS sockets, each checked
 * against the host name it was opened for.
 */
public class SecureSocketFactory implements LayeredSocketFactory {

	private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return verify((SSLSocket) socket, host);
	}

	@Override
	public boolean isSecure(Socket sock) {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return verify((SSLSocket) factory.createSocket(socket, host, port, autoClose), host);
	}

	private Socket verify(SSLSocket socket, String host) throws IOException {
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
			socket.close();
			throw new SSLException("Host name not verified: " + host);
		}
		return socket;
	}
}
