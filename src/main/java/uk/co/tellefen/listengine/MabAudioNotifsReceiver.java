package uk.co.tellefen.listengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the buttons of the audio notification and passes them on to the app as its playback
 * broadcasts; previous, which has no broadcast, goes straight to the player.
 */
public class MabAudioNotifsReceiver extends BroadcastReceiver {

    public static final String playAction = "uk.co.tellefen.listengine.NOTIF_AUDIO_PLAY";
    public static final String pauseAction = "uk.co.tellefen.listengine.NOTIF_AUDIO_PAUSE";
    public static final String nextAction = "uk.co.tellefen.listengine.NOTIF_AUDIO_NEXT";
    public static final String prevAction = "uk.co.tellefen.listengine.NOTIF_AUDIO_PREV";
    /** The notification's id, as a string. */
    public static final String idExtraKey = "NOTIF_AUDIO_ID";
    public static final String EXTRA_ITEM_ID = idExtraKey;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String broadcast = null;
        if (playAction.equals(action)) {
            broadcast = MabBaseActivity.actionAudioPlay;
        } else if (pauseAction.equals(action)) {
            broadcast = MabBaseActivity.actionAudioPause;
        } else if (nextAction.equals(action)) {
            broadcast = MabBaseActivity.actionAudioNext;
        } else if (prevAction.equals(action)) {
            AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
            if (player != null) {
                player.playPrevious();
            }
        }
        if (broadcast != null) {
            Intent appBroadcast = new Intent(broadcast);
            appBroadcast.setPackage(context.getPackageName());
            appBroadcast.putExtra(idExtraKey, intent.getStringExtra(idExtraKey));
            context.sendBroadcast(appBroadcast);
        }
    }
}
