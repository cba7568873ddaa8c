package app.calendar;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.Toast;

import com.calvotix.cyderen.R;

import java.util.HashMap;
import java.util.Locale;

/*
* A text-to-speach engine
* */
public class Speech {
    public static TextToSpeech tts;
    public static AudioManager audioManager;
    public static Toast volumeToast;
    public static boolean ttsReady;

    /**
     * Each construction replaces the shared static engine, audio manager and toast, and shuts the
     * previous engine down. speak needs an instance to have been created first.
     */
    public Speech(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volumeToast = Toast.makeText(context, R.string.add_volume, Toast.LENGTH_SHORT);
        volumeToast.setGravity(Gravity.TOP, 0, 120);

        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Set asynchronously; until this callback runs, isLanguageAvailable and speak
                // return false.
                ttsReady = (status == TextToSpeech.SUCCESS);
            }
        });
    }

    public static boolean isLanguageAvailable(Locale locale){
        return locale != null && ttsReady && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
    }

    public static TextToSpeech getTts() {
        return tts;
    }

    public static boolean speak(Locale locale, String text) {
        // A muted music stream shows the volume toast instead of speaking, and the method returns
        // false.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            volumeToast.show();
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceid");

            if (ttsReady && tts != null) {
                // setLanguage is called only when the engine's current language differs. It answers
                // with the language, country or variant availability, all of them usable.
                if ((tts.getLanguage() != null && tts.getLanguage().equals(locale)) || (tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE)) {
                    // QUEUE_ADD plays after any speech already queued; all utterances share one
                    // id.
                    if (tts.speak(text, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.SUCCESS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
