/*
 * Runs a face liveness check, optionally tied to a document, and hands the outcome back to the
 * launching activity as a result Intent. onCreate reads the input extras into a
 * FaceBiometricConfig, applies locale and theme, builds the preview, and calls startAuth on
 * FaceBiometricValidator. Only when that auth callback reports success does setupUI wire the
 * buttons and camera validation start with the overlay's oval bounds. From then on the validator's
 * ValidationCallback drives the instruction text and overlay segments, and its final callbacks
 * fill the result extras, call setResult and finish after a delay. The isValidationInProgress flag
 * decides what the action button does and whether the wake lock is held, and updateButtonState is
 * the only method that changes it.
 */
package br.com.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.dalvero.biometricfacevalidator.model.DetectionResult;
import br.com.dalvero.biometricfacevalidator.model.DocumentInfo;
import br.com.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import br.com.dalvero.biometricfacevalidator.model.ValidationMode;
import br.com.dalvero.biometricfacevalidator.model.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Opts the activity into CameraX's ExperimentalGetImage API, so code that references this class
 * also has to opt in.
 */
@ExperimentalGetImage
public class BiometricValidationActivity extends AppCompatActivity {
    private static final String TAG = "BiometricValidation";
    /**
     * Request code that onRequestPermissionsResult checks to pick out the camera permission reply.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    // Constantes públicas para configuração
    public static final int RESULT_VALIDATION_SUCCESS = RESULT_OK;
    /**
     * Failure shares RESULT_CANCELED with the code Android reports when the activity finishes
     * without setResult, as the cancel button and the auth failure paths do, so callers should
     * read EXTRA_ERROR_MESSAGE to tell them apart.
     */
    public static final int RESULT_VALIDATION_FAILED = RESULT_CANCELED;
    /**
     * Set only when the camera permission is denied or starting validation throws; errors from the
     * validator callback are reported with RESULT_VALIDATION_FAILED.
     */
    public static final int RESULT_VALIDATION_ERROR = 3;

    // Extras para a Intent de resultado
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_SUCCESS_MESSAGE = "success_message";
    /**
     * Carries the captured face as a JPEG byte array compressed at quality 85, not as a Bitmap.
     */
    public static final String EXTRA_FACE_IMAGE = "face_image";

    // Extras para a Intent de entrada (configuração)
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_THEME_MODE = "theme_mode";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_API_URL = "api_url";
    /**
     * Must be an int ordinal of ValidationMode, because onCreate indexes ValidationMode.values()
     * with it directly and an out-of-range value throws.
     */
    public static final String EXTRA_VALIDATION_MODE = "validation_mode";
    /**
     * Read from the input only in LIVENESS_WITH_DOCUMENT mode, and reused as an output key for the
     * document number returned by the server.
     */
    public static final String EXTRA_DOCUMENT_CPF = "document_cpf";
    /**
     * Input must be dd/MM/yyyy; on output the same key holds the birth date string from the
     * document result.
     */
    public static final String EXTRA_DOCUMENT_BIRTH_DATE = "document_birth_date";
    public static final String EXTRA_CHALLENGE_COUNT = "challenge_count";
    public static final String EXTRA_TIMEOUT_MILLIS = "timeout_millis";
    public static final String EXTRA_REQUIRE_ALL_CHALLENGES = "require_all_challenges";
    public static final String EXTRA_MAX_INCORRECT_CHALLENGE_ATTEMPTS = "max_incorrect_challenge_attempts";
    public static final String EXTRA_FACE_DETECTION_TIMEOUT_MS = "face_detection_timeout_ms";

    // Extras adicionais para dados do documento
    public static final String EXTRA_DOCUMENT_RESULT = "document_result";
    /**
     * Holds validationResult.isSuccess(), which can be false even when the result code is success.
     */
    public static final String EXTRA_DOCUMENT_SUCCESS = "document_success";
    public static final String EXTRA_DOCUMENT_SIMILARITY = "document_similarity";
    public static final String EXTRA_DOCUMENT_VIVACITY = "document_vivacity";
    public static final String EXTRA_DOCUMENT_VIVACITY_CONFIDENCE = "document_vivacity_confidence";
    public static final String EXTRA_DOCUMENT_PROBABILITY = "document_probability";
    public static final String EXTRA_DOCUMENT_NAME = "document_name";
    public static final String EXTRA_DOCUMENT_AVAILABLE = "document_available";

    /**
     * Views looked up in onCreate; previewView is created in code rather than taken from the
     * layout.
     */
    private FrameLayout previewContainer;
    private FrameLayout loadingContainer;
    private PreviewView previewView;
    private TextView instructionText;
    private TextView debugText;
    private ProgressBar progressIndicator;
    private Button actionButton;
    private Button toggleCameraButton;
    private FaceOverlayView faceOverlay;

    private FaceBiometricValidator biometricValidator;
    /**
     * Changed only through updateButtonState; onResume uses it to decide whether to take the wake
     * lock again.
     */
    private boolean isValidationInProgress = false;
    /**
     * Read at each startFacialValidation call, so flipping it while idle only affects the next
     * run.
     */
    private boolean useFrontCamera = true;
    /**
     * Created once in onCreate and acquired with a 10-minute timeout, so the screen does not stay
     * forced on indefinitely if a release is missed.
     */
    private PowerManager.WakeLock wakeLock;

    // Configuração atual
    private FaceBiometricConfig config;

    /**
     * Only delegates; the requested locale is applied later in onCreate, once the Intent can be
     * read.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Por padrão, usa o idioma do dispositivo
        super.attachBaseContext(newBase);
    }

    /**
     * Everything taken from the Intent is handled before super.onCreate and setContentView, so the
     * layout is inflated with the requested locale's resources.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extrair configuração da Intent
        Intent intent = getIntent();
        // Options with no extra keep whatever defaults FaceBiometricConfig.Builder sets.
        FaceBiometricConfig.Builder configBuilder = new FaceBiometricConfig.Builder();

        if (intent != null) {
            // Configurar locale se especificado
            String localeString = intent.getStringExtra(EXTRA_LOCALE);
            // An empty string counts as absent, the same as null, for every string extra here.
            if (localeString != null && !localeString.isEmpty()) {
                configBuilder.setLocale(localeString);

                // Aplicar o idioma imediatamente
                Context localizedContext = LocaleHelper.setLocale(this, localeString);
                // Updates this activity's own Resources in place, so getString and the inflated
                // layout use the requested language.
                getResources().updateConfiguration(
                        localizedContext.getResources().getConfiguration(),
                        localizedContext.getResources().getDisplayMetrics());
            }

            // Configurar tema se especificado
            String themeModeString = intent.getStringExtra(EXTRA_THEME_MODE);
            if (themeModeString != null && !themeModeString.isEmpty()) {
                configBuilder.setThemeMode(themeModeString);
                // Applied before super.onCreate and before inflation, so the first frame already
                // uses the chosen mode.
                ThemeHelper.applyTheme(ThemeHelper.parseThemeMode(themeModeString));
            }

            // Configurar UUID se especificado
            String uuid = intent.getStringExtra(EXTRA_UUID);
            if (uuid != null && !uuid.isEmpty()) {
                configBuilder.setUuid(uuid);
            }

            // Configurar API URL se especificada
            String apiUrl = intent.getStringExtra(EXTRA_API_URL);
            if (apiUrl != null && !apiUrl.isEmpty()) {
                configBuilder.setApiUrl(apiUrl);
            }

            // Configurar modo de validação se especificado
            if (intent.hasExtra(EXTRA_VALIDATION_MODE)) {
                // hasExtra guards presence, so the fallback of 0 is used only when the extra holds
                // a non-int value.
                int modeOrdinal = intent.getIntExtra(EXTRA_VALIDATION_MODE, 0);
                // Example: 0 selects the first constant declared in ValidationMode, and a negative
                // or too-large value throws ArrayIndexOutOfBoundsException before the activity is
                // created.
                ValidationMode validationMode = ValidationMode.values()[modeOrdinal];
                configBuilder.setValidationMode(validationMode);

                // Se for validação com documento, configurar dados do documento
                if (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
                    String cpf = intent.getStringExtra(EXTRA_DOCUMENT_CPF);
                    String birthDateStr = intent.getStringExtra(EXTRA_DOCUMENT_BIRTH_DATE);

                    // Document info is set only when both CPF and birth date are non-empty;
                    // otherwise the mode stays document-based but no DocumentInfo is passed to the
                    // builder.
                    if (cpf != null && !cpf.isEmpty() && birthDateStr != null && !birthDateStr.isEmpty()) {
                        try {
                            // Converter data (formato dd/MM/yyyy)
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "dd/MM/yyyy", Locale.getDefault());
                            // SimpleDateFormat is lenient by default, so a string such as
                            // 31/02/2000 parses by rolling over into March instead of failing.
                            Date birthDate = sdf.parse(birthDateStr);

                            DocumentInfo documentInfo = new DocumentInfo(cpf, birthDate);
                            configBuilder.setDocumentInfo(documentInfo);
                        } catch (ParseException e) {
                            // A malformed date is only logged; validation continues without
                            // document info rather than returning an error.
                            Log.e(TAG, "Erro ao converter data de nascimento: " + e.getMessage());
                        }
                    }
                }
            }

            // Configurar desafios e tempos limite se especificados
            if (intent.hasExtra(EXTRA_CHALLENGE_COUNT)) {
                // As with the other guarded extras, the fallback values 3, 30000, true and 15
                // matter only if the extra is stored with a different type.
                configBuilder.setChallengeCount(intent.getIntExtra(EXTRA_CHALLENGE_COUNT, 3));
            }
            if (intent.hasExtra(EXTRA_TIMEOUT_MILLIS)) {
                configBuilder.setTimeout(intent.getLongExtra(EXTRA_TIMEOUT_MILLIS, 30000));
            }
            if (intent.hasExtra(EXTRA_REQUIRE_ALL_CHALLENGES)) {
                configBuilder.setRequireAllChallenges(intent.getBooleanExtra(EXTRA_REQUIRE_ALL_CHALLENGES, true));
            }
            if (intent.hasExtra(EXTRA_MAX_INCORRECT_CHALLENGE_ATTEMPTS)) {
                configBuilder.setMaxIncorrectChallengeAttemps(intent.getIntExtra(EXTRA_MAX_INCORRECT_CHALLENGE_ATTEMPTS, 15));
            }
            if (intent.hasExtra(EXTRA_FACE_DETECTION_TIMEOUT_MS)) {
                // Read as an int, so a caller that puts a long here gets the 30000 fallback
                // instead of its value.
                configBuilder.setFaceDetectionTimeOutMS(intent.getIntExtra(EXTRA_FACE_DETECTION_TIMEOUT_MS, 30000));
            }
        }

        // Construir a configuração
        config = configBuilder.build();
        // Called after the config is built, so locale and theme changes are already in place when
        // the activity's base setup runs.
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the window is visible, on top of the wake lock taken during
        // validation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
        // the tag only labels the lock in system diagnostics.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "BiometricValidator:WakeLock"
        );

        // The views below can be looked up only after this inflation.
        setContentView(R.layout.activity_biometric_validation);

        // Inicializar componentes
        loadingContainer = findViewById(R.id.loadingOverlay);
        previewContainer = findViewById(R.id.previewContainer);
        instructionText = findViewById(R.id.instructionText);
        debugText = findViewById(R.id.debugText);
        progressIndicator = findViewById(R.id.progressIndicator);
        actionButton = findViewById(R.id.actionButton);
        toggleCameraButton = findViewById(R.id.toggleCameraButton);
        faceOverlay = findViewById(R.id.faceOverlay);

        // Criar e configurar PreviewView manualmente
        previewView = new PreviewView(this);
        // Fills the container so the camera image sits under the face overlay at the same size.
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // PERFORMANCE mode lets CameraX use a SurfaceView-backed preview when the device supports
        // it.
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);

        // Adicionar PreviewView ao container
        previewContainer.addView(previewView);

        // Criar o validador biométrico
        biometricValidator = new FaceBiometricValidator(this, config);

        // Shows the loading overlay and waits for the validator's auth reply; the buttons stay
        // unwired until that reply reports success.
        startAuth();
    }

    @Override
    protected void onResume() {
        // The wake lock is taken again only while a run is active, because onPause always releases
        // it.
        super.onResume();
        // Adquirir wake lock quando a atividade retomar
        if (isValidationInProgress && !wakeLock.isHeld()) {
            wakeLock.acquire(10*60*1000L); // 10 minutos max
            Log.d(TAG, "Wake lock acquired");
        }
    }

    @Override
    protected void onPause() {
        // Releases unconditionally so a backgrounded activity never keeps the screen bright;
        // onResume restores the lock if a run is still active.
        super.onPause();
        // Liberar wake lock quando a atividade pausar
        if (wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "Wake lock released");
        }
    }

    /**
     * Called only from the successful auth callback, which is why the loading overlay is hidden
     * here.
     */
    private void setupUI() {
        loadingContainer.setVisibility(View.GONE);

        // Configurar botão de ação principal
        actionButton.setOnClickListener(v -> {
            // While running, the button cancels: it stops the validator and finishes without
            // setResult, so the caller receives RESULT_CANCELED with no extras.
            if (isValidationInProgress) {
                // Se estiver em progresso, interromper validação
                stopValidation();
                // Finishes straight away, unlike the result callbacks, which delay finish so the
                // message can be read.
                finish();
            } else {
                // Se não estiver em progresso, verificar permissão e iniciar
                if (checkCameraPermission()) {
                    startFacialValidation();
                } else {
                    requestCameraPermission();
                }
            }
        });

        // Configurar botão de alternância de câmera
        toggleCameraButton.setOnClickListener(v -> {
            // Flips the camera even when idle; a running validation is restarted so the new value
            // takes effect at once.
            useFrontCamera = !useFrontCamera;
            if (isValidationInProgress) {
                // Se estiver em validação, reinicie com nova câmera
                stopValidation();
                // startFacialValidation stops the validator again before starting, so the two
                // stops here do no harm.
                startFacialValidation();
            }
        });

        // Estado inicial da UI
        updateButtonState(false);
    }

    private void updateButtonState(boolean isValidating) {
        // The single place where the shared flag changes, keeping button text, progress bar and
        // wake lock in step with it.
        isValidationInProgress = isValidating;

        actionButton.setText(isValidating ? R.string.btn_cancel : R.string.btn_start);
        progressIndicator.setVisibility(isValidating ? View.VISIBLE : View.GONE);

        // Manter tela ligada durante a validação
        if (isValidating && !wakeLock.isHeld()) {
            // 10*60*1000L is 600,000 ms, ten minutes, after which Android drops the lock even if
            // it is never released.
            wakeLock.acquire(10*60*1000L);
            Log.d(TAG, "Wake lock acquired");
        } else if (!isValidating && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "Wake lock released");
        }
    }

    private boolean checkCameraPermission() {
        // Checked both after auth and on each start from the action button, since the user may
        // revoke the permission between runs.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry of grantResults is checked, because the request asks for CAMERA
        // alone; an empty array, as after an interrupted request, counts as denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFacialValidation();
            } else {
                // A denial ends the activity with RESULT_VALIDATION_ERROR and the localized denial
                // message.
                Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show();
                // Retornar erro ao chamador
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.camera_permission_denied));
                setResult(RESULT_VALIDATION_ERROR, resultIntent);
                finish();
            }
        }
    }

    private void startFacialValidation() {
        try {
            Log.d(TAG, "Starting facial validation");
            // The run is marked active before anything that can throw, so the catch block below
            // must reset it.
            instructionText.setText(R.string.preparing_camera);
            updateButtonState(true);

            // Parar qualquer validação em curso
            if (biometricValidator != null) {
                // Stops any earlier run before a new one starts, which the camera toggle path
                // depends on.
                biometricValidator.stopValidation();
            }

            // Garantir que o overlay esteja sempre no tamanho original
            faceOverlay.resetSize();

            // Obter bounds do oval para validação
            RectF ovalBounds = faceOverlay.getOvalBounds();

            // Garantir que temos dimensões válidas antes de continuar
            if (previewView.getWidth() == 0 || previewView.getHeight() == 0) {
                // On a first start the preview may not be laid out yet; posting the start lets it
                // run after the layout pass.
                Log.d(TAG, "Preview view has zero dimensions, waiting for layout");
                previewView.post(() -> {
                    Log.d(TAG, "Preview view dimensions now: " + previewView.getWidth() + "x" + previewView.getHeight());
                    // Uses the oval bounds read before posting, not bounds read after layout.
                    startValidationWithBounds(ovalBounds);
                });
            } else {
                startValidationWithBounds(ovalBounds);
            }
        } catch (Exception e) {
            // Any exception thrown during setup is turned into an error result and the activity
            // closes at once.
            Log.e(TAG, "Exception during validation start", e);
            updateButtonState(false);

            // Retornar erro ao chamador
            Intent resultIntent = new Intent();
            // getMessage can be null, in which case the error extra is put as null.
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            setResult(RESULT_VALIDATION_ERROR, resultIntent);
            finish();
        }
    }

    private void startAuth(){
        TextView loadingText = findViewById(R.id.loadingText);
        // The loading overlay covers the screen until auth succeeds, when setupUI hides it.
        loadingText.setText(R.string.InitializingMessage);
        loadingContainer.setVisibility(View.VISIBLE);
        biometricValidator.startAuth(new FaceBiometricValidator.AuthCallback() {


            @Override
            public void onValidateAuth(boolean isValid) {
                // The callback may arrive off the main thread, so the UI work is wrapped in
                // runOnUiThread.
                if(isValid) {
                    runOnUiThread(() -> {
                        setupUI();
                        if (checkCameraPermission()) {
                            // Posting waits for the preview's layout before startFacialValidation
                            // measures it.
                            previewView.post(() -> startFacialValidation());
                        } else {
                            // Without permission the run starts from onRequestPermissionsResult
                            // instead.
                            requestCameraPermission();
                        }

                        Log.d(TAG, "BiometricValidationActivity initialized with config: " +
                                "locale=" + (config.getLocaleString() != null ? config.getLocaleString() : "device default") +
                                ", theme=" + (config.getThemeMode() != null ? config.getThemeMode() : "device default") +
                                ", mode=" + config.getValidationMode());
                    });
                }
                else{
                    Log.d(TAG, "Auth Erro");
                    // On auth failure or error the activity finishes without setResult, so the
                    // caller sees RESULT_CANCELED and no error message.
                    stopValidation();
                    finish();
                }
            }

            @Override
            public void onError(String error){
                // Same exit as a failed auth; the error text goes only to the log.
                Log.d(TAG, "Auth Erro "+ error);
                stopValidation();
                finish();
            }
        });
    }


    /**
     * Inicia a validação com os bounds do oval bem definidos
     */
    private void startValidationWithBounds(RectF ovalBounds) {
        // Iniciar validação biométrica
        biometricValidator.startValidation(previewView, this, new FaceBiometricValidator.ValidationCallback() {
            @Override
            public void debugLiveDetector(DetectionResult result) {
                // Debug readout only: 0.92 shows Real and 0.91 shows Fake, using a fixed 0.915
                // cutoff that no result code depends on.
                runOnUiThread(() -> {
                    debugText.setText("LiveDetector -  result: " + (result.getConfidence() > 0.915f ? "Real" : "Fake") +
                            ", confidence: " + result.getConfidence());

                });

            }

            @Override
            public void onChallengePassed(Challenge challenge) {
                // Marks the matching overlay segment complete; a head turn whose direction is
                // neither LEFT nor RIGHT changes nothing.
                runOnUiThread(() -> {
                    // Marcar como concluído o segmento do desafio passado
                    switch (challenge.getType()) {
                        case Challenge.TYPE_TURN_HEAD:
                            // Segmento lateral conforme a direção
                            if(challenge.getDirection() == Challenge.DIRECTION_LEFT){
                                faceOverlay.setSegmentState(FaceOverlayView.Direction.LEFT,
                                        FaceOverlayView.ChallengeState.COMPLETE);
                            }
                            if(challenge.getDirection() == Challenge.DIRECTION_RIGHT){
                                faceOverlay.setSegmentState(FaceOverlayView.Direction.RIGHT,
                                        FaceOverlayView.ChallengeState.COMPLETE);
                            }
                            break;
                        case Challenge.TYPE_TILT_UP:
                            faceOverlay.setSegmentState(FaceOverlayView.Direction.TOP,
                                    FaceOverlayView.ChallengeState.COMPLETE);
                            break;
                        case Challenge.TYPE_TILT_DOWN:
                            faceOverlay.setSegmentState(FaceOverlayView.Direction.BOTTOM,
                                    FaceOverlayView.ChallengeState.COMPLETE);
                            break;
                        default:
                            break;
                    }
                });
            }

            @Override
            public void onWaitingForFace() {
                // Clears every segment so progress shown for an earlier challenge does not stay on
                // screen after the face is lost.
                runOnUiThread(() -> {
                    // Resetar todos os segmentos
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.no_face_detected);
                });
            }

            @Override
            public void onPositioningFace() {
                // Same reset as when no face is found, but with the positioning prompt.
                runOnUiThread(() -> {
                    // Resetar todos os segmentos
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.position_face_in_oval);
                });
            }

            @Override
            public void onChallengeRequested(Challenge challenge) {
                // The instruction text comes from the Challenge itself, so its wording is decided
                // where the challenge is built.
                Log.d(TAG, "Challenge requested: " + challenge.getInstructionText());
                runOnUiThread(() -> {
                    instructionText.setText(challenge.getInstructionText());

                    // Atualizar o overlay conforme o tipo de desafio
                    switch (challenge.getType()) {
                        // Moving closer grows the oval by animation, with 1000 passed to the
                        // resize call, and hides the segments, which do not apply to a distance
                        // challenge.
                        case Challenge.TYPE_MOVE_CLOSER:
                            faceOverlay.resetSegments();
                            faceOverlay.animateToLargerSize(1000);
                            faceOverlay.animateHideSegments();
                            break;
                        case Challenge.TYPE_MOVE_BACK:
                            // Moving back returns the oval to its original size with the same 1000
                            // argument and also hides the segments.
                            faceOverlay.resetSegments();
                            faceOverlay.animateToOriginalSize(1000);
                            faceOverlay.animateHideSegments();
                            break;
                        default:
                            // Ativar o segmento do desafio e mostrar os segmentos apenas para os tipos 1, 4 e 5
                            performAnimation(challenge.getType(),challenge.getDirection());
                            faceOverlay.resetSize();
                            // Segments are shown only for the three directional types; any other
                            // type hides them.
                            if(challenge.getType() == Challenge.TYPE_TURN_HEAD || challenge.getType() == Challenge.TYPE_TILT_UP || challenge.getType() == Challenge.TYPE_TILT_DOWN)
                                faceOverlay.animateShowSegments();
                            else
                                faceOverlay.animateHideSegments();
                            break;
                    }
                });
            }
            // Not a callback override; it posts again to the UI thread, which is harmless when it
            // is already called from there.
            public void performAnimation(int type, int direction){
                runOnUiThread(() -> {
                    switch (type) {
                        case Challenge.TYPE_TURN_HEAD:
                            // Unlike onChallengePassed, any head-turn direction other than LEFT
                            // activates the RIGHT segment.
                            if (direction == Challenge.DIRECTION_LEFT) {
                                faceOverlay.setSegmentState(FaceOverlayView.Direction.LEFT, FaceOverlayView.ChallengeState.ACTIVE);
                            } else {
                                faceOverlay.setSegmentState(FaceOverlayView.Direction.RIGHT, FaceOverlayView.ChallengeState.ACTIVE);
                            }
                            break;
                        case Challenge.TYPE_TILT_UP:
                            faceOverlay.setSegmentState(FaceOverlayView.Direction.TOP, FaceOverlayView.ChallengeState.ACTIVE);

                            break;
                        case Challenge.TYPE_TILT_DOWN:
                            faceOverlay.setSegmentState(FaceOverlayView.Direction.BOTTOM, FaceOverlayView.ChallengeState.ACTIVE);
                            break;
                        default:
                            break;
                    }
                });
            }


            @Override
            public void onWaitingForFinalCapture() {
                // Clears segments because all challenges are done and only the final capture is
                // left.
                runOnUiThread(() -> {
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.waiting_for_final_capture);
                });
            }

            @Override
            public void onWaitingForOpenEyes() {
                // Same reset, prompting the user to open their eyes before capture continues.
                runOnUiThread(() -> {
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.waiting_for_open_eyes);
                });
            }

            @Override
            public void onFaceCaptured(Bitmap faceBitmap) {
                // Only logs; the bitmap reaches the caller through the final completion callbacks.
                Log.d(TAG, "Face captured: " + (faceBitmap != null ? "Bitmap size: " +
                        faceBitmap.getWidth() + "x" + faceBitmap.getHeight() : "Bitmap is null"));
            }

            @Override
            public void onFaceNotDetected() {
                runOnUiThread(() -> {
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.no_face_detected);
                });
            }

            @Override
            public void onMultipleFacesDetected() {
                runOnUiThread(() -> {
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.multiple_faces_detected);
                });
            }

            @Override
            public void onFaceOutsideOval() {
                runOnUiThread(() -> {
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.face_outside_oval);
                });
            }

            @Override
            public void onDocumentValidating() {
                // Shows the full-screen loader while the server checks the document; nothing hides
                // it again because the activity finishes once the result arrives.
                runOnUiThread(() -> {
                    TextView loadingText = findViewById(R.id.loadingText);
                    loadingText.setText(R.string.validating_document);
                    loadingContainer.setVisibility(View.VISIBLE);
                });
            }


            @Override
            public void onLivenessValidating() {
                // Same loader with the liveness message, also left visible until the activity
                // finishes.
                runOnUiThread(() -> {
                    TextView loadingText = findViewById(R.id.loadingText);
                    loadingText.setText(R.string.validating_liveness);
                    loadingContainer.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onDocumentValidationComplete(ValidationResult validationResult) {
                // Reached in document mode; the result code set below is success even when
                // isSuccess is false, so callers must read EXTRA_DOCUMENT_SUCCESS.
                Log.d(TAG, "Document validation complete: " + validationResult.isSuccess() + ", " + validationResult.getMessage());

                runOnUiThread(() -> {
                    instructionText.setText(R.string.validation_successful);

                    // Retornar resultado de sucesso
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, validationResult.getMessage());
                    // Holds the server's verdict, separate from the activity result code.
                    resultIntent.putExtra(EXTRA_DOCUMENT_SUCCESS, validationResult.isSuccess());

                    // Adicionar informações detalhadas do documento se disponíveis
                    if(validationResult.hasDocumentValidation()){
                        DocumentValidationResult docResult = validationResult.getDocumentResult();
                        // Flags that the detailed document fields below are present, since they
                        // are added only when the result includes document data.
                        resultIntent.putExtra(EXTRA_DOCUMENT_RESULT, true);
                        resultIntent.putExtra(EXTRA_DOCUMENT_BIRTH_DATE, docResult.getDataNascimento());
                        resultIntent.putExtra(EXTRA_DOCUMENT_CPF, docResult.getDocumento());
                        resultIntent.putExtra(EXTRA_DOCUMENT_NAME, docResult.getNome());
                        resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY, docResult.getBiometriaFacial().getVivacidade());
                        // Confidence is scaled to a rounded percentage, for example 0.934 becomes
                        // 93.
                        resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(validationResult.getVivacityConfidence() * 100));
                        resultIntent.putExtra(EXTRA_DOCUMENT_SIMILARITY, docResult.getBiometriaFacial().getSimilaridade());
                        resultIntent.putExtra(EXTRA_DOCUMENT_AVAILABLE, docResult.getBiometriaFacial().isDisponivel());
                        resultIntent.putExtra(EXTRA_DOCUMENT_PROBABILITY, docResult.getBiometriaFacial().getProbabilidade());
                    }

                    Bitmap faceBitmap = validationResult.getFaceBitmap();
                    if (faceBitmap != null) {
                        // Converter Bitmap para byte array para passar pela Intent
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG at quality 85 keeps the byte array small enough to pass in an
                        // Intent; a PNG would be much larger.
                        faceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                        byte[] byteArray = stream.toByteArray();
                        resultIntent.putExtra(EXTRA_FACE_IMAGE, byteArray);
                    }

                    setResult(RESULT_VALIDATION_SUCCESS, resultIntent);
                    // Finishes after 1.5 seconds so the success message stays on screen briefly.
                    instructionText.postDelayed(() -> finish(), 1500);

                    // Releases the wake lock and resets the button while the delayed finish is
                    // pending.
                    updateButtonState(false);
                });
            }

            @Override
            public void onValidationComplete(boolean isValid, Float livenessConfidence, String message, Bitmap faceBitmap) {
                Log.d(TAG, "Validation complete: " + isValid + ", " + message +
                        ", bitmap: " + (faceBitmap != null ? "available" : "null"));

                // Acts only in LIVENESS_ONLY mode; in other modes this call is only logged and the
                // outcome arrives through onDocumentValidationComplete or onError.
                if (config.getValidationMode() == ValidationMode.LIVENESS_ONLY) {
                    // Para liveness-only, finalizar com o resultado da validação
                    runOnUiThread(() -> {
                        if (isValid) {
                            instructionText.setText(R.string.validation_successful);

                            // Retornar resultado de sucesso
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, message);
                            resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY, "Vivo");
                            // livenessConfidence is a boxed Float and is unboxed here, so it must
                            // be non-null on success; 0.876 becomes 88.
                            resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(livenessConfidence * 100));
                            // Fixed values fill the document keys so callers can read the same
                            // keys whichever mode ran.
                            resultIntent.putExtra(EXTRA_DOCUMENT_SIMILARITY, 0);
                            resultIntent.putExtra(EXTRA_DOCUMENT_AVAILABLE, false);
                            resultIntent.putExtra(EXTRA_DOCUMENT_PROBABILITY, "Não se aplica (liveness)");

                            // Adicionar imagem ao resultado
                            if (faceBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                faceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                                byte[] byteArray = stream.toByteArray();
                                resultIntent.putExtra(EXTRA_FACE_IMAGE, byteArray);
                                Log.d(TAG, "Face image captured and included in result");
                            } else {
                                Log.d(TAG, "No face image available to include in result");
                            }

                            setResult(RESULT_VALIDATION_SUCCESS, resultIntent);
                            instructionText.postDelayed(() -> finish(), 1500);
                        } else {
                            // The failure message is formatted into the localized string and shown
                            // for 3 seconds, twice as long as a success.
                            instructionText.setText(getString(R.string.validation_failed, message));

                            // Retornar resultado de falha
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            // A failure sets RESULT_VALIDATION_FAILED with the reason in
                            // EXTRA_ERROR_MESSAGE.
                            setResult(RESULT_VALIDATION_FAILED, resultIntent);

                            // Finalizar após um tempo
                            instructionText.postDelayed(() -> finish(), 3000);
                        }

                        // Runs for both outcomes, releasing the wake lock before the delayed
                        // finish.
                        updateButtonState(false);
                    });
                }
            }

            @Override
            public void onError(String error) {
                // Validator errors end with RESULT_VALIDATION_FAILED rather than
                // RESULT_VALIDATION_ERROR.
                Log.e(TAG, "Validation error: " + error);

                runOnUiThread(() -> {
                    instructionText.setText(getString(R.string.error_prefix, error));

                    // Retornar resultado de erro
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                    // updateButtonState is not called on this path, so the wake lock stays held
                    // until onPause or onDestroy releases it.
                    setResult(RESULT_VALIDATION_FAILED, resultIntent);

                    // Finalizar após um tempo
                    instructionText.postDelayed(() -> finish(), 3000);
                });
            }
        }, useFrontCamera,ovalBounds);
    }

    private void stopValidation() {
        // Shared by the cancel button, the camera toggle and the auth failure paths.
        Log.d(TAG, "Stopping validation");

        if (biometricValidator != null) {
            biometricValidator.stopValidation();
        }

        // Shows the stopped message and clears the in-progress flag, which also releases the wake
        // lock.
        instructionText.setText(R.string.validation_stopped);
        updateButtonState(false);

        // Resetar o tamanho do oval
        faceOverlay.resetSize();
    }

    @Override
    protected void onDestroy() {
        // Garantir que o wake lock seja liberado
        if (wakeLock != null && wakeLock.isHeld()) {
            // Releases here as well, since the delayed finish after an error can leave the lock
            // held.
            wakeLock.release();
            Log.d(TAG, "Wake lock released on destroy");
        }

        if (biometricValidator != null) {
            // The success and error paths finish without stopping the validator, so it is stopped
            // here before the activity goes away.
            biometricValidator.stopValidation();
        }
        super.onDestroy();
    }
}
