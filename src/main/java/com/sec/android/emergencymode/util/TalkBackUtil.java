/*
 * Speaks a text once through a lazily created TextToSpeech engine on the music stream at full
 * volume, then tears everything down. A single shared instance holds the engine, the pending text
 * and the volume saved before speaking. requestSpeak creates the engine and stores the text, and
 * onInit sets the language and then calls speak. The progress listener calls onDestroy when the
 * tagged utterance finishes or fails. onDestroy restores the saved volume, shuts down the engine
 * and clears the shared instance. isTalkBackEnabled is a separate static check of the enabled
 * accessibility services.
 */
package com.sec.android.emergencymode.util;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.sec.android.emergencymode.Elog;

import java.util.HashMap;
import java.util.Locale;

public class TalkBackUtil implements TextToSpeech.OnInitListener {
	private static final String TAG = "TalkBackUtils";
	/**
	 * Utterance id attached in speak; the listener reacts only to callbacks carrying it.
	 */
	private static final String END_OF_SPEECH = "TTS_END";
	
	/**
	 * Cleared by onDestroy, so the next getInstance builds a fresh object.
	 */
	private static TalkBackUtil mInstance = null;
	private TextToSpeech mTTS;
	private AudioManager mAudioManager;
	private AccessibilityManager mAccessibilityManager;
	private Context mContext;
	private String text;
	/**
	 * Stays 0 until speak first saves a volume; onDestroy writes back whatever value it holds.
	 */
	private int oldVolumeLevel;

	private final UtteranceProgressListener mProgressListener =
		new UtteranceProgressListener() {
			@Override
			public void onDone(String utteranceId) {
				if(utteranceId.equals(END_OF_SPEECH)) {
					Elog.v(TAG, "TTS speaking is done!!!");
					onDestroy();
				}
			}

			@Override
			public void onError(String utteranceId) {
				if(utteranceId.equals(END_OF_SPEECH)) {
					Elog.d(TAG, "Error occured during TTS speaks!!!");
					onDestroy();
				}
			}

			@Override
			public void onStart(String utteranceId) {
				Elog.v(TAG, "TTS speaks now!!!");
			}
	};

	private TalkBackUtil(Context context) {
		Elog.d(TAG, "TalkBackUtil instance create!!");
		mContext = context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The context is used only when an instance is created; later calls get the existing object
	 * regardless of the context passed.
	 */
	public static TalkBackUtil getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new TalkBackUtil(context);
		}
		return mInstance;
	}

	/**
	 * Engine start-up is asynchronous, so the text is stored here and spoken from onInit. An
	 * engine that is still speaking has already run onInit, so it speaks the new text at once.
	 */
	public void requestSpeak(String speak) {
		Elog.d(TAG, "requestSpeak.");
		init();
		text = speak;
		if(mTTS.isSpeaking()) {
			speak(text);
		}
	}

	/**
	 * Does nothing if an engine already exists; otherwise the new engine reports back through
	 * onInit.
	 */
	public void init() {
		if(mTTS == null) {
			mTTS = new TextToSpeech(mContext, this);

			mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

			mTTS.setOnUtteranceProgressListener(mProgressListener);
		}	
	}

	public void speak(String text) {
		if(mTTS == null) {
			Elog.d(TAG, "mTTS is null, do not speak!!");
		} else {
			if(mTTS.isSpeaking()) {
				Elog.d(TAG, "isSpeaking is true");
				// Stopping and then speaking again with QUEUE_FLUSH replaces the current speech
				// with the new text.
				mTTS.stop();
			} else {
				// The current volume is saved before raising it, and onDestroy restores it. While
				// speaking it is already raised, so the saved one stays.
				oldVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			String engineTTSDefault = mTTS.getDefaultEngine(); // check the current tts engine.
			Elog.d(TAG, "d_engine " + engineTTSDefault);

			HashMap<String,String> ttsHash = new HashMap<String, String>();
			ttsHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, END_OF_SPEECH);
			// Routes the speech to the music stream, the same stream whose volume was raised.
			ttsHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(AudioManager.STREAM_MUSIC));

			// Null or empty text queues nothing, so no listener callback will run onDestroy; it runs
			// here instead.
			if (text != null && text.length() > 0) {
				mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, ttsHash);
			} else {
				onDestroy();
			}
		}
	}

	/**
	 * Returns false whenever the accessibility manager has not been fetched, which is before init
	 * or after onDestroy.
	 */
	private boolean isAccessibilityEnabled() {
		if(mAccessibilityManager != null) {
			return mAccessibilityManager.isEnabled();
		}
		return false;
	}

	@Override
	public void onInit(int status) {
		if(mTTS != null && status == TextToSpeech.SUCCESS) {
			int result = mTTS.isLanguageAvailable(Locale.getDefault());
			// Example: a default locale reported as LANG_AVAILABLE is used as it is;
			// LANG_COUNTRY_AVAILABLE leaves the language unchanged; any other result switches to
			// US English.
			if (result == TextToSpeech.LANG_AVAILABLE) {
				mTTS.setLanguage(Locale.getDefault());
			} else if (mTTS.isLanguageAvailable(Locale.getDefault()) != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
				mTTS.setLanguage(Locale.US);
			}

			// Falls back to US English if the engine still reports no language.
			if(mTTS.getLanguage() == null) {
				mTTS.setLanguage(Locale.US);
			}

			Elog.d(TAG, "init Success!!");
			// Speaks the text stored by requestSpeak.
			speak(text);
		} else if(status == TextToSpeech.ERROR){
			Elog.d(TAG, "Do not init TTS!!");
			// The failed engine is released, so the next request creates a new one.
			if(mTTS != null) {
				mTTS.shutdown();
				mTTS = null;
			}
		}
	}

	/**
	 * Also used as the end-of-speech handler, so one spoken text consumes the whole instance.
	 */
	public void onDestroy() {
		Elog.d(TAG, "TTS Destroy.");
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolumeLevel, 0);
		if(mTTS!= null) {
			mTTS.setOnUtteranceProgressListener(null);
			mTTS.stop();
			mTTS.shutdown();
			mTTS = null;
		}
		mInstance = null;
		mAccessibilityManager = null;
	}

	public static boolean isTalkBackEnabled(Context context) {
		// The setting is a colon-separated list of flattened component names, for example
		// "pkg/pkg.Svc:other/other.Svc".
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		if(context == null) return false;
		String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if(settingValue == null) {	
			settingValue = "";
		}
		splitter.setString(settingValue);

		while(splitter.hasNext()) {
			ComponentName enabledService = ComponentName.unflattenFromString(splitter.next());
			// Returns true only when an entry's package is one of the two TalkBack packages and
			// the full setting also contains that package's TalkBackService component.
			if(enabledService != null && ("com.google.android.marvin.talkback".equals(enabledService.getPackageName()) && settingValue.contains("com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"))) {
				return true;
			} else if(enabledService != null && ("com.samsung.android.app.talkback".equals(enabledService.getPackageName()) && settingValue.contains("com.samsung.android.app.talkback/com.samsung.android.app.talkback.TalkBackService"))) {
				return true;
			}
		}

		return false; 
	}
}
