// Stand-in for the sign-in service's OAuth access-token step; not the real service.
// A small HTTP server on loopback: a POST (or GET) carrying oauth_token and oauth_verifier is
// answered with the form-encoded oauth_token, oauth_token_secret, user_id and screen_name, the
// screen name being the one it was started with; one without a verifier is refused with 401.
// Run: java stubs/SignInStandIn.java <port> <screen name>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SignInStandIn {

	public static void main(String[] args) throws IOException {
		final int port = Integer.parseInt(args[0]);
		final String screenName = args[1];
		final SecureRandom random = new SecureRandom();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			final Map<String, String> form = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), form);
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
			final String token = form.get("oauth_token");
			final String verifier = form.get("oauth_verifier");
			if (token == null || token.isEmpty() || verifier == null || verifier.isEmpty()) {
				answer(exchange, 401, "missing oauth_token or oauth_verifier");
				return;
			}
			answer(exchange, 200, "oauth_token=" + encode(token + "-" + Long.toHexString(random.nextLong()))
					+ "&oauth_token_secret=" + Long.toHexString(random.nextLong())
					+ "&user_id=" + Math.abs((long) screenName.hashCode())
					+ "&screen_name=" + encode(screenName));
		});
		server.start();
		System.out.println("sign-in stand-in on http://127.0.0.1:" + port + "/oauth/access_token as " + screenName);
	}

	private static void parse(String encoded, Map<String, String> form) {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			final int idx = pair.indexOf('=');
			if (idx > 0) {
				form.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
