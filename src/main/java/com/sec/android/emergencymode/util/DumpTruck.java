/*
 * Keeps an in-memory log of emergency-mode runs and prints it to a PrintWriter for diagnostics.
 * Each run is a RunRecord that holds timestamps for entering, progress finishing, background-work
 * cancel and background-work finish, plus the request details. A record is opened by
 * insertRecStarting or insertRecCancel, and later events are stamped onto the last record or onto
 * the one marked active. The list is capped at one hundred records by evicting the oldest. The
 * insert methods and the printing loop all lock the same object.
 */
package com.sec.android.emergencymode.util;

import android.content.Context;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DumpTruck {

	public static final int NONE = -99; // can't use 0 because 0 is a valid value for some fields
	/**
	 * Cap on listRunRecord, enforced by checkMaxRecord before each new record is added.
	 */
	private static final int NUM_OF_MAX_RECORD = 100;
	protected static final String NONE_OF_DATE = "------------------";
	protected static final String NONE_STRING3 = "---";
	protected static final String NONE_STRING5 = "-----";

	protected Context mContext;
	protected SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	public long createdTimeService = 0;
	public ArrayList<RunRecord> listRunRecord = new ArrayList<RunRecord>();
	/**
	 * Set by insertRecProgressFinished; background cancel and finish events are stamped here in
	 * preference to the last record.
	 */
	protected RunRecord currentActiveRecord = null;

	/**
	 * Holds NONE until insertStateAtBoot stores 1 or 0.
	 */
	public int valOfSetting = NONE; 
	public int valOfSharedPref = NONE;

	public DumpTruck(Context context) {

		mContext = context;
	}

	public void doDump(PrintWriter writer) {

		int count = 0;
		writer.println("Created time of Service  [" + convertTime(createdTimeService) + "]");

		NumberFormat nf = NumberFormat.getInstance();
		// Pads the row counter, so entry 7 prints as "[007]".
		nf.setMinimumIntegerDigits(3);

		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("Boot : EM Setting [").append(convertNumber(valOfSetting)).append("]");
		sb.append("  EM SharedPref [").append(convertNumber(valOfSharedPref)).append("]");
		sb.append("\n");
		writer.println(sb.toString());

		synchronized (this) {
			for (RunRecord rr : listRunRecord) {
				sb = new StringBuilder();
				sb.append("[").append(nf.format(count++)).append("]");
				sb.append(" enter[").append(convertTime(rr.enterTime)).append("]");
				sb.append(" progressFin[").append(convertTime(rr.progressFinishedTime)).append("]");
				sb.append(" cancelBG[").append(convertTime(rr.cancelBGWrokTime)).append("]");
				sb.append(" BGFin[").append(convertTime(rr.bgWorkFinishedTime)).append("]");
				sb.append(" enterType[").append(convertHexNumber(rr.enterType)).append("]"); // hex
				sb.append(" EnableRQ[").append(rr.isEnableRequest).append("]");
				sb.append(" skipDialog[").append(rr.isSkipDialog).append("]");
				sb.append(" notifyReason[").append(convertNumber(rr.notifyReason)).append("]");

				writer.println(sb.toString());
			}
		}
	}

	protected String convertTime(long value) {

		// Zero or negative times print as dashes, so unset timestamps in a record show as
		// "------------------".
		return (value <= 0) ? NONE_OF_DATE : sdf.format(new Date(value));
	}

	protected String convertNumber(int value) {

		return (value == NONE) ? NONE_STRING3 : Integer.toString(value);
	}

   protected String convertHexNumber(int value) {

	   // For example, 255 prints as "0xff" and NONE prints as "-----".
	   return (value == NONE) ? NONE_STRING5 : "0x" + Integer.toHexString(value);
   }

	/**
	 * When size is already 100, the oldest record is removed so the list stays at 100 after the
	 * add; if that record is the active one, the reference is cleared so that later events do not
	 * stamp an evicted record.
	 */
	protected void checkMaxRecord(int size) {

		if (size >= NUM_OF_MAX_RECORD) {
			RunRecord rr0 = listRunRecord.get(0);
			if (rr0 == currentActiveRecord) {
				currentActiveRecord = null;
			}
			listRunRecord.remove(0);
		}
	}

	/**
	 * With newRecord false, the last record is reused; a new one is created only when the list is
	 * empty or newRecord is true. Every shown caller holds the object's lock.
	 */
	protected RunRecord getRecord(boolean newRecord) {

		RunRecord rr;
		int size = listRunRecord.size();

		if (size > 0 && newRecord == false) {
			rr = listRunRecord.get(size - 1);
		} else {
			checkMaxRecord(size);
			rr = new RunRecord();
			listRunRecord.add(rr);
		}
		return rr;
	}
	
	public synchronized void insertStateAtBoot(boolean valueOfSetting, boolean valueOfSharedPref) {

		this.valOfSetting = (valueOfSetting) ? 1 : 0;
		this.valOfSharedPref = (valueOfSharedPref) ? 1 : 0;
	}

	/**
	 * Each start opens a new record.
	 */
	public synchronized void insertRecStarting(int enterType, boolean aEnableRequest, boolean aIsSkipDialog, int aNotifyReason
												, boolean isAutoRetry, int bgWorkPercent) {

		RunRecord rr = getRecord(true);

		rr.enterTime = System.currentTimeMillis();
		rr.enterType = enterType;
		rr.isEnableRequest = aEnableRequest;
		rr.isSkipDialog = aIsSkipDialog;
		rr.notifyReason = aNotifyReason;
		rr.isAutoRetry = isAutoRetry;
		rr.bgWorkPercent = bgWorkPercent;
	}

	/**
	 * A cancel also opens its own record, with only the time and reason set.
	 */
	public synchronized void insertRecCancel(int reason) {

		RunRecord rr = getRecord(true);

		rr.enterTime = System.currentTimeMillis();
		rr.notifyReason = reason;
	}

	public synchronized void insertCancelBGWork() {

		if (currentActiveRecord != null) {
			currentActiveRecord.cancelBGWrokTime = System.currentTimeMillis();
		} else {
			RunRecord rr = getRecord(false);
			rr.cancelBGWrokTime = System.currentTimeMillis();
		}
	}

	public synchronized void insertRecProgressFinished() {

		RunRecord rr = getRecord(false);

		rr.progressFinishedTime = System.currentTimeMillis();
		currentActiveRecord = rr;
	}

	public synchronized void insertRecBackgroundFinished() {

		if (currentActiveRecord != null) {
			currentActiveRecord.bgWorkFinishedTime = System.currentTimeMillis();
		} else {
			RunRecord rr = getRecord(false);
			rr.bgWorkFinishedTime = System.currentTimeMillis();
		}
	}

	public class RunRecord {

		public long enterTime = 0;
		public long progressFinishedTime = 0;
		public long cancelBGWrokTime = 0;
		public long bgWorkFinishedTime = 0;

		public int enterType = NONE;
		public boolean isEnableRequest = false;
		public boolean isSkipDialog = false;
		public int notifyReason = NONE;

		public boolean isAutoRetry = false;
		public int bgWorkPercent = NONE;
	}
}
