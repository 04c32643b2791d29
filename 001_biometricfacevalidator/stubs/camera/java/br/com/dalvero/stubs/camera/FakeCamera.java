/*
 * Stand-in for the device's cameras under Robolectric: a back and a front camera in the
 * CameraManager, and the person in front of them as frames streamed to CameraX's readers.
 * The shadows beside this class (registered in robolectric.properties) carry the frames.
 */
package br.com.dalvero.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Installs the cameras and sends frames to the camera that is streaming. A test calls
 * {@link #install} before binding, idles the main looper until {@link #sendFrame} returns true,
 * idles it again for each frame to reach the analyzer (CameraX takes the images on the main
 * thread's handler, as on a device), and calls {@link #uninstall} in its {@code @After}.
 */
public final class FakeCamera {

    private static final String BACK_CAMERA_ID = "0";
    private static final String FRONT_CAMERA_ID = "1";
    private static final int BACK_SENSOR_ORIENTATION = 90;
    private static final int FRONT_SENSOR_ORIENTATION = 270;

    /** Target surfaces of each capture session's repeating request. */
    private static final Map<CameraCaptureSession, Collection<Surface>> streams = new ConcurrentHashMap<>();
    /** ImageReader owning each reader surface. */
    private static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<>();
    /** Y, U and V planes of the last frame sent to each reader. */
    private static final Map<ImageReader, ByteBuffer[]> frames = new ConcurrentHashMap<>();

    private FakeCamera() {
    }

    /**
     * Adds a back and a front camera to the CameraManager, configures CameraX with Camera2 and
     * starts ML Kit, as an app's merged manifest would.
     */
    public static void install(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(BACK_CAMERA_ID,
                characteristics(CameraCharacteristics.LENS_FACING_BACK, BACK_SENSOR_ORIENTATION));
        shadowOf(cameraManager).addCamera(FRONT_CAMERA_ID,
                characteristics(CameraCharacteristics.LENS_FACING_FRONT, FRONT_SENSOR_ORIENTATION));
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig());
        // On a device ML Kit's start-up provider, from the merged manifest, does this.
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            MlKitContext.initialize(context, Arrays.asList(
                    new CommonComponentRegistrar(), new VisionCommonRegistrar()));
        }
    }

    /** Shuts CameraX down (idling the main looper meanwhile) and forgets every stream and frame. */
    public static void uninstall() {
        ListenableFuture<Void> shutdown = ProcessCameraProvider.shutdown();
        while (!shutdown.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(1_000_000L);
        }
        streams.clear();
        readers.clear();
        frames.clear();
    }

    /**
     * Sends a frame showing {@code upright} (the picture as the screen shows it) to every
     * ImageReader the streaming camera fills: turned to the camera's sensor orientation and
     * scaled to the reader's size. Returns false when no camera streams to a reader.
     */
    public static boolean sendFrame(Bitmap upright) {
        boolean sent = false;
        for (Map.Entry<CameraCaptureSession, Collection<Surface>> stream : streams.entrySet()) {
            int sensorOrientation = isFront(stream.getKey()) ? FRONT_SENSOR_ORIENTATION : BACK_SENSOR_ORIENTATION;
            for (Surface surface : stream.getValue()) {
                ImageReader reader = readers.get(surface);
                if (reader == null) {
                    continue; // the preview's surface shows nothing
                }
                frames.put(reader, toYuv(upright, sensorOrientation, reader.getWidth(), reader.getHeight()));
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
                sent = true;
            }
        }
        return sent;
    }

    /** True when the front camera streams, false for the back camera, null when none does. */
    public static Boolean streamingFront() {
        for (CameraCaptureSession session : streams.keySet()) {
            return isFront(session);
        }
        return null;
    }

    private static boolean isFront(CameraCaptureSession session) {
        return FRONT_CAMERA_ID.equals(session.getDevice().getId());
    }

    static void startStream(CameraCaptureSession session, Collection<Surface> targets) {
        streams.put(session, targets);
    }

    static void stopStream(CameraCaptureSession session) {
        streams.remove(session);
    }

    static void addReader(Surface surface, ImageReader reader) {
        readers.put(surface, reader);
    }

    /** Planes of the last frame sent to {@code reader}: Y, then U and V at half resolution. */
    static Image.Plane[] planes(ImageReader reader) {
        ByteBuffer[] frame = frames.get(reader);
        int width = reader.getWidth();
        return new Image.Plane[] {
            plane(frame[0], width), plane(frame[1], width / 2), plane(frame[2], width / 2)
        };
    }

    private static Image.Plane plane(ByteBuffer data, int rowStride) {
        ByteBuffer buffer = data.duplicate();
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** Turns the upright picture to the sensor and converts it to YUV 4:2:0 (full range BT.601). */
    private static ByteBuffer[] toYuv(Bitmap upright, int sensorOrientation, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.setRotate(360 - sensorOrientation);
        Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
        Bitmap sensor = Bitmap.createScaledBitmap(turned, width, height, true);
        int[] pixels = new int[width * height];
        sensor.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
        ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[row * width + column];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                y.put(toByte(0.299 * red + 0.587 * green + 0.114 * blue));
                if (row % 2 == 0 && column % 2 == 0) {
                    u.put(toByte(128 - 0.168736 * red - 0.331264 * green + 0.5 * blue));
                    v.put(toByte(128 + 0.5 * red - 0.418688 * green - 0.081312 * blue));
                }
            }
        }
        return new ByteBuffer[] {(ByteBuffer) y.flip(), (ByteBuffer) u.flip(), (ByteBuffer) v.flip()};
    }

    private static byte toByte(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static CameraCharacteristics characteristics(int lensFacing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        // Internal HAL formats: 0x21 BLOB (JPEG), 0x22 implementation defined (PRIVATE), 0x23 YUV_420_888.
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            for (Size size : new Size[] {new Size(640, 480), new Size(320, 240), new Size(176, 144)}) {
                streams.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return characteristics;
    }
}
