package br.com.dalvero.biometricfacevalidator.engine

/**
 * Face box in image pixels, with the confidence given to the face.
 */
data class FaceBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float
)
