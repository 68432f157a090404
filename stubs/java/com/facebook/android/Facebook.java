package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK session: the sign-in service is not rebuilt here. It keeps only the
 * members the app calls and uses no network: authorize hands back a locally made token and expiry
 * at once, and a dialog completes at once.
 */
public class Facebook {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /** Access token. */
    public String b() {
        return accessToken;
    }

    /** Expiry time of the access token in milliseconds, 0 for none. */
    public long c() {
        return accessExpires;
    }

    /** Whether the session is valid: a token that has not expired. */
    public boolean a() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Authorizes for the given permissions: a local token, handed back at once. */
    public void a(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = appId + "-" + UUID.randomUUID();
        accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
        listener.a(values);
    }

    /** Authorization answers at once, so no activity result is awaited. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Completes the named dialog at once; a "stream.publish" yields a local post id. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        if ("stream.publish".equals(action)) {
            values.putString("post_id", UUID.randomUUID().toString());
        }
        listener.a(values);
    }

    /** Result of an authorize or dialog call. */
    public interface DialogListener {

        /** Completed. */
        void a(Bundle values);

        /** Canceled. */
        void a();

        void a(FacebookError e);

        void a(DialogError e);
    }
}
