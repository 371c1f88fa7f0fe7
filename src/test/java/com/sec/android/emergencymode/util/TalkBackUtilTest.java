/*
 * Asks TalkBackUtil to speak an empty string with the music volume at 3. After the engine reports
 * that it started, the volume must still be 3 and the engine must be shut down.
 */
package com.sec.android.emergencymode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** TalkBackUtil gives the media volume back when there is nothing to say. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackUtilTest {
    @Test
    public void emptyTextRestoresTheVolumeAndShutsTheEngineDown() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to a known 3 first, so the check after the call can tell whether
        // it was changed and not put back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        TalkBackUtil.getInstance(app).requestSpeak("");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call its init listener by itself, so the test reports success
        // by hand to run the code after init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(tts).isShutdown());
    }
}
