/*
 * Stand-in for the app's obfuscated copy of Apache HttpClient's
 * org.apache.http.impl.client.DefaultHttpClient (httpclient 4.x). A real CloseableHttpClient that
 * hands every request to a client built by the real HttpClientBuilder (DefaultHttpClient's 4.3+
 * successor) from the given connection manager and params: connect/read timeouts, stale check
 * and redirect handling come from the params, the socket buffer size goes to the connection
 * manager. Like DefaultHttpClient it does no content compression of its own, and interceptors
 * added with addRequestInterceptor/addResponseInterceptor run after the standard protocol
 * interceptors, in the order added.
 *
 * Kept as a stand-in, with b.a.a.h.c.n, rather than the real DefaultHttpClient and
 * ThreadSafeClientConnManager: under Robolectric those pick up android-all's old
 * org.apache.http.conn.ssl.SSLSocketFactory for https, and every https request then fails with an
 * IncompatibleClassChangeError (it is not a SchemeSocketFactory). Callers use it as a plain
 * org.apache.http.client.HttpClient.
 */
package b.a.a.h.b;

import b.a.a.h.c.n;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.params.HttpClientParamConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class i extends CloseableHttpClient {

	private final List<HttpRequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<HttpRequestInterceptor>();
	private final List<HttpResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<HttpResponseInterceptor>();
	private final CloseableHttpClient client;

	public i(n connectionManager, HttpParams params) {
		connectionManager.setDefaultConnectionConfig(ConnectionConfig.custom()
				.setBufferSize(HttpConnectionParams.getSocketBufferSize(params)).build());
		client = HttpClientBuilder.create()
				.setConnectionManager(connectionManager)
				.setDefaultRequestConfig(HttpClientParamConfig.getRequestConfig(params))
				.disableContentCompression()
				.addInterceptorLast(new HttpRequestInterceptor() {
					@Override
					public void process(HttpRequest request, HttpContext context)
							throws org.apache.http.HttpException, IOException {
						for (HttpRequestInterceptor interceptor : requestInterceptors) {
							interceptor.process(request, context);
						}
					}
				})
				.addInterceptorLast(new HttpResponseInterceptor() {
					@Override
					public void process(org.apache.http.HttpResponse response, HttpContext context)
							throws org.apache.http.HttpException, IOException {
						for (HttpResponseInterceptor interceptor : responseInterceptors) {
							interceptor.process(response, context);
						}
					}
				})
				.build();
	}

	public void addRequestInterceptor(HttpRequestInterceptor interceptor) {
		requestInterceptors.add(interceptor);
	}

	public void addResponseInterceptor(HttpResponseInterceptor interceptor) {
		responseInterceptors.add(interceptor);
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException {
		return client.execute(target, request, context);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}
}
