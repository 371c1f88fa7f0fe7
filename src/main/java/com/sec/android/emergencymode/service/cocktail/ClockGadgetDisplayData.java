/*
 * Holds the locale used to format the clock and date in one shared instance created at class load;
 * it starts as the default locale and changes only through setLocale.
 */
package com.sec.android.emergencymode.service.cocktail;

import java.util.Locale;

public class ClockGadgetDisplayData {
    private static ClockGadgetDisplayData sInstance = new ClockGadgetDisplayData();

    private Locale currentLocale = Locale.getDefault();

    public static ClockGadgetDisplayData getInstance() {
        return sInstance;
    }

    public void setLocale(Locale locale) {
        this.currentLocale = locale;
    }

    public Locale getCurrentLocale() {
        return this.currentLocale;
    }
}
