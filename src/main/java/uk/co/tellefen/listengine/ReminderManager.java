/*
 * Chooses which reminder dialog to show from the notepad creation dates stored in ListDatabase. It
 * uses the second date with a 10-day threshold when that date exists; otherwise it uses the first
 * date with a 20-day threshold. Whole days elapsed since that date, compared with the threshold,
 * select the first prompt, the second prompt, the expiry dialog or notifyExpiry. The work runs
 * only for notepad type 999, and the method returns null in every case.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for reminder dialogs based on the notepad creation dates.
 */
public class ReminderManager {
    /**
     * Checks the notepad creation dates and shows the matching reminder dialog.
     * @param context A Context.
     * @param notepadType Type of notepad
     * @return Always null.
     */
    public static AlertDialog showRatingReminder(Context context, int notepadType) {
            // The gate reads the global notepad type from AppContextProvider, not the notepadType
            // argument, which is only passed on to the prompts.
            if (AppContextProvider.getNotepadType() == 999) {
                long numberOfDays = -1;
                int daysFromFirstCreation = 20;
                long reminderDays = 0;
                ListDatabase listDatabase = new ListDatabase(context);
                listDatabase.openDatabase();
                String firstCreationDate = listDatabase.getNotepadFcreatedDatetime();
                String secondCreationDate = listDatabase.getNotepadScreatedDatetime();

                // With no first creation date, numberOfDays stays -1 and the code falls straight
                // through to the first prompt.
                if (firstCreationDate != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
                    Date today = new Date();
                    Date lastDate;
                    String date = firstCreationDate;

                    if (secondCreationDate != null) {
                        date = secondCreationDate; // Use the second date if available
                    }
                    try {
                        lastDate = simpleDateFormat.parse(date);
                        if (secondCreationDate != null) {
                            // The 10-day threshold applies only after a successful parse; on a
                            // parse failure it stays 20.
                            daysFromFirstCreation = 10;
                        }
                        long diffTime = today.getTime() - lastDate.getTime();
                        // Divides by 86,400,000 ms per day, and integer division truncates toward
                        // zero. A date half a day in the future gives 0, not -1, so it counts as
                        // created today.
                        numberOfDays = diffTime / (24 * 60 * 60 * 1000);

                        // Overshoot is folded into reminderDays and numberOfDays becomes 0. For
                        // example, a first date 25 days old gives reminderDays 5, and a date 3
                        // days in the future gives 3.
                        if (numberOfDays > daysFromFirstCreation || numberOfDays < 0) {
                            if (numberOfDays < 0) {
                                reminderDays = numberOfDays * -1;
                            }
                            else {
                                reminderDays = numberOfDays - daysFromFirstCreation;
                            }

                            numberOfDays = 0;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                        // A parse failure with a first date present reaches the final branch as
                        // notifyExpiry(20 - (-1)), that is 21.
                        numberOfDays = -1;
                    }
                }

                // Only a missing first date leads to the first prompt; a parse failure does not.
                if (numberOfDays == -1 && firstCreationDate == null) {
                    showFirstPrompt(context, notepadType);
                }
                else if (numberOfDays == 0 && reminderDays > 0) {
                    if (secondCreationDate != null) {
                        showExpiryDialog(context, reminderDays);
                    }
                    else {
                        showSecondPrompt(context, notepadType);
                    }
                }
                else {
                    // Within the threshold the remaining days are passed on; for example, a first
                    // date 12 days old gives notifyExpiry(8), and one made today gives 20.
                    notifyExpiry(context, daysFromFirstCreation - numberOfDays);
                }

                // Reached after a ParseException as well, since that exception is caught above.
                listDatabase.closeDatabase();
            }

        return null;
    }

    /**
     * Displays a first message prompt.
     * @param context A Context.
     * @param notepadType Type of Notepad
     * @return The dialog object
     */
    @SuppressWarnings("UnusedParameters")
    private static AlertDialog showFirstPrompt(final Context context, int notepadType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        return alert.show();
    }

    /**
     * Displays a second message prompt.
     * @param context A Context.
     * @param notepadType Type of Notepad
     * @return The dialog object
     */
    @SuppressWarnings("UnusedParameters")
    private static AlertDialog showSecondPrompt(final Context context, int notepadType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        return alert.show();
    }

    @SuppressWarnings("UnusedParameters")
    private static AlertDialog showExpiryDialog(final Context context, long reminderDays) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        return alert.show();
    }

    private static void notifyExpiry(Context context, long daysUntilExpiry) {
    }
}
