package kr.co.sysavan.ssiap.googlemarketv3

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Signature checks for purchase data, executed on the device.
 */
internal object Security {
    private const val TAG = "IABUtil/Security"

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Verifies that the data was signed with the given signature, and returns whether the
     * purchase is verified.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the private key
     */
    @JvmStatic
    fun verifyPurchase(
        base64PublicKey: String,
        signedData: String,
        signature: String
    ): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
            || TextUtils.isEmpty(signature) ) {
            Log.e(
                TAG,
                "Purchase verification failed: missing data."
            )
            return false
        }

        return try {
            val key = generatePublicKey(base64PublicKey)
            verify(key, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.message)
            false
        }
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey: ByteArray = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory =
                KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            Log.e(
                TAG,
                "Invalid key specification."
            )
            throw IllegalArgumentException(e)
        }
    }


    private fun checkSecurityAPIValid(signedData: String, signature: String): Boolean {
        try {
            val keyFactory: KeyFactory =
                KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            val keySpec = X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyk8GoQYySyank3TUe4qW+mmxliPIKaR7gFCGvNAZZhVGsfEpRCE4f0OMVtD/pRKWXdYeuOS+Nh46U/TkLZQxhP9pCeNfCWTyI4j6YuoPkWHSAWTjw0zsxXNacUq7YU+7y+6EHvklDGEiEbGDvSV1caGw8pBZbI23rPhXl32vhR0ucSf5grPu3sdqkCWmZPZFh53HJXG7sZW37YNhLMDbN/Mxq9zmwsGE0pn67d9T8oJN95ROGpNPvJ1yTTrCyMz59GgSxeWuIpdmB+5eY+bU5sIUeAB6k16GsKNZXG7MKDhFBQHp6w534doai5Qp/9UWeZ+V9WUdtKvn1BLwZS30gwIDAQAB", Base64.DEFAULT))
            val publicKey = keyFactory.generatePublic(keySpec)
            val sig = Signature.getInstance(SIGNATURE_ALGORITHM)

            sig.initVerify(publicKey)
            sig.update("gorzldgkwlakffkrh".toByteArray())
            if (sig.verify(Base64.decode("qvRZaypLBIrvyRwJdVVs4PwQtXXaX3E/l9DZx117h7qAVArUG/419I3zPRYQwv4Qyhu9F6oFQkmHuVU0iiSzO0TTtrBW1sTMS3gvI5nTC+HdrYZOhbD/aWh/jtaRmkiRMX0O1nOGEE3AbP/+yrdEatHnLuys+pfhQyVeH1Q4rQ2dfNmNHtj1ZmGMe7D/MNPusSMTBQO9Vxy1E/wYg5w58cAu/08BbFhV4KayfSIJonRJd8U1gX7M+Pdie+qQUQ4HyDl1s4uvNGG/+b60nC/0oIujWuzSL4fBDHZ74fAm/J7DgLEczAfmkn61Pjywety1NzbrbQrJwIk9Yl6Uyf1CdQ==", Base64.DEFAULT))) {
                sig.initVerify(publicKey)
                sig.update("gorzldwhagkwlakfwl".toByteArray())
                if (!sig.verify(Base64.decode("qvRZaypLBIrvyRwJdVVs4PwQtXXaX3E/l9DZx117h7qAVArUG/419I3zPRYQwv4Qyhu9F6oFQkmHuVU0iiSzO0TTtrBW1sTMS3gvI5nTC+HdrYZOhbD/aWh/jtaRmkiRMX0O1nOGEE3AbP/+yrdEatHnLuys+pfhQyVeH1Q4rQ2dfNmNHtj1ZmGMe7D/MNPusSMTBQO9Vxy1E/wYg5w58cAu/08BbFhV4KayfSIJonRJd8U1gX7M+Pdie+qQUQ4HyDl1s4uvNGG/+b60nC/0oIujWuzSL4fBDHZ74fAm/J7DgLEczAfmkn61Pjywety1NzbrbQrJwIk9Yl6Uyf1CdQ==", Base64.DEFAULT))) {
                    sig.initVerify(publicKey)
                    sig.update(signedData.toByteArray())
                    if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                        return true
                    }
                }
            }
        } catch (ignore: java.lang.Exception) {
        }
        return false
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: java.lang.IllegalArgumentException) {
            Log.w(TAG, "Base64 decoding failed.")
            return false
        }


        try {
            val signature: Signature =
                Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initVerify(publicKey)
            signature.update(signedData.toByteArray())
            if (!signature.verify(signatureBytes)) {
                Log.w(
                    TAG,
                    "Signature verification failed..."
                )
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Log.e(
                TAG,
                "Invalid key specification."
            )
        } catch (e: SignatureException) {
            Log.e(
                TAG,
                "Signature exception."
            )
        }


        return false
    }
}
