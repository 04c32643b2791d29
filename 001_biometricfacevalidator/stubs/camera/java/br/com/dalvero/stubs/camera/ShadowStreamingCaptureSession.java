/*
 * Stand-in for the camera device's capture session under Robolectric: remembers which surfaces
 * the repeating request streams to, so that FakeCamera can send its frames there.
 */
package br.com.dalvero.stubs.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.concurrent.Executor;

/** Keeps the repeating request's target surfaces until the request stops or the session closes. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowStreamingCaptureSession extends ShadowCameraCaptureSessionImpl {

    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        FakeCamera.startStream(session, request.getTargets());
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        FakeCamera.stopStream(session);
    }

    @Implementation
    protected void abortCaptures() {
        FakeCamera.stopStream(session);
    }

    @Implementation
    @Override
    protected void close() {
        FakeCamera.stopStream(session);
        super.close();
    }
}
