/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager (httpclient 4.x): a pooled,
 * thread-safe connection manager. It is the real PoolingHttpClientConnectionManager (its 4.3+
 * successor, same pool limits: 2 per route, 20 in all).
 *
 * The Android framework jar (android-all, which Robolectric loads first) carries old copies of a
 * few org.apache.http.conn.ssl and conn.scheme classes. httpclient's SSLConnectionSocketFactory
 * fails to initialise against those (it reads AllowAllHostnameVerifier.INSTANCE, which the
 * framework copy lacks), so https connections here are layered with the JDK's own TLS socket
 * factory and hostname check; this works whichever copy is loaded. (The framework's
 * ConnectTimeoutException also lacks the constructor httpclient uses, so under Robolectric a
 * connect timeout surfaces as a NoSuchMethodError rather than as that exception.)
 */
package b.a.a.h.c;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class n extends PoolingHttpClientConnectionManager {

	public n() {
		super(socketFactories());
	}

	private static Registry<ConnectionSocketFactory> socketFactories() {
		return RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory())
				.build();
	}

	/** Plain TCP connect, then TLS on top with the JDK's default trust and https hostname check. */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return PlainConnectionSocketFactory.getSocketFactory().createSocket(context);
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket plain = PlainConnectionSocketFactory.getSocketFactory().connectSocket(connectTimeout,
					socket, host, remoteAddress, localAddress, context);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
			return ssl;
		}
	}
}
