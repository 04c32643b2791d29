package br.com.dalvero.biometricfacevalidator.auth;

/**
 * Answer of the /auth endpoint, read by Gson; the field is named after its JSON key.
 */
public class AccessToken {
    private String access_token;

    public String getAccessToken() {
        return access_token;
    }
}
