/*
 * Encrypts UTF-8 text with an RSA public key and decrypts it with a private key, both given as
 * Base64 DER. Data is split into blocks that fit one RSA operation, and the results are
 * concatenated. encrypt and decrypt each build the key, take the block size from the modulus and
 * pass the data through inBlocks. Any exception is logged and becomes an empty string.
 */
package com.ic.ok222_068a.utils

import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA with PKCS#1 padding over Base64 keys (X.509 public, PKCS#8 private) and Base64 text, in
 * blocks as long as the key allows. Both return "" on failure.
 */
object RSAUtils {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    fun encrypt(publicKey: String, text: String): String {
        return try {
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(publicKey)))
            // PKCS#1 v1.5 padding takes 11 bytes, so a 1024-bit key encrypts at most 128 - 11 =
            // 117 plain bytes per block.
            val blockSize = (key as RSAKey).modulus.bitLength() / 8 - 11
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
            Base64.encodeToString(inBlocks(cipher, text.toByteArray(Charsets.UTF_8), blockSize), Base64.NO_WRAP)
        } catch (e: Exception) {
            LogUtils.w("RSAUtils", "encrypt failed: ${e.message}")
            ""
        }
    }

    fun decrypt(privateKey: String, text: String): String {
        return try {
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(decode(privateKey)))
            // Each ciphertext block is exactly the modulus length, 128 bytes for a 1024-bit key,
            // so the input is cut at that size.
            val blockSize = (key as RSAKey).modulus.bitLength() / 8
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key) }
            // Text that is not Base64, or not made under the matching public key, throws inside
            // the try and gives "".
            String(inBlocks(cipher, decode(text), blockSize), Charsets.UTF_8)
        } catch (e: Exception) {
            LogUtils.w("RSAUtils", "decrypt failed: ${e.message}")
            ""
        }
    }

    private fun decode(base64: String): ByteArray = Base64.decode(base64.trim(), Base64.DEFAULT)

    private fun inBlocks(cipher: Cipher, input: ByteArray, blockSize: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < input.size) {
            // The last block may be shorter: 300 bytes in 117-byte blocks become 117, 117 and 66.
            val length = minOf(blockSize, input.size - offset)
            // doFinal resets the cipher to its initialized state after each call, so one instance
            // serves every block.
            out.write(cipher.doFinal(input, offset, length))
            offset += length
        }
        return out.toByteArray()
    }
}
