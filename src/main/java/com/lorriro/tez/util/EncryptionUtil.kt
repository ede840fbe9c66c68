/*
 * Encrypts a string with AES in CBC mode and returns one Base64 string with no line breaks. The
 * output is the 16 IV bytes followed by the cipher text, so a reader splits off the first 16 bytes
 * to decrypt.
 */
package com.lorriro.tez.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption of header values: the key is the SHA-256 of the given key text, and the result
 * is the random IV followed by the cipher text, in Base64.
 */
object EncryptionUtil {
    fun encrypt(value: String, key: String): String? {
        return try {
            val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
            // A fresh random IV on each call means the same value and key give a different result
            // every time.
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(iv))
            // With PKCS5 padding the cipher text is a whole number of 16-byte blocks. For example,
            // a 5-byte value gives 16 bytes, or 32 with the IV before Base64.
            Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        } catch (e: Exception) {
            // Any failure yields null instead of an exception, so callers must handle a missing
            // value.
            null
        }
    }
}
