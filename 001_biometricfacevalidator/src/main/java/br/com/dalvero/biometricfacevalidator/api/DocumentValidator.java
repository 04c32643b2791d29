package br.com.dalvero.biometricfacevalidator.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;

import br.com.dalvero.biometricfacevalidator.crypto.DalveRoNative;
import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import br.com.dalvero.biometricfacevalidator.model.LivenessValidationResult;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Classe responsável por validar os dados do documento extraído
 * no backend.
 */
@ExperimentalGetImage
public class DocumentValidator {
    private static final String TAG = "DocumentValidator";
    private final Context context;
    /**
     * apiUrl and accessToken start as null and are concatenated into the URL and header as they
     * are, so both must be set before any validation call.
     */
    private String apiUrl = null;
    private String accessToken = null;

    public void setApiUrl(String url) {
        this.apiUrl = url;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public DocumentValidator(Context context) {
        this.context = context;
    }

    /**
     * Valida o documento e a face de um bitmap no backend
     * @param documentInfo Informações do documento extraído
     * @param bitmap Imagem facial
     * @return resultado da validação, ou null em caso de erro
     */
    public DocumentValidationResult validateDocument(DocumentInfo documentInfo, Bitmap bitmap) {
        // Bad input is rejected before any encoding or network work. Callers get null here and for
        // every later failure, so null does not say which step failed.
        if (documentInfo == null || !documentInfo.isValid() || bitmap == null) {
            Log.e(TAG, "Parâmetros inválidos para validação de documento");
            return null;
        }

        // Validar documento diretamente com o backend
        try {
            // The face image goes PNG, then Base64, then native encryption; only the encrypted
            // string is sent.
            String base64 = bitmapToBase64(bitmap);
            String facial = DalveRoNative.encryptData(base64);


            return performValidationRequest(documentInfo, facial);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao validar documento: " + e.getMessage());
            return null;
        }
    }




    /**
     * Converte um Bitmap em uma string Base64.
     *
     * @param bitmap O Bitmap a ser convertido.
     * @return A representação em Base64 do Bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Cria um ByteArrayOutputStream para armazenar a imagem comprimida
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Comprime bitmap para PNG
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // Obtém o array de bytes da imagem
        byte[] byteArray = outputStream.toByteArray();

        // Codifica os bytes em Base64 e retorna como String
        // NO_WRAP keeps the Base64 on one line so it fits in a JSON string value. PNG is lossless,
        // so the quality value 100 is ignored.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * A new client is built for every request. Connecting gives up after 5 s, while reads and
     * writes each get 30 s.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)  // Set connection timeout
                .readTimeout(30, TimeUnit.SECONDS)     // Set read timeout
                .writeTimeout(30, TimeUnit.SECONDS)    // Set write timeout
                .build();
    }

    /**
     * Posts {"facial": <encrypted image>} to apiUrl + "/facial". documentInfo is not part of the
     * body. Returns null on a non-2xx status or an IOException; other exceptions propagate to
     * validateDocument.
     */
    private DocumentValidationResult performValidationRequest(DocumentInfo documentInfo, String facial) throws Exception {
        // Cria o cliente HTTP
        OkHttpClient client = createClient();
        String specificEndpoint = "/facial";

        // Cria o objeto JSON para envio
        JsonObject json = new JsonObject();
        json.addProperty("facial", facial);

        // Cria o corpo da requisição
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));

        // Constrói a requisição HTTP POST
        Request request = new Request.Builder()
                .url(apiUrl+specificEndpoint)
                .post(body)
                .header("Content-Type", "application/json")      // Define o tipo de conteúdo como JSON
                .header("Authorization", "Bearer " + accessToken)
                .build();

        // Enviar a requisição e capturar a resposta
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Código inesperado: " + response.code() + " " + response.message());
                return null;
            }

            assert response.body() != null;


            // string() reads the whole body and can be called only once per response.
            String responseAuth = response.body().string();

            return DocumentValidationResult.fromJson(responseAuth);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro inesperado");
            return null;
        }
    }

    /**
     * Liveness overload with the same request shape, posting {"liveness": ...} to "/liveness". It
     * returns a Boolean so that null (failure) stays distinct from a server answer of false.
     */
    private Boolean performValidationRequest(String facial) throws Exception {
        // Cria o cliente HTTP
        OkHttpClient client = createClient();
        String specificEndpoint = "/liveness";

        // Cria o objeto JSON para envio
        JsonObject json = new JsonObject();
        json.addProperty("liveness", facial);

        // Cria o corpo da requisição
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));

        // Constrói a requisição HTTP POST
        Request request = new Request.Builder()
                .url(apiUrl+specificEndpoint)
                .post(body)
                .header("Content-Type", "application/json")      // Define o tipo de conteúdo como JSON
                .header("Authorization", "Bearer " + accessToken)
                .build();

        // Enviar a requisição e capturar a resposta
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Código inesperado: " + response.code() + " " + response.message());
                return null;
            }

            assert response.body() != null;


            String responseLiveness = response.body().string();

            LivenessValidationResult result = LivenessValidationResult.fromJson(responseLiveness);

            return result.getIsSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro inesperado");
            return null;
        }
    }

    /**
     * Returns the server's success flag, or null on any error; callers must check for null before
     * unboxing.
     */
    public Boolean validateLiveness(Bitmap bitmap) {
        try {
            String base64 = bitmapToBase64(bitmap);
            String facial = DalveRoNative.encryptData(base64);
            return performValidationRequest(facial);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao validar documento: " + e.getMessage());
            return null;
        }
    }
}
