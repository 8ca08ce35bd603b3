/*
 * Stand-in for the servers the app and its ads library call, none of which can be reached here:
 * the ad hub and the FeedValue ad server with its tracking (an ad service: plain answers from
 * the data files), MediaMetrie, and the app's own services (AppServices). It is not part of
 * the product.
 *
 * It answers on ports 80 and 443 of this machine, HTTPS with its own certificate; the run and
 * the tests point the host names the code writes at this machine with -Djdk.net.hosts.file
 * (stubs/server/hosts) and trust the certificate. It keeps every request it gets, so that a test
 * can read them back, and answers from the files in stubs/server/data.
 */
package com.raldebex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {

	/** One request as the server got it. */
	public static final class Hit {
		public final String host;
		public final String path;
		public final Map<String, String> params;
		public final String cookie;

		Hit(String host, String path, Map<String, String> params, String cookie) {
			this.host = host;
			this.path = path;
			this.params = params;
			this.cookie = cookie;
		}

		public String toString() {
			return host + path + params;
		}
	}

	static final File DATA = new File(System.getProperty("stubs.data", "stubs/server/data"));

	private static StandInServer instance;

	private final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
	private final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
	private volatile String hub = "feedvalue";
	private volatile AppServices app = new AppServices();

	private StandInServer() throws Exception {
	}

	/** Starts the server once per JVM; later calls return the running one. */
	public static synchronized StandInServer start() throws Exception {
		if (instance == null) {
			StandInServer server = new StandInServer();
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", server);
				s.setExecutor(Executors.newCachedThreadPool());
				s.start();
			}
			instance = server;
		}
		return instance;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stubs.keyStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("stubs.keyStore", "target/stubs/server.p12"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** The requests got on this path, oldest first. */
	public List<Hit> hits(String path) {
		List<Hit> found = new ArrayList<Hit>();
		synchronized (hits) {
			for (Hit hit : hits) {
				if (hit.path.equals(path))
					found.add(hit);
			}
		}
		return found;
	}

	/** Forgets what was got and posted, and answers normally again. */
	public void reset() throws Exception {
		hits.clear();
		failing.clear();
		hub = "feedvalue";
		app = new AppServices();
	}

	/** The abuse reports the app's services got, oldest first. */
	public List<Map<String, String>> abuses() {
		return app.abuses();
	}

	/** Answers 500 on this path, as a server that is down. */
	public void fail(String path) {
		failing.add(path);
	}

	/** Which of the hub answers in data/ads (hub-NAME.txt) the hub gives. */
	public void hub(String name) {
		hub = name;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			hits.add(new Hit(host, path, params, cookie));
			AppServices.Answer answer;
			if (failing.contains(path)) {
				send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", "failed".getBytes(StandardCharsets.UTF_8));
			} else if ((answer = app.answer(path, params, cookie)) != null) {
				if (answer.setCookie != null)
					exchange.getResponseHeaders().set("Set-Cookie", answer.setCookie);
				send(exchange, answer.status, answer.type, answer.body);
			} else {
				answer(exchange, path);
			}
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, String path) throws IOException {
		if (path.equals("/getadserver.php")) {
			send(exchange, HttpURLConnection.HTTP_OK, "application/json", read("ads/hub-" + hub + ".txt"));
		} else if (path.equals("/getads.php")) {
			send(exchange, HttpURLConnection.HTTP_OK, "application/json", read("ads/getads.json"));
		} else if (path.equals("/tracking.html") || path.startsWith("/launch/")) {
			send(exchange, HttpURLConnection.HTTP_OK, "text/html", new byte[0]);
		} else {
			File file = new File(DATA, "files" + path);
			if (file.isFile() && !path.contains("..")) {
				send(exchange, HttpURLConnection.HTTP_OK, type(path), Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(DATA, name).toPath());
	}

	private static String type(String path) {
		if (path.endsWith(".png"))
			return "image/png";
		if (path.endsWith(".wav"))
			return "audio/wav";
		if (path.endsWith(".xml"))
			return "text/xml; charset=utf-8";
		return "text/html; charset=utf-8";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
