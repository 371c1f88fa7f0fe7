/*
 * Shows a countdown confirmation for entering the mode, built on a timer view inflated from a
 * layout. The view holds the remaining time as mm:ss and a warning message, and both use the
 * locale's digits when the locale starts with ar. The constructor builds the view and a Handler
 * whose messages drive the countdown. show() creates the dialog, acquires the wake lock, sets the
 * window type and sends the first tick. Each tick vibrates on even counts, speaks the warning once
 * at the start through TalkBackUtil, and updates the label.
 */
package com.sec.android.emergencymode.dialog;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.EmergencyDialogHandler;
import com.sec.android.emergencymode.service.R;
import com.sec.android.emergencymode.util.TalkBackUtil;
import com.sec.android.emergencymode.util.WakeLockUtil;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Countdown dialog. After show() it ticks once a second from expiredTime down to zero and then
 * dismisses itself with cause ACCEPT. The No button stops it with cause CANCEL. DISMISS_CAUSE is
 * static, so it holds the cause of the most recent dialog of this class.
 */
public class EmergencyAutoTimerDialog extends AlertDialog.Builder {

	private static final String TAG = "EmergencyAutoTimerDialog";

	private Handler mTimerHandler;
	private Context mContext;
	private TextView remainTime;
	private TextView warningMsg;
	private boolean mIsDarkTheme;
    private boolean mIsTablet;
	private int time;
	private int reqTime;
	/**
	 * Each constructor resets this to 0, so until the newest dialog is dismissed a reader sees 0
	 * rather than the previous dialog's cause.
	 */
	public static int DISMISS_CAUSE = 0;
	private AlertDialog dialog;
	private Vibrator mVibrator;
	
	private TalkBackUtil mTalkbackUtil;
	private ImageView mSandIcon;
    private int mTextColor;
	

	public EmergencyAutoTimerDialog(Context context, int theme, boolean isTablet) {
		this(context, context.getString(R.string.timer_dialog_emergency_mode_info_fmm), 60, theme, isTablet);
	}

	public EmergencyAutoTimerDialog(Context context, String info_string, int theme, boolean isTablet) {
		this(context, info_string, 60, theme, isTablet);
	}

	public EmergencyAutoTimerDialog(Context context, String info_string, int expiredTime, int theme, boolean isTablet) {
		super(context, theme);

		// Any theme other than THEME_DEVICE_DEFAULT_DARK counts as light; this decides both the
		// sand icon and the text colors.
		mIsDarkTheme = (theme == AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		mContext = context;
		mIsTablet = isTablet;
		time = expiredTime;
		// reqTime keeps the starting count so the first tick can be recognised and the warning
		// spoken only then.
		reqTime = time;
		mTalkbackUtil = TalkBackUtil.getInstance(mContext);
		LayoutInflater inflater;
		View ChildView;
		setCancelable(false);
		DISMISS_CAUSE = 0;
        // Must run after mIsDarkTheme and mIsTablet are set, since it picks the color from both;
        // the TextViews below then read mTextColor.
        setTextColor();

		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// ticks are handled on that thread.
		mTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Trace with expiredTime 60: the first tick comes 1 s after show(), sees 60,
				// vibrates because 60 is even, speaks the warning, shows 00:59 and reschedules. At
				// time 1 it shows 00:00 and schedules a last message after 100 ms, which finds 0
				// and dismisses with ACCEPT. That makes 30 vibrations (60, 58, ..., 2) over about
				// 60.1 s.
				if (time == 0) {
					if(dialog != null){
						dismiss(EmergencyDialogHandler.ACCEPT);
					}
				} else {
					// Vibration errors are only logged, so the countdown keeps running.
					try {
						if (time % 2 == 0) {
							mVibrator.vibrate(700);
						}
					} catch (Exception e) {
						Elog.d(TAG, "Vibrate Exception : " + e);
					}
					
					if(time == reqTime && mTalkbackUtil != null){
						mTalkbackUtil.requestSpeak(warningMsg.getText().toString());
					}
						
					// The label is set after the decrement, so 00:00 appears about 100 ms before
					// the dialog closes.
					time--;
					remainTime.setText(getTimeString(time));
					if (time==0){
						mTimerHandler.sendEmptyMessageDelayed(0, 100);
					}else{
						mTimerHandler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			}	
		};
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
 		ChildView = inflater.inflate(R.layout.emergency_timer_dialog, null);

		remainTime = (TextView)ChildView.findViewById(R.id.time);
		remainTime.setTextColor(mTextColor);
		warningMsg = (TextView)ChildView.findViewById(R.id.warning_message);
		warningMsg.setTextColor(mTextColor);
		
		remainTime.setText(getTimeString(time));
		
		warningMsg.setText(getWarningStringConsideringArabic(info_string));

		// On the dark theme the layout's own sand icon is kept; only the light theme swaps in the
		// light drawable.
		if (!mIsDarkTheme) {
			mSandIcon = (ImageView) ChildView.findViewById(R.id.sand_icon);
			mSandIcon.setImageResource(R.drawable.safety_popup_ic_sandglass_light);
		}

		setTitle(R.string.enable_emergency_mode);
		setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(mTimerHandler != null ){
							// Pending ticks are removed first. Otherwise a queued tick could still
							// reach zero and call dismiss(ACCEPT), overwriting cause CANCEL.
							mTimerHandler.removeCallbacksAndMessages(null);
						}
						dismiss(EmergencyDialogHandler.CANCEL);
					}
				}
		);
		setView(ChildView);
	}

    private void setTextColor() {
        Resources res = mContext.getResources();

        if (mIsTablet) {
            if (mIsDarkTheme) {
                mTextColor = res.getColor(R.color.choicedialog_maintext_dark_tablet);
            } else {
                mTextColor = res.getColor(R.color.choicedialog_maintext_light_tablet);
            }
        } else {
            if (mIsDarkTheme) {
                mTextColor = res.getColor(R.color.choicedialog_maintext_dark);
            } else {
                mTextColor = res.getColor(R.color.choicedialog_maintext_light);
            }
        }
    }

	@Override
	public AlertDialog create() {
		throw new UnsupportedOperationException("EmergencyAutoTimerDialog.create(): use show() instead..");
	}

	/**
	 * Display the time with arabic digit when a language is Arabic
	 * 
	 * @param time
	 *            remaining seconds
	 * @return time in 00:00 format
	 */
	private String getTimeString(int time) {
		String formatedTimeString = "";
		// Example: 75 gives min 1 and sec 15, so "0" + "1" and "15" make 01:15; 600 gives 10:00;
		// 6000 or more gives three minute digits. The padding zero goes through the same locale
		// formatting as the other digits.
		int min = time / 60;
		int sec = time % 60;
		String delimiter = ":";
		String minute = "";
		String second = "";

		if (min < 10) {
			minute = getStringFromNumberConsideringArabic(0);
		}

		if (sec < 10) {
			second = getStringFromNumberConsideringArabic(0);
		}

		minute += getStringFromNumberConsideringArabic(min);
		second += getStringFromNumberConsideringArabic(sec);

		formatedTimeString = minute + delimiter + second;

		return formatedTimeString;
	}

	/**
	 * Display only warning message, which have 60 sec fixed now, with arabic
	 * digit when a language is Arabic
	 * 
	 * @param warning_str
	 *            SubString format
	 * @return
	 */
	private String getWarningStringConsideringArabic(String warning_str) {
		// A locale string such as ar_EG matches. Every "60" in the message is then replaced with
		// 60 formatted for the locale; read as a regular expression, the pattern matches only
		// those literal digits.
		if (Locale.getDefault().toString().startsWith("ar")) {
			String old_time = "60"; // default is 60 sec

			NumberFormat arabic = NumberFormat.getNumberInstance(Locale.getDefault());
			String new_time = arabic.format(60);

			return warning_str.replaceAll(old_time, new_time);
		}

		return warning_str;
	}

	/**
	 * Display a number in arabic digit when a language is Arabic
	 * 
	 * @param number
	 * @return
	 */
	private String getStringFromNumberConsideringArabic(int number) {
		String num_arabic_new_str = "";

		// This uses the same ar prefix test as the warning text, so the time and the message
		// follow one digit rule.
		if (Locale.getDefault().toString().startsWith("ar")) {
			NumberFormat arabic = NumberFormat.getNumberInstance(Locale.getDefault());
			num_arabic_new_str = arabic.format(number);
		} else {
			num_arabic_new_str = String.valueOf(number);
		}

		return num_arabic_new_str;
	}
	

	@Override
	public AlertDialog show() {
		// The builder's own create() is called because this class's create() throws.
		dialog = super.create();
		KeyguardManager kgm = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

		mVibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

		WakeLockUtil mWakelockUtil = WakeLockUtil.getInstance(mContext);
		// The wake lock is acquired through the shared WakeLockUtil instance before the dialog is
		// shown; in this code its releaseWakeLock is called from ChoiceDialogBase.show().
		mWakelockUtil.acquireWakeLock();
		if (kgm != null && kgm.isKeyguardLocked()) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		if (!mContext.getResources().getBoolean(17956884)) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// The first tick is sent after the dialog is showing and one second later, so the starting
		// count stays on screen for a full second.
		mTimerHandler.sendEmptyMessageDelayed(0, 1000);
		return dialog;
	}
	
	public void dismiss(int cause){
		// The cause is stored before the showing check, so it is recorded even when the dialog has
		// already closed.
		DISMISS_CAUSE = cause;
		if(mTalkbackUtil != null){
			// TalkBackUtil.onDestroy runs on every call, including repeated ones.
			mTalkbackUtil.onDestroy();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
