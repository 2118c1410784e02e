/*
 * Serves plain HTTP, where Twitter's API is reached over HTTPS.
 */
package com.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Twitter's API server: a small HTTP server on loopback that twitter4j talks to once
 * its twitter4j.* URL settings point here. It issues request tokens, shows the login page where the
 * user allows or denies (oauth/authorize?oauth_token=...&answer=allow|deny redirects to the
 * application's callback URL), exchanges a verified request token for an access token, and posts
 * statuses (form or multipart bodies) for the access token that signed the request, refusing the
 * same text from the same user with 403.
 */
public class TwitterServer {

	private HttpServer mServer;
	private String mCallbackURL;
	private SecureRandom mRandom = new SecureRandom();
	private long mLastID = 0;
	// Request token to its verifier, empty until the user allows.
	private Map<String, String> mRequestTokens = new HashMap<String, String>();
	// Access token to its user, and each user's posted texts.
	private Map<String, Long> mAccessTokens = new HashMap<String, Long>();
	private Map<Long, Set<String>> mStatuses = new HashMap<Long, Set<String>>();

	public TwitterServer(int iPort, String iCallbackURL) throws IOException {
		mCallbackURL = iCallbackURL;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		mServer.createContext("/", this::Handle);
		mServer.start();
	}

	public void Stop() {
		mServer.stop(0);
	}

	private synchronized void Handle(HttpExchange iExchange) throws IOException {
		String aPath = iExchange.getRequestURI().getPath();
		// Only oauth_token and oauth_verifier are read from the Authorization header, and the
		// OAuth signature is never checked, while Twitter refuses a request whose signature does
		// not verify.
		Map<String, String> aOAuth = OAuthParameters(iExchange.getRequestHeaders().getFirst("Authorization"));
		if (aPath.endsWith("/oauth/request_token")) {
			String aToken = NewToken();
			mRequestTokens.put(aToken, "");
			Answer(iExchange, 200, "oauth_token=" + aToken + "&oauth_token_secret=" + NewToken() + "&oauth_callback_confirmed=true");
		}
		else if (aPath.endsWith("/oauth/authorize")) {
			Map<String, String> aQuery = Form(iExchange.getRequestURI().getRawQuery());
			String aToken = aQuery.get("oauth_token");
			String aAnswer = aQuery.get("answer");
			if (mRequestTokens.containsKey(aToken) == false) {
				Answer(iExchange, 401, "Invalid request token.");
			}
			else if (aAnswer == null) {
				String aPage = "authorize?oauth_token=" + aToken + "&answer=";
				Answer(iExchange, 200, "<html><body><a href=\"" + aPage + "allow\">Authorize app</a> <a href=\"" + aPage + "deny\">Cancel</a></body></html>");
			}
			else if (aAnswer.equals("allow")) {
				String aVerifier = NewToken();
				mRequestTokens.put(aToken, aVerifier);
				// Redirects to the URL given to the constructor and ignores any oauth_callback the
				// client sent for its request token, whereas Twitter redirects to that callback.
				Redirect(iExchange, mCallbackURL + "?oauth_token=" + aToken + "&oauth_verifier=" + aVerifier);
			}
			else {
				mRequestTokens.remove(aToken);
				Redirect(iExchange, mCallbackURL + "?denied=" + aToken);
			}
		}
		else if (aPath.endsWith("/oauth/access_token")) {
			// The verifier comes in the form body, or among the header's parameters.
			String aGiven = Form(new String(iExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("oauth_verifier", aOAuth.get("oauth_verifier"));
			String aVerifier = mRequestTokens.get(aOAuth.get("oauth_token"));
			if (aVerifier == null || aVerifier.isEmpty() || aVerifier.equals(aGiven) == false) {
				Answer(iExchange, 401, "Invalid oauth_verifier parameter");
				return;
			}
			mRequestTokens.remove(aOAuth.get("oauth_token"));
			// Each exchange makes a new user, so a second login never gets the same account back,
			// as it would from Twitter.
			long aUserID = ++mLastID;
			String aToken = aUserID + "-" + NewToken();
			mAccessTokens.put(aToken, aUserID);
			mStatuses.put(aUserID, new HashSet<String>());
			Answer(iExchange, 200, "oauth_token=" + aToken + "&oauth_token_secret=" + NewToken() + "&user_id=" + aUserID + "&screen_name=user" + aUserID);
		}
		else if (aPath.endsWith("/statuses/update.json") || aPath.endsWith("/statuses/update_with_media.json")) {
			Long aUserID = mAccessTokens.get(aOAuth.get("oauth_token"));
			String aText = StatusText(iExchange);
			if (aUserID == null) {
				Answer(iExchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			}
			else if (mStatuses.get(aUserID).add(aText) == false) {
				Answer(iExchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
			}
			else {
				long aID = ++mLastID;
				String aCreatedAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
				Answer(iExchange, 200, "{\"id\":" + aID + ",\"id_str\":\"" + aID + "\",\"created_at\":\"" + aCreatedAt + "\",\"text\":" + Quote(aText)
						+ ",\"user\":{\"id\":" + aUserID + ",\"screen_name\":\"user" + aUserID + "\"}}");
			}
		}
		else {
			Answer(iExchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/**
	 * The status of a form body, or of the "status" part of a multipart one.
	 */
	private static String StatusText(HttpExchange iExchange) throws IOException {
		String aBody = new String(iExchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String aType = iExchange.getRequestHeaders().getFirst("Content-Type");
		if (aType == null || aType.startsWith("multipart/") == false) {
			return Form(aBody).get("status");
		}
		String aBoundary = "--" + aType.substring(aType.indexOf("boundary=") + "boundary=".length());
		for (String aPart : aBody.split(aBoundary)) {
			int aBodyStart = aPart.indexOf("\r\n\r\n");
			if (aBodyStart >= 0 && aPart.substring(0, aBodyStart).contains("name=\"status\"")) {
				String aValue = aPart.substring(aBodyStart + 4, aPart.lastIndexOf("\r\n"));
				return new String(aValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static Map<String, String> OAuthParameters(String iAuthorization) {
		Map<String, String> aParameters = new HashMap<String, String>();
		if (iAuthorization != null && iAuthorization.startsWith("OAuth ")) {
			for (String aPair : iAuthorization.substring("OAuth ".length()).split(",")) {
				String[] aKeyValue = aPair.trim().split("=", 2);
				aParameters.put(aKeyValue[0], URLDecoder.decode(aKeyValue[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
		return aParameters;
	}

	private static Map<String, String> Form(String iEncoded) {
		Map<String, String> aParameters = new HashMap<String, String>();
		if (iEncoded != null) {
			for (String aPair : iEncoded.split("&")) {
				String[] aKeyValue = aPair.split("=", 2);
				aParameters.put(aKeyValue[0], aKeyValue.length > 1 ? URLDecoder.decode(aKeyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return aParameters;
	}

	private static String Quote(String iText) {
		return "\"" + iText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private String NewToken() {
		return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
	}

	private static void Redirect(HttpExchange iExchange, String iLocation) throws IOException {
		iExchange.getResponseHeaders().set("Location", iLocation);
		Answer(iExchange, 302, "");
	}

	private static void Answer(HttpExchange iExchange, int iStatus, String iBody) throws IOException {
		byte[] aBytes = iBody.getBytes(StandardCharsets.UTF_8);
		iExchange.sendResponseHeaders(iStatus, aBytes.length == 0 ? -1 : aBytes.length);
		try (OutputStream aStream = iExchange.getResponseBody()) {
			aStream.write(aBytes);
		}
	}
}
