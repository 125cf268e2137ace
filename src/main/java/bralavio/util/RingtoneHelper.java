package bralavio.util;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import bralavio.R;

public class RingtoneHelper {

    private static final String TAG = "RingtoneHelper";
    private MediaPlayer audioTrack;
    private Context context;

    public RingtoneHelper(Context context) {
        this.context = context;
    }

    public synchronized void playAudio() {
        // A sound still playing is released first, so its player does not loop on.
        stopAudio();
        audioTrack = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringtone));

        // create() returns null on failure, and then nothing plays.
        if(audioTrack == null) return;

        audioTrack.setVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        // Restarting on completion loops the ringtone until stopAudio() releases and clears the
        // player.
        audioTrack.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                new Thread(
                        () -> {
                            try{
                                // Does not restart once stopAudio() has released this player.
                                synchronized (RingtoneHelper.this) {
                                    if(audioTrack == mp)
                                        mp.start();
                                }
                            }catch (Exception e) {
                                Log.e(TAG, "Error Ringtone");
                            }
                        }
                ).start();
            }
        });
        audioTrack.start();
    }

    public synchronized void playAudioCancelado(){
        stopAudio();
        audioTrack = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cancelar));

        if(audioTrack == null) return;

        audioTrack.setVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        // No completion listener is set here, so the cancel sound plays once.
        audioTrack.start();
    }

    public synchronized void stopAudio() {
        // Acts on whichever sound was started last. A second call does nothing.
        if(audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
