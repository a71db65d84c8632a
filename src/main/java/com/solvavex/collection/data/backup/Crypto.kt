/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a 256-bit key hashed from a collection id.
 * encrypt prepends a fresh random IV to the ciphertext, and decrypt reads it back from the front.
 * A backup therefore opens only with the same trimmed id.
 */
package com.solvavex.collection.data.backup

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    /**
     * decrypt splits the IV from the payload at exactly this length.
     */
    private const val IV_LENGTH_BYTES = 12
    /**
     * Each encryption adds a 16-byte tag after the ciphertext.
     */
    private const val GCM_TAG_LENGTH_BITS = 128

    // The AES key is the SHA-256 hash of the trimmed collection id
    fun deriveKey(collectionId: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // Trimming makes " abc" and "abc" give the same key; SHA-256 returns 32 bytes, which
        // selects AES-256.
        return digest.digest(collectionId.trim().toByteArray(Charsets.UTF_8))
    }

    // Output layout: IV followed by the ciphertext and GCM tag
    fun encrypt(collectionId: String, plain: ByteArray): ByteArray {
        val key = deriveKey(collectionId)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(IV_LENGTH_BYTES)
        // A new IV on each call means encrypting the same data twice gives different output.
        SecureRandom().nextBytes(iv)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), spec)
        val cipherText = cipher.doFinal(plain)
        return iv + cipherText
    }

    fun decrypt(collectionId: String, data: ByteArray): ByteArray {
        require(data.size >= IV_LENGTH_BYTES) { "Données chiffrées invalides" }
        val key = deriveKey(collectionId)
        val iv = data.copyOfRange(0, IV_LENGTH_BYTES)
        val payload = data.copyOfRange(IV_LENGTH_BYTES, data.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        )
        // doFinal verifies the tag and throws if the id is wrong or the data was altered.
        return cipher.doFinal(payload)
    }
}
