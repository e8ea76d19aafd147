package com.google.firebase.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Firebase Auth's GoogleAuthProvider (not served): a Google credential names the
 * account in its ID token. The uid is derived from the token's subject (from the whole token when
 * it has none), so the same account always gets the same uid; name, email and photo come from the
 * token's claims, else stay empty. Nothing is checked with a server.
 */
public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new GoogleCredential(idToken, accessToken);
    }

    private static final class GoogleCredential extends AuthCredential {
        private final String idToken;
        private final String accessToken;

        GoogleCredential(String idToken, String accessToken) {
            this.idToken = idToken;
            this.accessToken = accessToken;
        }

        @Override
        FirebaseUser toUser() throws FirebaseException {
            String token = !TextUtils.isEmpty(idToken) ? idToken : accessToken;
            if (TextUtils.isEmpty(token)) {
                throw new FirebaseException("The Google credential has neither an ID token nor an access token.");
            }
            JSONObject claims = claimsOf(idToken);
            String subject = claims.optString("sub", "");
            String uid = sha256Hex("google:" + (subject.isEmpty() ? token : subject)).substring(0, 28);
            String picture = claims.optString("picture", "");
            return new FirebaseUser(uid, false, claims.optString("name", ""), claims.optString("email", ""),
                    picture.isEmpty() ? null : Uri.parse(picture));
        }

        /** The payload of a JWT ID token; empty when the token is absent or not a JWT. */
        private static JSONObject claimsOf(String token) {
            if (token != null) {
                String[] parts = token.split("\\.");
                if (parts.length >= 2) {
                    try {
                        byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        return new JSONObject(new String(json, "UTF-8"));
                    } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
                        // not a JWT: no claims
                    }
                }
            }
            return new JSONObject();
        }

        private static String sha256Hex(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
