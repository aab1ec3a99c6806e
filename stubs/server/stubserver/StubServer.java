// Stand-in for the app's servers (content host, key server, newsletter, users' content, music catalogue):
// one small JDK HTTP(S) server on 127.0.0.1 that serves the files a run or test writes into its folder, plus
// the endpoints that runs add with handle(). HTTPS uses a self-signed certificate for 127.0.0.1 made with the
// JDK's keytool at start, and the JVM is told to trust it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
	private static final char[] PASSWORD = "stubserver".toCharArray();

	public final File root;
	/** Every request as "METHOD path?query". */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer http;
	private final HttpsServer https;

	public StubServer(File root) throws Exception {
		this.root = root;
		root.mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		handle("/", this::serveFile);
		http.start();
		https.start();
	}

	/** host:port of the HTTPS side, for the code's "https://" + host URLs. */
	public String httpsHost() {
		return "127.0.0.1:" + https.getAddress().getPort();
	}

	/** host:port of the plain HTTP side. */
	public String httpHost() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void handle(String path, HttpHandler handler) {
		HttpHandler recording = exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			try {
				handler.handle(exchange);
			} finally {
				exchange.close();
			}
		};
		for (HttpServer server : new HttpServer[] {http, https}) {
			try {
				server.removeContext(path);
			} catch (IllegalArgumentException notThere) {
			}
			server.createContext(path, recording);
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The request's query parameters, URL-decoded. */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** A JSON string literal. */
	public static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			send(exchange, 404, "");
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody(); FileInputStream in = new FileInputStream(file)) {
			in.transferTo(out);
		}
	}

	/**
	 * A key pair for 127.0.0.1 made by keytool once per JVM (each Robolectric sandbox has its own copy of this
	 * class, but HTTPS trust is JVM-wide); the JVM's HTTPS connections are told to trust it.
	 */
	private SSLContext sslContext() throws Exception {
		String path = System.getProperty("stubserver.keystore");
		if (path == null) {
			File store = File.createTempFile("stubserver", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			path = store.getPath();
			System.setProperty("stubserver.keystore", path);
		}
		File store = new File(path);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}
}
