package br.com.dalvero.biometricfacevalidator.model

import android.graphics.Rect
import br.com.dalvero.biometricfacevalidator.engine.FaceBox

/**
 * Modelo para detecção de face bruta (resultado unificado)
 * Pode ser construído a partir de um FaceBox ou campos diretos.
 */
data class DetectionResult(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val confidence: Float = 0f,
    val time: Long = 0L,
    val threshold: Float = 0f,
    val hasFace: Boolean = false
) {
    // Construtor secundário baseado em FaceBox
    constructor(faceBox: FaceBox, time: Long, hasFace: Boolean) : this(
        left = faceBox.left,
        top = faceBox.top,
        right = faceBox.right,
        bottom = faceBox.bottom,
        confidence = faceBox.confidence,
        time = time,
        hasFace = hasFace
    )

    /**
     * Returns a new instance with only the four box edges taken from rect. Confidence, time,
     * threshold and hasFace are kept as they were, and this instance stays unchanged.
     */
    fun updateLocation(rect: Rect): DetectionResult = copy(
        left = rect.left,
        top = rect.top,
        right = rect.right,
        bottom = rect.bottom
    )
}
