/*
 * Sends JSON requests to the store over HTTPS, checking server certificates against a keystore
 * loaded from the ts.bks class resource and verifying host names strictly. Each request wraps its
 * message under a single key with a random UUID and a timestamp, posts it, reads the reply as
 * UTF-8, and expects an object whose first key names the reply type and whose value is the body.
 * An errorMessage reply becomes StoreResponseErrorException, transport and format problems become
 * StoreRequestFailedException, and signIn routes each kind to its StoreCallback method.
 */
package com.alvelor.mpastore;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreClient {
	private static final String LOG_TAG = StoreClient.class.getSimpleName();

	private HttpClient httpClient;

	public StoreClient() {
		// Any keystore or socket-factory failure is rethrown unchecked, so constructing the client
		// fails outright.
		try {
			KeyStore trustStore;
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream trustStream = getClass().getResourceAsStream("ts.bks");
			try {
				String password = "<truststore-password>";
				trustStore.load(trustStream, password.toCharArray());
			} catch (CertificateException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(trustStream);
			}
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
			socketFactory
					.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			httpClient = new DefaultHttpClient();
			// Registers the custom factory for the https scheme, with 443 as its default port.
			httpClient
					.getConnectionManager()
					.getSchemeRegistry()
					.register(new Scheme("https", socketFactory, 443));
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the whole entity decoded as UTF-8; the stream is closed and the entity consumed even
	 * when reading fails, so the connection can be released.
	 */
	private String readResponseBody(HttpResponse response)
			throws StoreRequestFailedException {
		HttpEntity responseEntity = response.getEntity();
		InputStream responseStream = null;
		String responseStr = null;
		try {
			responseStream = responseEntity.getContent();
			responseStr = IOUtils.toString(responseStream, "UTF-8");
		} catch (IllegalStateException e) {
			throw new StoreRequestFailedException(e);
		} catch (IOException e) {
			throw new StoreRequestFailedException(e);
		} finally {
			IOUtils.closeQuietly(responseStream);
			try {
				responseEntity.consumeContent();
			} catch (IOException e) {
				// ignored, the body has already been read
			}
		}
		return responseStr;
	}

	private HttpResponse postJson(String endpoint, JSONObject messageObject)
			throws StoreRequestFailedException {
		String baseUrl = "https://localhost:9999";
		HttpPost httpPost = new HttpPost(baseUrl + endpoint);
		httpPost.setHeader("Content-Type", "application/json");
		try {
			httpPost.setEntity(new StringEntity(messageObject.toString(),
					"UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new RuntimeException(e);
		}

		try {
			// fails if the message cannot be formatted
			messageObject.toString(4);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		HttpResponse httpResponse;
		try {
			// Any status code comes back as a response; only a failure to exchange the request
			// becomes StoreRequestFailedException.
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			throw new StoreRequestFailedException(e);
		} catch (IOException e) {
			throw new StoreRequestFailedException(e);
		}
		return httpResponse;
	}

	/**
	 * Example: a reply {"authTokenMessage":{"authToken":...}} with expected key authTokenMessage
	 * returns the inner object. A reply {"errorMessage":{"errorCode":"E"}} with checkErrors throws
	 * StoreResponseErrorException("E"), because the error check runs before the key comparison.
	 */
	private JSONObject request(String endpoint, String messageKey,
			JSONObject messageObject, String expectedResponseKey,
			boolean checkErrors) throws StoreRequestFailedException,
			StoreResponseErrorException {
		HttpResponse httpResponse = postJson(endpoint,
				wrapMessage(messageKey, messageObject));
		String responseBody = readResponseBody(httpResponse);

		JSONObject response;
		try {
			response = new JSONObject(responseBody);
		} catch (JSONException e) {
			throw new StoreRequestFailedException("Invalid JSON returned: "
					+ responseBody);
		}

		// Only the first key is examined; an empty object makes next throw NoSuchElementException,
		// which signIn passes to onFailure.
		String responseKey = response.keys().next();
		JSONObject responseBodyObject;
		try {
			// A reply whose value is not an object, such as a plain string, fails as a malformed
			// request.
			responseBodyObject = response.getJSONObject(responseKey);
		} catch (JSONException e) {
			throw new StoreRequestFailedException("JSON not wrapped well: "
					+ response);
		}

		if (checkErrors) {
			throwIfError(response);
		}

		if (expectedResponseKey != null
				&& !expectedResponseKey.equals(responseKey)) {
			throw new StoreRequestFailedException("Expected "
					+ expectedResponseKey + " but got " + responseKey);
		}

		return responseBodyObject;
	}

	/**
	 * A reply typed errorMessage always throws: with a string errorCode as a response error, and
	 * without one as a failed request. Other types pass.
	 */
	private void throwIfError(JSONObject response)
			throws StoreRequestFailedException, StoreResponseErrorException {
		String responseType = response.keys().next();
		if ("errorMessage".equals(responseType)) {
			try {
				JSONObject body = response.getJSONObject(responseType);
				String errorCode = body.getString("errorCode");
				throw new StoreResponseErrorException(errorCode);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Received wrong errorMessage: no errorCode");
				throw new StoreRequestFailedException(e);
			}
		}
	}

	private JSONObject wrapMessage(String key, JSONObject messageBody) {
		try {
			messageBody.put("@messageUuid", UUID.randomUUID().toString());
			messageBody.put("@timestamp", new Date());

			JSONObject wrappedBody = new JSONObject();
			wrappedBody.put(key, messageBody);
			return wrappedBody;
		} catch (JSONException e) {
			throw new InvalidStoreRequestException();
		}
	}

	/**
	 * Blocks until the reply is read. A StoreRequestFailedException thrown by onSuccess also
	 * reaches onRequestFailed, and any other exception thrown by onSuccess reaches onFailure, so
	 * one request can trigger two callback calls.
	 */
	public final void signIn(String email, String password, StoreCallback callback) {
		try {
			JSONObject body = new JSONObject();
			body.put("email", email);
			body.put("password", password);

			JSONObject authResponse = request("/user/signIn",
					"signInMessage", body, "authTokenMessage", true);

			callback.onSuccess(authResponse);
		} catch (StoreRequestFailedException e) {
			callback.onRequestFailed(e);
		} catch (StoreResponseErrorException e) {
			callback.onResponseError(e);
		} catch (Throwable t) {
			callback.onFailure(t);
		}
	}
}
