/*
 * Turns each remote API call into one OkHttp request. It takes the URL from QueryManager, adds
 * either a request-key header or auth id and token headers, and sends form-encoded bodies for
 * auth, sign-up and password reminder. Every call funnels through connection, which blocks until
 * the reply arrives, so callers must run it off Android's main thread. Any failure is logged to
 * Crashlytics and comes back as null. Subclasses supply updateDomain.
 */
package net.braretro.androidvpn.data.network.api;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class RemoteAPIWrapper {
    private final static String X_REQUEST_KEY_HEADER = "X-Request-Key";
    private final static String X_AUTH_TOKEN_HEADER = "X-Auth-Token";
    private final static String X_AUTH_ID_HEADER = "X-Auth-Id";
    /**
     * Form bodies are sent with this content type, so each value placed in them is URL-encoded
     * first.
     */
    private final static MediaType POST_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    private final OkHttpClient client;

    /**
     * Package-private so the RemoteAPI subclass can read its domains.
     */
    final QueryManager queryManager;

    public abstract void updateDomain();

    RemoteAPIWrapper(QueryManager queryManager, OkHttpClient client) {
        this.queryManager = queryManager;
        this.client = client;
    }

    // URL-encodes a form value; null is passed through unchanged
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Example: the value "a b&c" encodes to a+b%26c, so an & inside a value cannot split
            // the form into extra fields.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public byte[] fetchToken() {
        // Unlike the calls below, fetchToken and getLocation send no request-key or auth headers.
        return connection(new Request.Builder()
                .get()
                .url(queryManager.getToken())
                .build());
    }

    public byte[] getLocation() {
        return connection(new Request.Builder()
                .get()
                .url(queryManager.getLocation())
                .build());
    }

    public byte[] auth(String login, String password, String requestKey) {
        // Example: login user@x and password p&q give the body login=user%40x&password=p%26q.
        String keyValue = "login=" + encode(login) + "&password=" + encode(password);

        RequestBody body = RequestBody.create(POST_TYPE, keyValue);

        // The request key travels in the X-Request-Key header, not in the form body.
        return connection(new Request.Builder()
                .post(body)
                .addHeader(X_REQUEST_KEY_HEADER, requestKey)
                .url(queryManager.auth())
                .build());
    }

    public byte[] signUp(String username, String password, String email, String requestKey,
                         boolean isTerms) {
        // isTerms is sent as terms=1 or terms=0.
        String keyValue = "username=" + encode(username) + "&password=" + encode(password) + "&email=" + encode(email) + "&terms=" + (isTerms ? 1 : 0);

        RequestBody body = RequestBody.create(POST_TYPE, keyValue);

        return connection(new Request.Builder()
                .post(body)
                .addHeader(X_REQUEST_KEY_HEADER, requestKey)
                .url(queryManager.signUp())
                .build());
    }

    public byte[] forgotPassword(String email, String requestKey) {
        String keyValue = "email=" + encode(email);

        RequestBody body = RequestBody.create(POST_TYPE, keyValue);

        return connection(new Request.Builder()
                .post(body)
                .addHeader(X_REQUEST_KEY_HEADER, requestKey)
                .url(queryManager.forgotPassword())
                .build());
    }

    public byte[] getSubscriptions(int authId, String authToken) {
        // Authenticated GETs send the numeric user id as text in X-Auth-Id and the token in
        // X-Auth-Token. Each authenticated call below uses the same pair of headers.
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getSubscriptions())
                .build());
    }

    public byte[] getServers(int authId, String authToken) {
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getServers())
                .build());
    }

    public byte[] getDoubleMapIn(int authId, String authToken) {
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getDoubleMapIn())
                .build());
    }

    public byte[] getSingleOVPN(int idPackage, int idServer, int authId, String authToken, boolean isTCP, boolean isMirror) {
        // QueryManager puts all query parameters into the URL; this method only adds the auth
        // headers.
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getSingleOVPN(idPackage, idServer, isTCP, isMirror))
                .build());
    }

    public byte[] getOnionOVPN(int idPackage, int idServer, int authId, String authToken, boolean isTCP, boolean isMirror) {
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getOnionOVPN(idPackage, idServer, isTCP, isMirror))
                .build());
    }

    public byte[] getDoubleOVPN(int idPackage, int idServerIn, int idServerOut, int authId, String authToken, boolean isTCP, boolean isMirror) {
        return connection(new Request.Builder()
                .get()
                .addHeader(X_AUTH_ID_HEADER, String.valueOf(authId))
                .addHeader(X_AUTH_TOKEN_HEADER, authToken)
                .url(queryManager.getDoubleOVPN(idPackage, idServerIn, idServerOut, isTCP, isMirror))
                .build());
    }

    byte[] connection(Request request) {
        try {
            // execute() runs synchronously on the calling thread. The body bytes are returned
            // without checking the HTTP status, so the caller also receives the body of a
            // non-success response.
            return client.newCall(request).execute().body().bytes();
        } catch (Exception e) {
            // Catching Exception covers I/O errors, timeouts and a missing body alike; each is
            // reported to Crashlytics instead of being rethrown.
            Crashlytics.logException(e);
        }

        // null is the only failure signal, so callers must check for it before reading the bytes.
        return null;
    }

}
