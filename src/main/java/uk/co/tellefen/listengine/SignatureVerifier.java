/*
 * Checks that signed purchase data carries a valid RSA signature. verifyPurchase rebuilds the
 * public key from the product catalog on each call and rejects missing input. It then decodes the
 * Base64 X.509 key and verifies the Base64 signature with SHA1withRSA. Failures are logged under
 * one tag and yield false, except a missing algorithm, which is rethrown as RuntimeException.
 */
package uk.co.tellefen.listengine;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {

    static private String publicKey="";

    public static boolean verifyPurchase(String signedData, String signature) {

        // The key is decoded again on each call and kept in the shared static field.
        publicKey= AppUtils.decodeKey(ProductCatalog.getEncodedKey(AppContextProvider.getAppContext()), ProductCatalog.getKeyMask());

        // If any of the three inputs is null or empty, the method returns false before any crypto
        // classes are used.
        if(TextUtils.isEmpty(signedData) ||  TextUtils.isEmpty(publicKey) ||  TextUtils.isEmpty(signature) )
        {
            Log.w("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }
        else {

             try {
                 // A key that cannot be parsed arrives as IOException and falls through to the
                 // final false.
                 PublicKey key = decodePublicKey(publicKey);
                 return verifySignature(key, signedData, signature);
             } catch (IOException e) {
                 /*
                  * returns false just below
                  */
                 Log.e("IABUtil/Security", "Error generating PublicKey from encoded key: " + e.getMessage());
             }
         }

        return false;
    }

    private static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // A malformed key string makes Base64.decode throw IllegalArgumentException, which
            // neither method catches, so it propagates out of verifyPurchase.
            byte[] decodedKey =  Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("IABUtil/Security", msg);
            // An invalid key spec becomes an IOException so the caller can log it and return
            // false.
            throw new IOException(msg);
        }
    }

    private static Boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes =  Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            // A well-formed but non-matching signature gives false here; key and signature
            // exceptions are logged and also end in false.
            if(!verifier.verify(signatureBytes)) {
                Log.w("IABUtil/Security", "Signature verification failed...");
                 return false;
            } else {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        }

        return false;
    }

}
