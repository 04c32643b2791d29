/*
 * Stand-in for the SurfaceView's window surface under Robolectric: PreviewView's PERFORMANCE
 * mode hands CameraX the holder's Surface once the holder reports the size it asked for.
 */
package br.com.dalvero.stubs.camera;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A holder with a valid Surface that reports every fixed size as changed at once. */
@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        /** Valid without a native window: CameraX only checks it and hands it to the capture session. */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setFixedSize(int width, int height) {
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
