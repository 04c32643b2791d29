/*
 * Stand-in for the native image buffer of an ImageReader image under Robolectric: its planes
 * hold the last frame that FakeCamera sent to the reader.
 */
package br.com.dalvero.stubs.camera;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/** Gives the image the Y, U and V planes of its reader's last frame. */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFeedSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        return FakeCamera.planes(reader);
    }
}
