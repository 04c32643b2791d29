/*
 * Stand-in for the ImageReader's native surface under Robolectric: Robolectric's own reader,
 * plus the link from its Surface back to the reader, which FakeCamera needs to fill it.
 */
package br.com.dalvero.stubs.camera;

import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/** Maps the reader's Surface to the reader. */
@Implements(ImageReader.class)
public class ShadowFeedImageReader extends ShadowImageReader {

    @RealObject
    private ImageReader reader;

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        FakeCamera.addReader(surface, reader);
        return surface;
    }
}
