// Stand-in internal of the ML Kit face detection stand-in (com.google.mlkit:face-detection is not
// served here): finds faces by luminance. The camera stand-in's FacePainter draws faces in exactly
// this form, and the validation server stand-in reads its captures with it.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds faces in an upright luminance image. A face is a mid-tone region on a light background
 * with two dark eyes in its upper half and a dark nose below them. The pose is read with a
 * simple head model, in fractions of the face width: the eyes sit 0.2 to each side of the face's
 * centre line, the nose 0.3 below them and 0.25 in front of them. Turning the head by yaw brings
 * the eyes closer by its cosine and moves the nose sideways by its sine; looking up by pitch
 * lifts the nose by its sine.
 */
public final class FaceFinder {
    /** Luminance from which a pixel is background. */
    private static final int LIGHT = 200;
    /** Luminance below which a pixel is an eye or the nose. */
    private static final int DARK = 95;

    private static final double EYE_HALF_SPACING = 0.2;
    private static final double EYE_TO_NOSE = 0.3;
    private static final double NOSE_DEPTH = 0.25;

    /** Eye height against width at which the eye counts as shut, and as fully open. */
    private static final double SHUT_RATIO = 0.2;
    private static final double OPEN_RATIO = 0.45;

    private FaceFinder() {
    }

    /** A face found, in the coordinates of the image searched. */
    public static final class Found {
        public final int left, top, right, bottom;
        public final float yaw, pitch;
        public final float leftEyeOpen, rightEyeOpen;
        public final float leftEyeX, leftEyeY, rightEyeX, rightEyeY, noseX, noseY;

        private Found(Part face, Part leftEye, Part rightEye, Part nose, double yaw,
                double pitch) {
            left = face.minX;
            top = face.minY;
            right = face.maxX + 1;
            bottom = face.maxY + 1;
            this.yaw = (float) yaw;
            this.pitch = (float) pitch;
            leftEyeOpen = leftEye.openness();
            rightEyeOpen = rightEye.openness();
            leftEyeX = (float) leftEye.centerX();
            leftEyeY = (float) leftEye.centerY();
            rightEyeX = (float) rightEye.centerX();
            rightEyeY = (float) rightEye.centerY();
            noseX = (float) nose.centerX();
            noseY = (float) nose.centerY();
        }
    }

    /**
     * Finds the faces in an image.
     *
     * @param luma luminance 0..255, row by row, of the upright image
     * @return one entry for each separate region that has two eyes and a nose
     */
    public static List<Found> find(int[] luma, int width, int height) {
        int[] queue = new int[width * height];
        int[] regionOf = new int[width * height];
        List<Part> regions = new ArrayList<>();
        for (int i = 0; i < luma.length; i++) {
            if (regionOf[i] == 0 && luma[i] < LIGHT) {
                regions.add(fill(luma, width, height, i, LIGHT, regionOf, regions.size() + 1,
                        queue));
            }
        }
        int[] featureOf = new int[width * height];
        int features = 0;
        for (int i = 0; i < luma.length; i++) {
            if (featureOf[i] == 0 && luma[i] < DARK) {
                features++;
                Part feature = fill(luma, width, height, i, DARK, featureOf, features, queue);
                regions.get(regionOf[i] - 1).features.add(feature);
            }
        }
        List<Found> found = new ArrayList<>();
        for (Part region : regions) {
            Found face = read(region);
            if (face != null) {
                found.add(face);
            }
        }
        return found;
    }

    /** Reads a region as a face, or returns null when it lacks two eyes and a nose. */
    private static Found read(Part region) {
        int smallest = Math.max(3, region.count / 2000);
        List<Part> features = new ArrayList<>();
        for (Part feature : region.features) {
            if (feature.count >= smallest) {
                features.add(feature);
            }
        }
        if (features.size() < 3) {
            return null;
        }
        Collections.sort(features, Comparator.comparingDouble(Part::centerY));
        Part first = features.get(0);
        Part second = features.get(1);
        Part nose = features.get(2);
        double middle = (region.minY + region.maxY + 1) / 2.0;
        if (second.centerY() >= middle || nose.centerY() <= second.centerY()) {
            return null;
        }
        // The subject's left eye appears on the image's right side.
        Part imageLeft = first.centerX() < second.centerX() ? first : second;
        Part imageRight = imageLeft == first ? second : first;

        double eyeDistance = imageRight.centerX() - imageLeft.centerX();
        double eyesX = (imageLeft.centerX() + imageRight.centerX()) / 2;
        double eyesY = (imageLeft.centerY() + imageRight.centerY()) / 2;
        double yaw = Math.atan2((nose.centerX() - eyesX) * 2 * EYE_HALF_SPACING,
                eyeDistance * NOSE_DEPTH);
        double faceWidth = eyeDistance / (2 * EYE_HALF_SPACING * Math.cos(yaw));
        double lift = (EYE_TO_NOSE - (nose.centerY() - eyesY) / faceWidth) / NOSE_DEPTH;
        double pitch = Math.asin(Math.max(-1, Math.min(1, lift)));
        return new Found(region, imageRight, imageLeft, nose, Math.toDegrees(yaw),
                Math.toDegrees(pitch));
    }

    /** Labels the 4-connected pixels below the limit that include the start pixel. */
    private static Part fill(int[] luma, int width, int height, int start, int limit,
            int[] labels, int label, int[] queue) {
        Part part = new Part();
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        labels[start] = label;
        while (head < tail) {
            int i = queue[head++];
            int x = i % width;
            int y = i / width;
            part.add(x, y);
            if (x > 0 && labels[i - 1] == 0 && luma[i - 1] < limit) {
                labels[i - 1] = label;
                queue[tail++] = i - 1;
            }
            if (x < width - 1 && labels[i + 1] == 0 && luma[i + 1] < limit) {
                labels[i + 1] = label;
                queue[tail++] = i + 1;
            }
            if (y > 0 && labels[i - width] == 0 && luma[i - width] < limit) {
                labels[i - width] = label;
                queue[tail++] = i - width;
            }
            if (y < height - 1 && labels[i + width] == 0 && luma[i + width] < limit) {
                labels[i + width] = label;
                queue[tail++] = i + width;
            }
        }
        return part;
    }

    /** A connected set of pixels: its size, centre and box, and the dark parts inside it. */
    private static final class Part {
        int count;
        long sumX;
        long sumY;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        final List<Part> features = new ArrayList<>();

        void add(int x, int y) {
            count++;
            sumX += x;
            sumY += y;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        /** Centre in image coordinates, where pixel x covers x to x + 1. */
        double centerX() {
            return (double) sumX / count + 0.5;
        }

        double centerY() {
            return (double) sumY / count + 0.5;
        }

        /** How open an eye is, from its height against its width. */
        float openness() {
            double ratio = (maxY - minY + 1.0) / (maxX - minX + 1.0);
            double open = (ratio - SHUT_RATIO) / (OPEN_RATIO - SHUT_RATIO);
            return (float) Math.max(0, Math.min(1, open));
        }
    }
}
