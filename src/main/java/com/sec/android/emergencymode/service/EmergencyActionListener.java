/*
 * Declares the callbacks that report whether an emergency action was accepted, cancelled or
 * completed.
 */
package com.sec.android.emergencymode.service;

import android.content.Intent;

public interface EmergencyActionListener {
    public void onAccept(boolean isSuccess, Intent onSuccessIntent);
    public void onCancel();
    public void onComplete(boolean isSuccess);
}
