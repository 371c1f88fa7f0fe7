/*
 * Builds the confirmation for entering or leaving the mode on top of ChoiceDialogBase. The
 * constructor picks the positive label from req and resolves two text colors from tablet and
 * theme, then updateView sets the title and one of two inflated views. For entering, the view
 * lists info strings as dotted rows, adding one when isDocomoFeature is set. It ends with a line
 * whose text depends on isShowUsageTime, hidden on Japan models. show() delegates to
 * ChoiceDialogBase and keeps the result for dismiss(int), which stores the cause, may send a
 * survey broadcast and closes the dialog.
 */
package com.sec.android.emergencymode.dialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.feature.FloatingFeature;
import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.EmergencyDialogHandler;
import com.sec.android.emergencymode.service.R;
import com.sec.android.emergencymode.util.Feature;

import java.util.ArrayList;

/**
 * Confirmation for entering the mode (req true) or leaving it (req false). The result is reported
 * only through the static DISMISS_CAUSE: ACCEPT for the positive button, CANCEL for No, and 0 until
 * one is pressed.
 */
public class EmergencyChoiceDialog extends ChoiceDialogBase {

    private static final String TAG = "EmergencyChoiceDialog";
    private boolean reqState;
    private Context mContext;
    private AlertDialog dialog;
    protected int theme;
    protected boolean isDarkTheme;
    protected boolean isTablet;

    /**
     * This field is static, so all instances share it; each constructor resets it to 0 and the
     * latest dismiss(int) overwrites it.
     */
    public static int DISMISS_CAUSE = 0;
    protected int colorTextMain;
    protected int colorTextEM;

    public EmergencyChoiceDialog(final Context context, boolean req, int theme, boolean isTablet) {
        super(context, theme);
        mContext = context;
        this.theme = theme;
        // Starts true and is cleared below for any theme other than THEME_DEVICE_DEFAULT_DARK, so
        // only that exact theme counts as dark.
        this.isDarkTheme = true; // default
        this.isTablet = isTablet;
        reqState = req;
        DISMISS_CAUSE = 0;
        int ok_str;

        if (theme != AlertDialog.THEME_DEVICE_DEFAULT_DARK) {
            isDarkTheme = false;
        }

        // req true labels the positive button with the enable string and false with the disable
        // string; the click passes ACCEPT either way.
        if (reqState) {
            ok_str = R.string.enable;
        } else {
            ok_str = R.string.disable;
        }

        setPositiveButton(
                ok_str,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Elog.d(TAG, "User agreed. Enter Emergency Mode.");
                        dismiss(EmergencyDialogHandler.ACCEPT);
                    }
                }
        );
        setNegativeButton(
                android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Elog.d(TAG, "User disagreed.");
                        dismiss(EmergencyDialogHandler.CANCEL);
                    }
                }
        );

        Resources res = context.getResources();

        // Tablets and the dark phone theme use one color for both the header and the list rows;
        // only the light phone theme gives the rows (colorTextEM) a separate info color.
        if (this.isTablet) {
            if (isDarkTheme) {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_dark_tablet);
                colorTextEM = res.getColor(R.color.choicedialog_maintext_dark_tablet);
            }else {
                colorTextMain = res.getColor(R.color.choicedialog_maintext_light_tablet);
                colorTextEM = res.getColor(R.color.choicedialog_maintext_light_tablet);
            }
	} else {
	    if (isDarkTheme) {
        	colorTextMain = res.getColor(R.color.choicedialog_maintext_dark);
		colorTextEM = res.getColor(R.color.choicedialog_maintext_dark);            
	    } else {
                colorTextMain = res.getColor(R.color.choicedialog_em_maintext_light);
		colorTextEM = res.getColor(R.color.choicedialog_em_infotext_light);
	    }
	}

        // Must come after the colors are set, because the header and row views built here read
        // colorTextMain and colorTextEM once, when they are inflated.
        updateView();
    }

    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException("EmergencyChoiceDialog.create(): use show() instead..");
    }

    @Override
    public AlertDialog show()  {
        // ChoiceDialogBase.show() builds and displays the dialog; keeping the return value is what
        // lets dismiss(int) reach it.
        dialog = super.show();
        return dialog;
    }

    public void dismiss(int cause) {
        // The cause is stored before the showing check, so a call on a closed or unshown dialog
        // still overwrites DISMISS_CAUSE but sends no log.
        DISMISS_CAUSE = cause;

        if (dialog != null && dialog.isShowing()) {
            // Logging runs only on the call that closes a visible dialog, so a repeated dismiss
            // does not log twice.
            sendLoggingEnableEmergencyMode(cause);
            dialog.dismiss();
        }
    }

    public void updateView() {
        String title = mContext.getResources().getString(R.string.emergency_mode);

        setTitle(title);

        // req true shows the info list; false shows a single disable message.
        if (reqState) {
            setView(getChoiceDialogView());
        } else {
            setView(getDisableDialogView());
        }
    }

    private View getDisableDialogView() {
	View content;
        TextView messageText;
        String message;

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        content = inflater.inflate(R.layout.emergency_disable_dialog, null);
        messageText = (TextView) content.findViewById(R.id.message);
        message = mContext.getResources().getString(R.string.choice_dialog_emergency_mode_disable_msg);

        messageText.setText(message);
        messageText.setTextColor(colorTextMain);

	return content;        
    }

    private View getChoiceDialogView() {
        // The list order is the display order: info 1 to 4, info 5 only with isDocomoFeature, then
        // info 6. That gives five rows normally and six with isDocomoFeature.
        ArrayList<String> warningString = new ArrayList<String>();
	warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_1));
	warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_2));
        warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_3));
	warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_4));
	if(isDocomoFeature) {
		warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_5));
	}
	warningString.add(mContext.getString(R.string.choice_dialog_emergency_mode_info_6));
    	
	View content;
        View summaryView;

	ImageView imgView;
        TextView warningText;
        TextView warningEnd;
	TextView headerText;
        String header;

	final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        content = inflater.inflate(R.layout.emergency_choice_dialog, null);

        headerText = (TextView) content.findViewById(R.id.header);
        header = mContext.getString(R.string.choice_dialog_emergency_mode_info_header);

        headerText.setTextColor(colorTextMain);
        headerText.setText(header);

         LinearLayout warningView = (LinearLayout) content.findViewById(R.id.warningView);
         for (String str : warningString) {
             // A null entry is skipped and leaves no empty row.
             if (str != null) {
                 summaryView = inflater.inflate(R.layout.emergency_choice_dialog_summary, null);

                 imgView = (ImageView) summaryView.findViewById(R.id.perm_icon);
                 // The dot follows isDarkTheme: the plain drawable for dark, the light one
                 // otherwise.
                 imgView.setImageDrawable(mContext.getResources().getDrawable(
                 isDarkTheme ? R.drawable.safety_popup_list_dot : R.drawable.safety_popup_list_dot_light));
                 warningText = (TextView) summaryView.findViewById(R.id.warning_list);

                 warningText.setTextColor(this.colorTextEM);
                 warningText.setText(str);

                 warningView.addView(summaryView);
             }
         }

         warningEnd = (TextView) content.findViewById(R.id.warningEnd);
         warningEnd.setTextColor(colorTextMain);

         // When isShowUsageTime is false, the end line keeps the text from the layout.
         if(isShowUsageTime) {
             warningEnd.setText(R.string.choice_dialog_upsm_info_end_usage_time);
         }
		
         // This runs after the text is set, so on Japan models the end line is hidden whatever its
         // text.
         if (Feature.isJapanModel()) {
             warningEnd.setVisibility(View.GONE);
         }

	 return content;
    }

    public void sendLoggingEnableEmergencyMode(int cause) {
        // Logged only when enabling, only with cause ACCEPT, and only with the survey feature on.
        // setPackage limits delivery to that one package.
        if( reqState && (cause == EmergencyDialogHandler.ACCEPT) &&
            FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE")) {
            Elog.d(TAG, "sendLoggingEnableEmergencyMode ");

            // The payload carries an app id and a feature code and travels as a Parcelable extra
            // under the key data.
            ContentValues cv = new ContentValues();
            cv.put("app_id", "com.sec.android.emergencymode.service");
            cv.put("feature", "EMEN"); //Emergency Mode

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            broadcastIntent.putExtra("data", cv);
            broadcastIntent.setPackage("com.samsung.android.providers.context");
            mContext.sendBroadcast(broadcastIntent);
        }
    }
}
