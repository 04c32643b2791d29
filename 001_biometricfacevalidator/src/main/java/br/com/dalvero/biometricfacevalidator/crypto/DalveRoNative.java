package br.com.dalvero.biometricfacevalidator.crypto;

import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;

import br.com.dalvero.biometricfacevalidator.BiometricValidationLauncher;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Interface JNI para criptografia via biblioteca nativa.
 * Esta classe gerencia o carregamento da biblioteca nativa e fornece
 * métodos para criptografar e descriptografar dados.
 */
@ExperimentalGetImage
public class DalveRoNative {
    private static final String TAG = "DalveRoNative";
    /**
     * Records whether the native initialize() has run; init and release change it only under the
     * class lock.
     */
    private static boolean isInitialized = false;

    // Carregar a biblioteca nativa
    static {
        try {
            // A load failure is only logged, so the class still loads, but the first native call
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("dalvero");
            Log.d(TAG, "Biblioteca nativa carregada com sucesso");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Erro ao carregar biblioteca nativa: " + e.getMessage());
        }
    }



    /**
     * Inicializa o motor de criptografia
     */
    public static synchronized void init() {
        // Repeated calls run initialize() only once until release() is called.
        if (!isInitialized) {
            initialize();
            isInitialized = true;
        }
    }

    /**
     * Libera os recursos do motor de criptografia
     */
    public static synchronized void release() {
        if (isInitialized) {
            cleanup();
            isInitialized = false;
        }
    }

    /**
     * Criptografa dados usando a implementação nativa
     * @param plaintext Texto a ser criptografado
     * @return Dados criptografados
     */
    public static String encryptData(String plaintext) {
        // This unsynchronized check can race, but init() checks again under the lock, so
        // initialize() still runs once.
        if (!isInitialized) {
            init();
        }
        return encrypt(plaintext);
    }

    /**
     * Descriptografa dados usando a implementação nativa
     * @param ciphertext Dados criptografados
     * @return Texto descriptografado
     */
    public static String decryptData(String ciphertext) {
        if (!isInitialized) {
            init();
        }
        return decrypt(ciphertext);
    }

    /**
     * Gera o payload de autenticação criptografado usando a implementação nativa
     * @return Payload de autenticação criptografado
     */
    public static String generateAuthPayloadData(
            String packageID,
            String uuid,
            ValidationMode validationMode,
            String document,
            String dob) {

        if (!isInitialized) {
            init();
        }

        // Any mode other than LIVENESS_ONLY, including null, is sent as "facial".
        String validationModeStr = validationMode == ValidationMode.LIVENESS_ONLY ? "liveness" : "facial";

        String deviceID = BiometricValidationLauncher.getDeviceId();
        String sdkVersion = BiometricValidationLauncher.getSdkVersion();
        String so = "1"; // Android
        String soVersion = String.valueOf(BiometricValidationLauncher.getApiLevel());
        // This is a blocking HTTP request; on Android's main thread it throws
        // NetworkOnMainThreadException, which is caught below and turned into the fallback
        // address.
        String ipAddress = getPublicIpAddress();

        return generateAuthPayload(
                packageID,
                uuid,
                validationModeStr,
                document,
                dob,
                deviceID,
                sdkVersion,
                so,
                soVersion,
                ipAddress
        );
    }

    /**
     * Obtém o endereço IP público do dispositivo
     * @return String contendo o endereço IP público
     */
    public static String getPublicIpAddress() {
        try {
            // The lookup address is a setting, so a test run can point it at a local server.
            URL url = new URL(System.getProperty("dalvero.ip.url", "https://api.ipify.org"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                return in.readLine();
            } finally {
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0.0";  // Retorna IP padrão em caso de erro
        }
    }

    // Métodos nativos
    private static native void initialize();
    private static native void cleanup();
    private static native String encrypt(String plaintext);
    private static native String decrypt(String ciphertext);
    /**
     * The argument order must match the native function's signature exactly.
     */
    private static native String generateAuthPayload(
        String packageId,
        String uuid,
        String validationMode,
        String document,
        String dob,
        String deviceId,
        String sdkVersion,
        String so,
        String soVersion,
        String ipAddress
    );
}
