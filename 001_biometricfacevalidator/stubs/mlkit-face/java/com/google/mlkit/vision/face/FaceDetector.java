// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (face-detection is not served
// here); only the members the library calls.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

/**
 * Finds faces in images. Get one from {@link FaceDetection#getClient(FaceDetectorOptions)}.
 */
public interface FaceDetector extends Closeable {
    Task<List<Face>> process(InputImage image);

    @Override
    void close();
}
