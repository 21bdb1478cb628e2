/*
 * Forwards a servlet request to another URL through one pooled Apache HttpClient and copies a
 * successful reply back. afterPropertiesSet reads the pool and timeout settings, builds the
 * connection manager and stores the client in a static field shared by every instance; execute
 * needs that to have run first. execute picks the GET, POST or reduced SGET builder, each of which
 * copies the incoming protocol version and headers and points Host at the target. It then sends
 * the request and, on status 200, passes headers through doResponse and writes the body.
 */
package com.calvalia.melos.util.httpclient;

import com.calvalia.melos.util.StringUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.InitializingBean;

public class ConnectionManager implements InitializingBean {
	
	/**
	 * Pool limits: at most 200 open connections overall and 50 to any one route unless the setters
	 * change them.
	 */
	private int maxTotal = 200;
	private int maxPerRoute = 50;
	/**
	 * Timeouts in milliseconds: waiting for a pooled connection, opening a socket, and waiting
	 * between data packets.
	 */
	private int connectionRequestTimeOut = 3000;
	private int connectionTimeOut = 3000;
	private int socketTimeOut = 5000;
	
	private PoolingHttpClientConnectionManager cm;
	private RequestConfig requestConfig;
	/**
	 * Static, so all instances share one client and the last one initialised replaces it; null
	 * until afterPropertiesSet has run.
	 */
	private static CloseableHttpClient httpClient;
	
	public static final String ATTRIBUTE_NAME = "_http_client";
	
	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public void setMaxPerRoute(int maxPerRoute) {
		this.maxPerRoute = maxPerRoute;
	}

	public void setConnectionRequestTimeOut(int connectionRequestTimeOut) {
		this.connectionRequestTimeOut = connectionRequestTimeOut;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public void setSocketTimeOut(int socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
	}

	HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception,
				int executionCount, HttpContext context) {
			// executionCount counts attempts so far: a failure on attempt 1 or 2 may retry, but
			// attempt 3 stops, giving at most three attempts.
			if (executionCount >= 3) {
				return false;
			}
			// Socket and connect timeouts subclass InterruptedIOException, so they end the request
			// at once, as do unknown hosts and SSL failures.
			if (exception instanceof InterruptedIOException) {
				return false;
			}
			if (exception instanceof UnknownHostException) {
				return false;
			}
			if (exception instanceof SSLException) {
				return false;
			}

			HttpClientContext clientContext = HttpClientContext
					.adapt(context);
			HttpRequest request = clientContext.getRequest();
			// Requests with a body, such as POST, are never retried; their entity wraps the
			// servlet input stream, which cannot be read a second time.
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				return true;
			}
			return false;
		}
	};

	RedirectStrategy redirectStrategy = new DefaultRedirectStrategy() {
		@Override
		public boolean isRedirected(HttpRequest request,
				HttpResponse response, HttpContext context)
				throws ProtocolException {
			boolean isRedirect = super.isRedirected(request, response,
					context);
			// Runs when the default strategy declines, for example a 302 answering a POST; a 301
			// or 302 is then followed anyway.
			if (!isRedirect) {
				int responseCode = response.getStatusLine()
						.getStatusCode();
				// Runs for every declined response, including a plain 200, so the request loses
				// its Host header whether or not a redirect follows.
				request.removeHeaders("Host"); // 清除原 host ,否则代理服务器无法获取到相对路径，会强制使用host头的主机
				if (responseCode == 301 || responseCode == 302) {
					return true;
				}
			}
			return isRedirect;
		}
	};
	
	/**
	 * 返回共享的httpClient
	 * @return
	 */
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * Setters called after this have no effect on the built client, and each call replaces the
	 * static client without closing the previous one.
	 */
	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		//默认ssl上下文
		SSLConnectionSocketFactory factory = null;
		try {
			factory = new SSLConnectionSocketFactory(SSLContext.getDefault());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		//超时时间
		requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeOut)
				  							  .setConnectTimeout(connectionTimeOut)
				  							  .setSocketTimeout(socketTimeOut).build();
		//信赖域
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", factory)
							   .register("http", new PlainConnectionSocketFactory()).build();
		//连接管理
		cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		cm.setMaxTotal(maxTotal); //整个连接池最大连接数
		cm.setDefaultMaxPerRoute(maxPerRoute); //每路由最大连接数
		//http客户端
		httpClient = HttpClients.custom().setConnectionManager(cm)
										 .setDefaultRequestConfig(requestConfig)
										 .setRedirectStrategy(redirectStrategy)
										 .setRetryHandler(retryHandler).build();
	}
	
	/**
	 * execute
	 * 
	 * @param url
	 * @param request
	 * @param response
	 * @param requestMethod 如果传入请求方法，则为优先选择此方法, 否则按请求发送方请求方法处理
	 */
	public int execute(String url, HttpServletRequest request, HttpServletResponse response, String requestMethod) {		
		HttpRequestBase httpRequest = null;
		// An explicit requestMethod wins over the servlet method; null or empty falls back to
		// request.getMethod().
		requestMethod = StringUtil.isEmpty(requestMethod) ? request.getMethod() : requestMethod;
		// Matching is case-insensitive, but doGetRequest and doPostRequest also require the
		// servlet method to be exactly GET or POST, so forcing GET on a POST request yields null
		// and 502. SGET has no such check.
		if("GET".equalsIgnoreCase(requestMethod)) {
			httpRequest = doGetRequest(url, request);
		} else if("POST".equalsIgnoreCase(requestMethod)) {
			httpRequest = doPostRequest(url, request);
		} else if("SGET".equalsIgnoreCase(requestMethod)) { //simple_get 简单模式
			httpRequest = doSimpleGetRequest(url, request);
		}
		if(httpRequest == null) return 502;
		
		CloseableHttpClient httpClient = getHttpClient();
		
		CloseableHttpResponse proxyRes = null;
		try {
			proxyRes = httpClient.execute(httpRequest);
			// Only a 200 reply is copied to the servlet response; for any other status nothing is
			// written and the upstream code is returned.
			if(proxyRes.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) { //仅当客户端数据及请求正常时进行
				doResponse(response, proxyRes);
				HttpEntity entity = proxyRes.getEntity();
				// Without Content-Encoding, the body is decoded to text and written through the
				// servlet writer; with one, such as gzip, the raw bytes are copied unchanged.
				if(entity.getContentEncoding() == null) { //ContentEncode为空则按照String写入response
					String contentType = entity.getContentType() == null ? "" : entity.getContentType().getValue();
					// Example: "text/html; charset=UTF-8" gives charsetIndex 11, and skipping the
					// 8 characters of "charset=" leaves "UTF-8".
					int charsetIndex = contentType.indexOf("charset");
					//没有charset时使用response的编码
					String encoding = charsetIndex < 0 ? response.getCharacterEncoding() : contentType.substring(charsetIndex + 8);
					if(!StringUtil.isEmpty(encoding)) {
						encoding = encoding.trim();
						// A value that trims to nothing or reads "null" falls back to the
						// response's encoding; a value that is empty before trimming is passed on
						// as is.
						if(StringUtil.isEmpty(encoding) || "null".equals(encoding)) encoding = response.getCharacterEncoding();
					}
					response.getWriter().write(EntityUtils.toString(entity, encoding));
				} else {
					entity.writeTo(response.getOutputStream());
				}
			}
			// Consuming the entity, even when nothing was copied, lets the pooled connection be
			// reused; the finally block then closes the response.
			EntityUtils.consume(proxyRes.getEntity());
			return proxyRes.getStatusLine().getStatusCode();
		} catch (IOException e) {
			// Any I/O failure, whether sending upstream or writing to the servlet response,
			// becomes 500 without being logged.
			return 500;
		} finally {
			if(proxyRes != null) {
				try {
					proxyRes.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * do response for proxy
	 * @param proxyRes
	 */
	public void doResponse(HttpServletResponse servletRes, CloseableHttpResponse proxyRes) {
		Header[] headers = proxyRes.getAllHeaders();
		if(headers != null) {
			// Header prefix tests are case-sensitive, so a name such as X_Foo is copied while
			// x_foo, X-Foo and x-foo are dropped.
			for(Header header : headers) { //write header
				String name = header.getName();
				if(name.startsWith("x_") || name.startsWith("X-") || name.startsWith("x-") || name.startsWith("X-")){ //特殊信息设置x_
					continue;
				}
				if("Transfer-Encoding".equalsIgnoreCase(name)) continue; //正文由本响应重新写出,分块与否由容器决定
				servletRes.addHeader(header.getName(), header.getValue());
			}
		}
	}
	
	/**
	 * 解析httpRequest, 产生GET请求
	 * @param url
	 * @param request
	 * @return
	 */
	public HttpRequestBase doGetRequest(String url, HttpServletRequest request) {
		// The servlet method must equal "GET", case included; otherwise execute answers 502.
		if(!request.getMethod().equals("GET")) return null;
		if(StringUtil.isEmpty(url)) return null;
		
		HttpGet httpGet = new HttpGet(url);
		httpGet.setProtocolVersion(doProtocol(request));
		httpGet.setHeaders(doHeaders(request));
		httpGet.removeHeaders("Host");
		httpGet.setHeader("Host", URI.create(url).getHost());
		
		return httpGet;
	}
	
	/**
	 * 解析httpRequest
	 * @param request
	 * @return
	 */
	public HttpRequestBase doPostRequest(String url, HttpServletRequest request) {
		if(!request.getMethod().equals("POST")) return null;
		if(StringUtil.isEmpty(url)) return null;
		
		HttpPost httpPost = new HttpPost(url);
		httpPost.setProtocolVersion(doProtocol(request));
		httpPost.setHeaders(doHeaders(request));
		// InputStreamEntity does not know the body length, so HttpClient frames the body itself
		// and rejects a request that already carries Content-Length.
		httpPost.removeHeaders("Content-Length");
		httpPost.removeHeaders("Host");
		httpPost.setHeader("Host", URI.create(url).getHost());
		try {
			// A failure obtaining the input stream escapes as RuntimeException, which execute does
			// not turn into a status code.
			httpPost.setEntity(new InputStreamEntity(request.getInputStream()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return httpPost;
	}
	
	/**
	 * 简单模式
	 * @param url
	 * @param request
	 * @return
	 */
	public HttpRequestBase doSimpleGetRequest(String url, HttpServletRequest request) {
		// Unlike doGetRequest, this accepts any servlet method and forwards only five browser
		// headers plus a fixed _melody marker.
		if(StringUtil.isEmpty(url)) return null;
		HttpGet httpGet = new HttpGet(url);
		httpGet.setProtocolVersion(doProtocol(request));
		httpGet.setHeaders(doSimpleGetHeaders(request));
		httpGet.removeHeaders("Host");
		httpGet.setHeader("Host", URI.create(url).getHost());
		httpGet.setHeader("_melody", "melos"); //发送给简单代理
		
		return httpGet;
	}
	
	/**
	 * Expects NAME/D.D with single-digit versions: in "HTTP/1.1", index 4 is '/', so the name is
	 * HTTP and the digits at indexes 5 and 7 give 1 and 1; an S at index 4 shifts the digits to 6
	 * and 8. Shapes such as "HTTP/2" make parsing throw.
	 */
	private ProtocolVersion doProtocol(HttpServletRequest request) {
		String protocol = request.getProtocol();
		ProtocolVersion version;
	    char[] cProtocol = protocol.toCharArray();
	    if (cProtocol[4] == 'S') { 
	    	protocol = new String(cProtocol, 0, 5);
	    	int major = Integer.valueOf(new String(cProtocol, 6, 1));
	    	int minor = Integer.valueOf(new String(cProtocol, 8, 1));
	    	version = new ProtocolVersion(protocol, major, minor);
	    } else {
	    	protocol = new String(cProtocol, 0, 4);
	    	int major = Integer.valueOf(new String(cProtocol, 5, 1));
	    	int minor = Integer.valueOf(new String(cProtocol, 7, 1));
	    	version = new ProtocolVersion(protocol, major, minor);
	    }
	    return version;
	}
	
	private Header[] doHeaders(HttpServletRequest request) {
		List<Header> headers = new ArrayList<Header>(16);
		Enumeration<String> names = request.getHeaderNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			// getHeader returns only the first value of a repeated header, so later values are
			// lost; Host and Content-Length are copied here and adjusted by the callers.
			String value = request.getHeader(name);
			if(name.startsWith("x_") || name.startsWith("X-") || name.startsWith("x-") || name.startsWith("X-")) continue; //特殊头去除x_
			headers.add(new BasicHeader(name, value));
		}
		return headers.toArray(new Header[]{});
	}
	
	private Header[] doSimpleGetHeaders(HttpServletRequest request) {
		// A header absent from the incoming request produces a BasicHeader with a null value.
		return new Header[] { new BasicHeader("accept", request.getHeader("accept")), 
							  new BasicHeader("cookie", request.getHeader("cookie")),
							  new BasicHeader("accept-language", request.getHeader("accept-language")),
							  new BasicHeader("user-agent", request.getHeader("user-agent")),
							  new BasicHeader("accept-encoding", request.getHeader("accept-encoding")) };
	}
	
}
