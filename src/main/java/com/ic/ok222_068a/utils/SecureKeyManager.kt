package com.ic.ok222_068a.utils

import android.util.Base64
import com.ic.ok222_068a.App
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Assembles the RSA keys from their parts; the private key's fourth part lives in [App]. The parts
 * are placeholders until the real keys are given, so validation fails and callers use their
 * fallbacks.
 */
object SecureKeyManager {

    private const val PUBLIC_KEY_PART_1 = "PUBLIC_KEY_PART_1_PLACEHOLDER"
    private const val PUBLIC_KEY_PART_2 = "PUBLIC_KEY_PART_2_PLACEHOLDER"
    private const val PRIVATE_KEY_PART_1 = "PRIVATE_KEY_PART_1_PLACEHOLDER"
    private const val PRIVATE_KEY_PART_2 = "PRIVATE_KEY_PART_2_PLACEHOLDER"
    private const val PRIVATE_KEY_PART_3 = "PRIVATE_KEY_PART_3_PLACEHOLDER"

    fun getObfuscatedPublicKey(): String = PUBLIC_KEY_PART_1 + PUBLIC_KEY_PART_2

    /** "" when the fourth part is not valid. */
    fun getObfuscatedPrivateKey(): String {
        if (!App.validateSegment()) return ""
        return PRIVATE_KEY_PART_1 + PRIVATE_KEY_PART_2 + PRIVATE_KEY_PART_3 + App.getPrivateKeySegment()
    }

    /** True when [key] is a Base64 RSA public (X.509) or private (PKCS#8) key. */
    fun validateKeyIntegrity(key: String): Boolean {
        if (key.isBlank()) return false
        val bytes = try {
            Base64.decode(key, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val factory = KeyFactory.getInstance("RSA")
        return runCatching { factory.generatePublic(X509EncodedKeySpec(bytes)) }.isSuccess ||
            runCatching { factory.generatePrivate(PKCS8EncodedKeySpec(bytes)) }.isSuccess
    }
}
