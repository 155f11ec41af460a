// Stand-in for the game portal server that SafetyNetAttester calls (no such server exists here):
// https on this machine's port 443, /android/cgi/safetyNet/index.php/api/{checkenabled,getnonce,getgift}.
// Its key store is made by keytool at build time (target/portal.p12); hosts points the portal's names here.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GamePortal implements HttpHandler {
	private final Properties pids;

	private final SecureRandom random = new SecureRandom();

	private HttpsServer server;

	/** @param pids pid to enabled state (0 off, 1 on), as in pids.properties */
	public GamePortal(Properties pids) {
		this.pids = pids;
	}

	public void start(String keyStore, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		this.server.createContext("/android/cgi/safetyNet/index.php/api/", this);
		this.server.start();
	}

	public void stop() {
		this.server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().replaceFirst(".*/api/", "");
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] p = pair.split("=", 2);
			if (p.length == 2) form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
		}
		switch (action) {
		case "checkenabled":
			String state = this.pids.getProperty(String.valueOf(form.get("pid")));
			if (state == null) reply(exchange, 500, "240");
			else reply(exchange, 200, state);
			break;
		case "getnonce":
			byte[] nonce = new byte[24];
			this.random.nextBytes(nonce);
			reply(exchange, 200, Base64.getEncoder().encodeToString(nonce));
			break;
		case "getgift":
			// No JWS to check: 120, else accepted (0).
			if (form.getOrDefault("jws", "").isEmpty()) reply(exchange, 500, "120");
			else reply(exchange, 200, "0");
			break;
		default:
			reply(exchange, 500, "110");
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
