// Stand-in for the vendor SDK's edge-panel (cocktail) manager (absent from AOSP), written from
// EmergencyModeCocktailProvider's calls. It keeps a copy of the views last pushed to each panel id
// (the edge screen itself does not exist on the host); the host's part reads them with
// getCocktailViews. A new application (a new run of the device) starts with empty panels.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class SlookCocktailManager {
    private static SlookCocktailManager sInstance;

    private final Context mApp;
    private final Map<Integer, RemoteViews> mPanels = new HashMap<>();

    private SlookCocktailManager(Context app) {
        mApp = app;
    }

    public static synchronized SlookCocktailManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new SlookCocktailManager(app);
        }
        return sInstance;
    }

    public synchronized void updateCocktail(int cocktailId, CocktailInfo info) {
        mPanels.put(cocktailId, info.mViews == null ? null : new RemoteViews(info.mViews));
    }

    /** Host side (launcher, tests): the views last pushed to the panel, or null. */
    public synchronized RemoteViews getCocktailViews(int cocktailId) {
        return mPanels.get(cocktailId);
    }

    public static final class CocktailInfo {
        final RemoteViews mViews;

        private CocktailInfo(RemoteViews views) {
            mViews = views;
        }

        public static final class Builder {
            private final RemoteViews mViews;

            public Builder(RemoteViews views) {
                mViews = views;
            }

            public CocktailInfo build() {
                return new CocktailInfo(mViews);
            }
        }
    }
}
