/*
 * Encrypts and decrypts strings and byte arrays with AES/CBC under a key derived from a password
 * and salt by PBKDF2, and hands text that does not start with ']' to the nested legacy scheme. An
 * instance holds one IV and one salt, either given to the constructor or generated lazily on first
 * use, plus a cache of derived keys. The synchronized text methods read these values, derive or
 * reuse the key, then call the static cipher helpers. Encrypted text is a ']'-separated string of
 * Base64 tokens: the ciphertext, then optionally the IV and the salt. decryptText falls back to
 * the instance IV and salt for any of those two tokens that is absent or empty.
 */
package kr.co.sysavan.sspatcher

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class SSCrypto {
    companion object {
        private const val TAG = "SSCrypto"

        /**
         * Serves both as the salt length the constructor requires and as the key length, 32 * 8 =
         * 256 bits, requested from PBKDF2.
         */
        private const val KEY_SIZE: Int = 32  //256 bit
        /**
         * AES block size, and the exact IV length CBC accepts.
         */
        private const val IV_SIZE: Int = 16   //128 bit

        @JvmStatic
        fun generateRandom(byteSize: Int): ByteArray {
            var result: ByteArray = kotlin.ByteArray(byteSize)
            val r: SecureRandom = SecureRandom()
            r.nextBytes(result)
            return result
        }

        @JvmStatic
        private fun computeSimpleHash(pwd:String, salt:ByteArray): String {
            try {
                var md: MessageDigest = MessageDigest.getInstance("SHA-256")
                md.update(pwd.toByteArray())
                md.update(salt)
                return kotlin.text.String(md.digest())
            } catch (e: NoSuchAlgorithmException) {
                return pwd + Base64.encode(salt);
            }
        }

        @JvmStatic
        private fun encryptOrDecrypt(data: ByteArray, key: SecretKey, iv: ByteArray, isEncrypt: Boolean): ByteArray {
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
                cipher.init(
                    if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
                    key,
                    IvParameterSpec(iv))
                return cipher.doFinal(data)
            } catch (e: GeneralSecurityException) {
                throw RuntimeException("This is unconceivable!", e)
            }
        }

        @JvmStatic
        fun encryptRawBytes(data: ByteArray, key: SecretKey, iv: ByteArray): ByteArray {
            return encryptOrDecrypt(data, key, iv, true)
        }

        @JvmStatic
        fun decryptRawBytes(encryptedData: ByteArray, key: SecretKey, iv: ByteArray): ByteArray {
            return encryptOrDecrypt(encryptedData, key, iv, false)
        }

    }

    /**
     * Keyed by computeSimpleHash(pwd, salt), so repeated PBKDF2 runs are skipped; entries are
     * never removed.
     */
    private val pwdSalt2SecretKey = HashMap<String, SecretKey>();
    /**
     * Both stay null until the constructor supplies them or retrieveIV/retrieveSalt generates
     * them.
     */
    private var newIV: ByteArray? = null;
    private var newSalt: ByteArray? = null;

    constructor() {

    }

    constructor(
        iv: ByteArray,
        salt: ByteArray) {

        // The IV must be exactly 16 bytes and the salt exactly 32; any other length throws
        // IllegalStateException.
        if (iv.size != IV_SIZE) {
            throw IllegalStateException("SSCrypto invalid iv")
        }
        this.newIV = iv;

        if(salt.size != KEY_SIZE) {
            throw IllegalStateException("SSCrypto invalid salt")
        }
        this.newSalt = salt;
    }

    @Synchronized
    public fun retrieveIV(): ByteArray {
        if(this.newIV == null) {
            this.newIV = generateRandom(IV_SIZE);
        }
        return this.newIV!!;
    }

    @Synchronized
    public fun retrieveSalt(): ByteArray {
        if(this.newSalt == null) {
            this.newSalt = generateRandom(KEY_SIZE);
        }
        return this.newSalt!!;
    }

    @Synchronized
    public fun deriveSecureKey(pwd: String, salt: ByteArray): SecretKey {

        // derived keys are cached per password/salt hash
        val cacheKey = computeSimpleHash(pwd, salt)

        // A hit returns the same SecretKey object for the same password and salt; a miss derives
        // the key and stores it.
        var result: SecretKey? = pwdSalt2SecretKey.get(cacheKey)
        if(result == null) {
            //PBKDF2(password-based key derivation function 2)
            val keySpec = PBEKeySpec(pwd.toCharArray(), salt, 100, KEY_SIZE * 8)
            val keyFactory: SecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val derivedKey = keyFactory.generateSecret(keySpec)

            // Rewraps the PBKDF2 output bytes under the "AES" algorithm name so Cipher accepts
            // them for AES/CBC.
            result = SecretKeySpec(derivedKey.getEncoded(), "AES")
            pwdSalt2SecretKey.put(cacheKey, result)
        }
        return result!!;
    }

    @Throws(Exception::class)
    @Synchronized
    public fun encryptText(pwd: String, data: String): String {
        // Empty input yields an empty string, which decryptText also maps back to an empty string.
        if(data.isEmpty()) return ""

        val bytes = data.toByteArray(StandardCharsets.UTF_8)
        // A fresh random IV is used on every call and written into the output, while the salt is
        // the shared instance salt.
        val iv = generateRandom(IV_SIZE);
        val salt = retrieveSalt();
        val key = deriveSecureKey(pwd, salt);
        val encryptedData = encryptRawBytes(bytes, key, iv);
        // Layout is ']' ct ']' iv ']' salt; the leading ']' makes split yield an empty token 0, so
        // decryptText finds the ciphertext at index 1, the IV at 2 and the salt at 3.
        return "]" + Base64.encode(encryptedData) + "]" + Base64.encode(iv) + "]" + Base64.encode(salt);
    }

    @Throws(Exception::class)
    @Synchronized
    public fun encryptTextWithoutMeta(pwd: String, data: String): String {
        if(data.isEmpty()) return ""

        val bytes = data.toByteArray(StandardCharsets.UTF_8)
        // The instance IV and salt are used but not written out, so decryptText must run on an
        // instance holding the same IV and salt.
        val iv = retrieveIV()
        val salt = retrieveSalt()

        // PKCS7 pads to whole 16-byte blocks, e.g. 5 UTF-8 bytes become one 16-byte block.
        val encryptedData = encryptRawBytes(bytes, deriveSecureKey(pwd, salt), iv);
        return "]" + Base64.encode(encryptedData);
    }

    /**
     * @param simpleFormEncryptedTxt
     * ']base64(encrypted)
     * ']base64(encrypted)]base64(iv)
     * ']base64(encrypted)]base64(iv)]base64(salt)
     * @throws Exception
     */
    @Throws(Exception::class)
    @Synchronized
    public fun decryptText(pwd: String, simpleFormEncryptedTxt: String): String {
        if(simpleFormEncryptedTxt.isEmpty()) return "";

        // texts without the leading ']' are in the legacy format
        if(simpleFormEncryptedTxt.startsWith("]") == false) return LegacySimpleCrypto.decrypt(pwd, simpleFormEncryptedTxt);

        // Kotlin split keeps empty tokens, so ']ct' gives ["", ct] and ']ct]]salt' gives ["", ct,
        // "", salt].
        val tokenList = simpleFormEncryptedTxt.split("]".toRegex()).toTypedArray();
        val ciphertext = Base64.decode(tokenList[1]);
        val defaultIv = retrieveIV();
        val defaultSalt = retrieveSalt();
        // An empty or missing token falls back to the instance value, e.g. ']ct]]salt' decrypts
        // with the instance IV and the embedded salt.
        val iv = if(tokenList.size >= 3 && !tokenList[2].isEmpty()) Base64.decode(tokenList[2]) else defaultIv
        val salt = if(tokenList.size >= 4 && !tokenList[3].isEmpty()) Base64.decode(tokenList[3]) else defaultSalt
        val secret = deriveSecureKey(pwd, salt)
        val decryptedData = decryptRawBytes(ciphertext, secret, iv);
        return String(decryptedData, StandardCharsets.UTF_8);
    }

    /**
     * Byte-array counterpart of encryptTextWithoutMeta: instance IV and salt, no metadata. It is
     * not synchronized itself, though retrieveIV, retrieveSalt and deriveSecureKey are.
     */
    public fun encryptRawBytes(pwd: String, data: ByteArray): ByteArray {
        val iv = retrieveIV()
        val salt = retrieveSalt()
        return encryptRawBytes(
            data,
            deriveSecureKey(pwd, salt),
            iv);
    }

    /**
     * Reverses encryptRawBytes(pwd, data) only on an instance with the same IV and salt.
     */
    public fun decryptRawBytes(pwd: String, encryptedData: ByteArray): ByteArray {
        val iv = retrieveIV()
        val salt = retrieveSalt()
        return decryptRawBytes(encryptedData,
            deriveSecureKey(pwd, salt),
            iv);
    }

    /**
     * Reached from decryptText for text without a leading ']'. Keys come from
     * InsecureSHA1PRNGKeyDerivator, given the UTF-8 seed and a length of 32. Text is encrypted
     * with the provider's default "AES" transformation and no IV, hex-encoded in upper case, then
     * Base64-encoded.
     */
    object LegacySimpleCrypto {
        private val key: ByteArray = byteArrayOf(
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte()
        );

        @JvmStatic
        private fun getRawKey(seed: ByteArray): SecretKey {
            return SecretKeySpec(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(seed, 32), "AES"); //include 256bit key
        }

        @JvmStatic
        @Throws(Exception::class)
        fun encrypt(seed: String, cleartext: String): String {
            if(cleartext.isEmpty()) return "";

            val rawKey = getRawKey(seed.toByteArray(charset = Charsets.UTF_8));
            val result = LegacySimpleCrypto.toHex(encrypt(rawKey, cleartext.toByteArray(charset = Charsets.UTF_8)));
            return android.util.Base64.encodeToString(result.toByteArray(charset = Charsets.UTF_8), android.util.Base64.DEFAULT);
        }

        @JvmStatic
        @Throws(Exception::class)
        fun decrypt(seed: String, encrypted: String): String {
            if(encrypted.isEmpty()) return "";

            val rawKey = getRawKey(seed.toByteArray(charset = Charsets.UTF_8));
            // Undoes encrypt in reverse order: Base64 back to the hex string, hex to bytes, then
            // AES decryption.
            val enc = android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT).toString(charset = Charsets.UTF_8);
            val result = decrypt(rawKey, LegacySimpleCrypto.toByte(enc));
            return kotlin.text.String(result, charset = Charsets.UTF_8);
        }

        @JvmStatic
        @Throws(Exception::class)
        fun encryptBytes(seed: String, cleartext: ByteArray): ByteArray {
            // The byte variants skip the hex and Base64 layers and work on raw cipher bytes.
            return encrypt(getRawKey(seed.toByteArray(charset = Charsets.UTF_8)), cleartext)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun decryptBytes(seed: String, encrypted: ByteArray): ByteArray {
            return decrypt(getRawKey(seed.toByteArray(charset = Charsets.UTF_8)), encrypted)
        }

        @JvmStatic
        @Throws(Exception::class)
        private fun encrypt(key: SecretKey, clear: ByteArray): ByteArray {
            return Cipher.getInstance("AES").run {
                init(Cipher.ENCRYPT_MODE, key)
                doFinal(clear)
            }
        }

        @JvmStatic
        @Throws(Exception::class)
        private fun decrypt(key: SecretKey, encrypted: ByteArray): ByteArray {
            return Cipher.getInstance("AES").run {
                init(Cipher.DECRYPT_MODE, key)
                doFinal(encrypted)
            }
        }

        @JvmStatic
        fun toByte(hexString: String): ByteArray {
            // Reads two hex digits per byte and ignores an odd trailing character, e.g. "0A1"
            // gives one byte 0x0A. "FF" parses to 255, which toByte turns into -1. A non-hex digit
            // throws NumberFormatException.
            val len = hexString.length/2
            val result = ByteArray(len)
            var i = 0
            while (i < len)
            {
                result[i] = hexString.substring(2*i, 2*i+2).toInt(16).toByte()
                i++
            }
            return result
        }


        @JvmStatic
        fun toHex(buf: ByteArray): String {
            val result = StringBuffer(2 * buf.size)
            for (i in buf.indices) {
                appendHex(result, buf[i])
            }
            return result.toString()
        }

        private const val HEX = "0123456789ABCDEF"

        @JvmStatic
        fun appendHex(sb: StringBuffer, b: Byte) {
            // Writes the high nibble, then the low one; masking with 0x0f after the shift drops
            // sign extension, so byte -1 gives "FF".
            sb.append(HEX[(b.toInt() shr 4) and 0x0f]).append(HEX[b.toInt() and 0x0f])
        }
    }
}
