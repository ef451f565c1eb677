/*
 * Checks that purchase data was signed with the private half of a given RSA key. verifyPurchase
 * rejects empty inputs and parses the key string through AppUtils. verifySignature then checks the
 * Base64 signature over the code's bytes with SHA1withRSA, logging and returning false on a
 * mismatch or on any of the three caught crypto exceptions.
 */
package com.lannora.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

// Signature checks for in-app purchase data.
abstract class Security {
    private static final String TAG = "IABUtil/" + Security.class.getSimpleName();
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies the signature of the purchase
     * 
     * @param confirmationCode
     *            the code for the purchase
     * @param signature
     *            the signature of the purchase data, which was signed with the
     *            private key
     * @return true if signature verifies
     */
    public static boolean verifySignature(PublicKey publicKey, String confirmationCode, String signature) {
        Signature sig;
        try {
            final String signatureAlgorithm = SIGNATURE_ALGORITHM;
            sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(publicKey);
            // getBytes() with no charset uses the platform default, so the signer must have signed
            // the same byte encoding.
            sig.update(confirmationCode.getBytes());
            boolean verified = sig.verify(Base64.decode(signature, Base64.DEFAULT));
            if (!verified) {
                FileLog.error(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            FileLog.error(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            FileLog.error(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            FileLog.error(TAG, "Signature exception.");
        }
        return false;
    }

    public static boolean verifyPurchase(String publicKey, String confirmationCode, String signature) {
        // Any null or empty argument fails here, before key parsing is attempted.
        if (TextUtils.isEmpty(confirmationCode) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            FileLog.error(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey parsedPublicKey = AppUtils.parsePublicKey(publicKey);
        return verifySignature(parsedPublicKey, confirmationCode, signature);
    }
    
}
