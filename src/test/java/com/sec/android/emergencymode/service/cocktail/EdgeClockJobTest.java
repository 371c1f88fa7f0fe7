/*
 * Sends the panel's update broadcast with a list of cocktail ids, runs the main looper so the
 * manifest receiver handles it, and inflates the views last pushed for an id to read the clock.
 * The first test checks the 12-hour time fields, the date with exactly one bold span over the day,
 * that id 8 gets no views, and that opening the cover hides the clock. The second test checks that
 * repeated updates register the time-tick receiver once and that ticks do not make the pushed
 * views larger.
 */
package com.sec.android.emergencymode.service.cocktail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.android.cover.CoverManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.sec.android.emergencymode.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 10 (issue 12): the edge-panel clock with the flip cover closed and open. */
@RunWith(RobolectricTestRunner.class)
public class EdgeClockJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The views last pushed to the panel, as the edge screen would show them. */
    private View panel(int id) {
        // Applies the stored RemoteViews into a new FrameLayout parent, so the result can be
        // searched with findViewById like a real layout.
        return SlookCocktailManager.getInstance(app).getCocktailViews(id).apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void clockShownWhileFlipCoverClosedAndHiddenWhenOpened() {
        // The 12-hour setting makes the hour format "hh:" and keeps the AM/PM field visible, as
        // the assertions expect.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        CoverManager.setCover(app, 1, false);
        // The panel's update broadcast, delivered to the manifest receiver.
        app.sendBroadcast(new Intent("com.samsung.android.cocktail.action.COCKTAIL_UPDATE")
                .putExtra("cocktailIds", new int[] {7, 8}));
        // Broadcasts are delivered on the main looper, so nothing is pushed until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        View clock = panel(7);
        long now = System.currentTimeMillis();
        Locale locale = Locale.getDefault();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.gadget_clock).getVisibility());
        // Expected values are formatted with the default locale, the same locale the app formats
        // with on the host.
        assertEquals(new SimpleDateFormat("hh:", locale).format(now), text(clock, R.id.panel_table_mode_time_hour));
        assertEquals(new SimpleDateFormat("mm", locale).format(now), text(clock, R.id.panel_table_mode_time_minute));
        assertEquals(new SimpleDateFormat("a", locale).format(now), text(clock, R.id.panel_table_mode_time_ampm));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.panel_table_mode_time_ampm).getVisibility());
        assertEquals(new SimpleDateFormat("EEE, d MMM", locale).format(new Date(now)),
                text(clock, R.id.panel_table_mode_calendar));
        CharSequence date = ((TextView) clock.findViewById(R.id.panel_table_mode_calendar)).getText();
        String day = new SimpleDateFormat("d", locale).format(now);
        // The date text is expected to carry exactly one StyleSpan, bold, covering only the
        // day-of-month digits.
        StyleSpan[] bold = ((Spanned) date).getSpans(0, date.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(day, date.subSequence(((Spanned) date).getSpanStart(bold[0]), ((Spanned) date).getSpanEnd(bold[0])).toString());
        // Only id 8 appears in the broadcast besides 7, yet nothing is pushed for it, so its
        // lookup returns null.
        assertNull(SlookCocktailManager.getInstance(app).getCocktailViews(8));

        CoverManager.setCover(app, 1, true);
        // Opening the cover pushes new views for id 7 by itself, with no further update broadcast,
        // and the clock container is hidden.
        assertEquals(View.GONE, panel(7).findViewById(R.id.gadget_clock).getVisibility());
    }

    /**
     * Measures the pushed RemoteViews by their parcel size; recycle returns the parcel to the pool
     * after the size is read.
     */
    private int pushedBytes() {
        Parcel parcel = Parcel.obtain();
        SlookCocktailManager.getInstance(app).getCocktailViews(7).writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void repeatedUpdatesAndTicksNeitherRegisterAgainNorGrowThePanel() {
        CoverManager.setCover(app, 1, false);
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("com.samsung.android.cocktail.action.COCKTAIL_UPDATE")
                    .putExtra("cocktailIds", new int[] {7}));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After two update broadcasts, exactly one registered receiver listens for TIME_TICK.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_TIME_TICK)).count());

        int first = pushedBytes();
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The size after three ticks must equal the first size. If each tick added actions to the
        // earlier views instead of replacing them, the size would grow.
        assertEquals(first, pushedBytes());
    }
}
