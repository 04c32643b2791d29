/*
 * Collects a uuid, API URL, validation mode and optional document data through setters, and
 * startAuth then runs on a background thread. It checks the required fields, builds an encrypted
 * payload through DalveRoNative.generateAuthPayloadData and posts it as plain text to apiUrl plus
 * "/auth". The JSON reply is parsed into an AccessToken with Gson and handed to the AuthCallback
 * on the main thread. Setters are meant to be called before startAuth, and isValidated turns true
 * only after a successful reply.
 */
package br.com.dalvero.biometricfacevalidator.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;

import br.com.dalvero.biometricfacevalidator.crypto.DalveRoNative;
import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@ExperimentalGetImage
public class AuthProvider {
    private static final String TAG = "AuthProvider";
    private final Context context;
    private String uuid;
    private  String apiUrl;
    private DocumentInfo documentInfo;
    private ValidationMode validationMode;
    private String access_token;
    /**
     * Set when /auth answers; every setter resets this to false, so changing any input
     * invalidates an earlier result.
     */
    private boolean isValidated = false;
    public AuthProvider(Context context) {
        this.context = context;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        isValidated = false;
    }

    public void setApiUrl(String url) {
        this.apiUrl = url;
        isValidated = false;
    }

    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        isValidated = false;
    }

    public void setValidationMode(ValidationMode validationMode) {
        this.validationMode = validationMode;
        isValidated = false;
    }

    /**
     * Returns at once; the blocking HTTP call runs on a new thread because Android rejects network
     * I/O on the main thread. Errors for a missing uuid, URL or mode invoke the callback on this
     * background thread, while the final result and any exception are posted to the main looper.
     */
    public void startAuth(AuthCallback callback) {
        new Thread(() -> {

            try {

                // Gerar dados criptografados através da função generateAuthPayloadData do DalveRoNative
                // Data de nascimento AAAA-MM-DD
                // packageID: String packageId
                // uuid: String
                // validationMode: String enum: "liveness" ou "facial"
                // cpf
                // dob (string date)
                // dispositivo: String deviceId
                // sdkVersion: String
                // so: String os
                // soVersion: String
                // ipAddress: String

                if (uuid == null || uuid.isEmpty()) {
                    Log.e(TAG, "uuid não fornecido");
                    callback.onValidationError("uuid não fornecido");
                    return;
                }

                if (apiUrl == null || apiUrl.isEmpty()) {
                    Log.e(TAG, "api url não fornecida");
                    callback.onValidationError("api url não fornecida");
                    return;
                }


                if(validationMode == null){
                    Log.e(TAG, "validation mode não fornecido");
                    callback.onValidationError("validation mode não fornecido");
                    return;
                }


                // Formats the birth date as year-month-day, so a date of 17 May 1990 is sent as
                // "1990-05-17".
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");


                // Document data is optional: with no DocumentInfo, cpf and dob go into the payload
                // as empty strings.
                String cpf = "";
                String dob = "";
                if(documentInfo != null){
                    cpf = documentInfo.getCpf();
                    dob = formato.format(documentInfo.getBirthDate());
                }


                // The payload carries this app's package name along with the uuid, mode, cpf and
                // dob, and is encrypted natively before it is sent.
                String authPayloadData = DalveRoNative.generateAuthPayloadData(context.getPackageName(), uuid, validationMode, cpf, dob);


                AccessToken authResult = performAuthRequest(authPayloadData);


                // isValidated is written inside the posted task, so it becomes true only once the
                // main thread runs that task, just before onValidationSuccess.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if(authResult != null){
                        isValidated = true;
                        callback.onValidationSuccess(authResult);
                    }
                    else{
                        callback.onValidationError("Auth Erro");
                    }

                });



            } catch (Exception e) {
                // Catches failures from payload generation, the request and its parsing, and
                // reports them through onValidationError with the exception message.
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onValidationError("Erro no auth: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Returns null on a non-2xx status or an IOException, so the caller treats both as an
     * authentication error.
     */
    private AccessToken performAuthRequest(String authPayloadData) throws Exception {
        // Cria o cliente HTTP
        OkHttpClient client = new OkHttpClient();
        String specificEndpoint = "/auth";

        // Cria o corpo da requisição
        RequestBody body = RequestBody.create(authPayloadData, MediaType.parse("text/plain; charset=utf-8"));

        // Constrói a requisição HTTP POST
        Request request = new Request.Builder()
                .url(apiUrl+specificEndpoint)
                .post(body)
                .header("Content-Type", "text/plain")  // Define o tipo de conteúdo como texto
                .build();

        // Enviar a requisição e capturar a resposta
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Código inesperado: " + response.code() + " " + response.message());


                // Reads the error body only to log it; the response is still turned into null.
                assert response.body() != null;
                String responseAuth = response.body().string();
                Log.e(TAG, "Código retorno: " + responseAuth);
                return null;
            }
            Gson gson = new Gson();
            assert response.body() != null;
            // The body can be consumed only once, so it is read into a string before Gson maps its
            // JSON fields onto AccessToken.
            String responseAuth = response.body().string();
            return gson.fromJson(responseAuth, AccessToken.class);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro inesperado");
            return null;
        }

    }

    public boolean isValidated() {
        return isValidated;
    }

    /**
     * Implemented by the caller to receive either the token or an error message from startAuth.
     */
    public interface AuthCallback {
        void onValidationSuccess(AccessToken accessToken);
        void onValidationError(String error);
    }
}
