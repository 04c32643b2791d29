/*
 * Holds the outcome of a liveness check, built from JSON by fromJson.
 */
package br.com.dalvero.biometricfacevalidator.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for liveness validation result
 */
public class LivenessValidationResult {
    @SerializedName("isSuccess")
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public static LivenessValidationResult fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LivenessValidationResult.class);
    }
}
