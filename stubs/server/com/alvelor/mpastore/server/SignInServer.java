/*
 * Stand-in for the store's sign-in server, which cannot be had here: a small local HTTPS server
 * on localhost:9999 (the address fixed in StoreClient) answering POST /user/signIn. It knows one
 * account, given when it is made: for that e-mail and password it issues a new token,
 * {"authTokenMessage":{"authToken":...}}; otherwise {"errorMessage":{"errorCode":...}}. Its key
 * pair is stubs/server/signin-server.p12 (password "stand-in"); StoreClient's trust store
 * src/main/resources/com/alvelor/mpastore/ts.bks holds its certificate. Tests start and stop it.
 */
package com.alvelor.mpastore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInServer {
	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

	private final String email;
	private final String password;
	/** The last token issued for each e-mail. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final HttpsServer server;

	public SignInServer(String email, String password) throws Exception {
		this.email = email;
		this.password = password;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/signin-server.p12")) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/user/signIn", this::signIn);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last token issued for an e-mail, or null. */
	public String tokenFor(String email) {
		return tokens.get(email);
	}

	private void signIn(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer.put("errorMessage", new JSONObject().put("errorCode", "METHOD_NOT_ALLOWED"));
			} else {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject message = new JSONObject(body).getJSONObject("signInMessage");
				if (email.equals(message.optString("email")) && password.equals(message.optString("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(email, token);
					answer.put("authTokenMessage", new JSONObject().put("authToken", token));
				} else {
					answer.put("errorMessage", new JSONObject().put("errorCode", "INVALID_CREDENTIALS"));
				}
			}
		} catch (JSONException e) {
			answer = new JSONObject();
			try {
				answer.put("errorMessage", new JSONObject().put("errorCode", "MALFORMED_REQUEST"));
			} catch (JSONException impossible) {
				throw new IOException(impossible);
			}
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
