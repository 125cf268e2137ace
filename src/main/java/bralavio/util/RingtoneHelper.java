/*
 * Plays bundled raw sounds through one shared MediaPlayer. The ringtone loops: on each completion
 * a new thread restarts it. The cancel sound plays once. Every play first releases the previous
 * player through stopAudio(). All three methods synchronize on this instance, and so does the
 * restart thread, so a release and a restart never interleave.
 */
package bralavio.util;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import bralavio.R;

public class RingtoneHelper {

    private static final String TAG = "RingtoneHelper";
    private MediaPlayer mediaPlayer;
    private Context context;

    public RingtoneHelper(Context context) {
        this.context = context;
    }

    public synchronized void playAudio() {
        // A sound still playing is released first, so its player does not loop on.
        stopAudio();
        // MediaPlayer.create returns null when it fails, and then nothing plays.
        mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringtone));

        if(mediaPlayer == null) return;

        // AudioTrack.getMaxVolume() is 1.0, so both channels play at full volume.
        mediaPlayer.setVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // The restart thread takes the instance lock before checking whether this player
                // is still current.
                new Thread(
                        () -> {
                            try{
                                // Does not restart once stopAudio() has released this player.
                                synchronized (RingtoneHelper.this) {
                                    if(mediaPlayer == mp)
                                        mp.start();
                                }
                            }catch (Exception e) {
                                Log.e(TAG, "Error Ringtone");
                            }
                        }
                ).start();
            }
        });
        mediaPlayer.start();
    }

    public synchronized void playAudioCancelado(){
        // Releasing first means the cancel sound replaces a looping ringtone instead of playing
        // over it.
        stopAudio();
        mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cancelar));

        if(mediaPlayer == null) return;

        mediaPlayer.setVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        mediaPlayer.start();
    }

    public synchronized void stopAudio() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field makes a pending restart find a different player and skip it.
            mediaPlayer = null;
        }
    }
}
