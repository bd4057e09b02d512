/*
 * Builds and checks a 10-character code that ties an auth key to a user's UUID stored in
 * ListDatabase. generateAuthCode stores its result for getGeneratedCode. verifyAuthCode uses the
 * code's own leading digit to re-derive the expected characters and compares them, showing a toast
 * on each failure. Both methods read the UUID through ListDatabase.
 */
package uk.co.tellefen.listengine;

import android.content.Context;

import com.catalistapp.mab.R;

import java.util.Random;

// Generates and verifies short auth codes built from the key and characters of the user's UUID

public class AuthCodeHelper {

    private String authKey = "";
    private String generatedCode = "";
    private long lastCheckTime = 0L;
    private long userId = 0L;

    private static final int[] positionSetA = { 4,  7, 0, 35};
    private static final int[] positionSetB = { 9,  2, 27, 30};
    private static final int[] positionSetC = {19, 28, 34, 25};
    private static final int[] positionSetD = {11, 3,  17, 31};
    private static final int[] positionSetE = {28, 16, 16,  5};

    /**
     * A code's leading digit indexes this array, choosing which four UUID character positions are
     * copied. The highest position is 35, so the UUID string must have at least 36 characters.
     */
    private static final int[][] positionSets =
            {positionSetA, positionSetB, positionSetC, positionSetD, positionSetE};

    /**
     * Parallel to positionSets; the letter sits at index 5 of a code, and verifyAuthCode does not
     * compare it.
     */
    private static final String[] typeLetters = { "G", "S", "L", "X", "B"};

    public AuthCodeHelper(String key, long mabUserId) {
        authKey = key;
        userId = mabUserId;
    }

    protected void generateAuthCode(Context context) {
        ListDatabase db= new ListDatabase(context);
        AppUtils.openDatabase(db, null, null);
        // Uses the userId field given to the constructor, whereas verifyAuthCode looks up the
        // userId passed to it.
        String userUuid = db.getMiniAppUuid(userId);
        db.closeDatabase();
        Random random = new Random();

        int typeIndex = random.nextInt(positionSets.length);
        int[] use = positionSets[typeIndex];

        String preArr = "";
        preArr = String.valueOf(typeIndex);
        // authKey needs at least 4 characters or substring throws. The layout is digit, 4 key
        // characters, letter, then 4 UUID characters. For example, typeIndex 2 gives "2", the
        // first four key characters, "L", then the UUID characters at 19, 28, 34 and 25, 10
        // characters in all, matching codeLength.
        preArr += authKey.substring(0, 4);
        String genCode = preArr + typeLetters[typeIndex];

        String theUuidChar = "";
        for (int i = 0; i < use.length; i++) {
            theUuidChar = userUuid.substring(use[i], use[i] + 1);
            genCode += theUuidChar;
        }

        setGeneratedCode(genCode);

    }

    // If email checking is enabled, this also verifies the email address is correct on the user;
    // if the registered email address on the phone is not the one on the server user, then it is
    // re-assigned so that we will know who we are dealing with later.
    protected boolean verifyAuthCode(Context context, long userId, String authCode, boolean verifyEmail) {
        // Checking the length first keeps the fixed substrings below within range.
        if (authCode == null || authCode.length() != codeLength()) {
            DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_auth_code_failed_msg));
            return false;
        }

        boolean isOk = true;

        ListDatabase db= new ListDatabase(context);
        AppUtils.openDatabase(db, null, null);
        String userUuid = db.getMiniAppUuid(userId);

        // A first character that is not a digit makes Integer.valueOf throw NumberFormatException
        // out of this method. Digits 5 to 9 fail the range check and return false without a toast.
        Integer typeIndex = Integer.valueOf(authCode.substring(0, 1));
        String verifyArr = authCode.substring(0, 5);
        String toCheckUuidChar = authCode.substring(6, 10);

        if (typeIndex >= 0 && typeIndex <= 4) {
            String checkArr1 = verifyArr.substring(1, 5);
            String arrStr = authKey.substring(0, 4);

            if (!checkArr1.equals(arrStr)) {
                isOk = false;
                DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_auth_code_failed_msg));
                db.closeDatabase();
                return false;
            }

            int[] use = positionSets[typeIndex];
            for (int i = 0; i < use.length; i++){
                String theUuidChar = userUuid.substring(use[i], use[i]+1);
                if (!(toCheckUuidChar.substring(i, i + 1).equals(theUuidChar))) {
                    isOk = false;
                    break;
                }
            }
            if (!isOk) {
                DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_auth_code_failed_msg));
                db.closeDatabase();
                return false;
            } else {
                // Check that the user is registered on the server; if the current user's name
                // differs from the stored one, set it here for future use elsewhere.
                if (verifyEmail) {
                    // With verifyEmail, authKey is looked up with findUserByEmail, and a null
                    // result fails. If the current user's name differs from the found user's name,
                    // setUserEmail is called with the found user's remote id and the current
                    // user's name.
                    MabUser theUser = db.findUserByEmail(authKey, userId, false);
                    if (theUser == null) {
                        DialogUtils.showLongToast(context, context.getResources().getString(R.string.mab_auth_uname_failed_msg));
                        db.closeDatabase();
                        return false;
                    }

                    if (!AppContextProvider.getInstance().getCurrentUser().getName().equals(theUser.getName())) {
                        db.setUserEmail(theUser.getRemoteId(), AppContextProvider.getInstance().getCurrentUser().getName());
                    }
                }
                db.closeDatabase();
                return true;
            }

        } else {
            db.closeDatabase();
            return false;
        }
    }

    public String getGeneratedCode() {
        return generatedCode;
    }

    private void setGeneratedCode(String generatedCode) {
        this.generatedCode = generatedCode;
    }

    private int codeLength() {
        return 10;
    }
}
