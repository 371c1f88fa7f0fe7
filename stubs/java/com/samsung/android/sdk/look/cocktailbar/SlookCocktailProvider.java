// Stand-in for the vendor SDK's edge-panel (cocktail) provider base class (absent from AOSP),
// written from EmergencyModeCocktailProvider. A BroadcastReceiver: the update broadcast
// "com.samsung.android.cocktail.action.COCKTAIL_UPDATE" with the panel ids in the int-array extra
// "cocktailIds" is handed to onUpdate; other actions are left to the subclass.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SlookCocktailProvider extends BroadcastReceiver {
    private static final String ACTION_COCKTAIL_UPDATE = "com.samsung.android.cocktail.action.COCKTAIL_UPDATE";
    private static final String EXTRA_COCKTAIL_IDS = "cocktailIds";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_COCKTAIL_UPDATE.equals(intent.getAction())) {
            onUpdate(context, SlookCocktailManager.getInstance(context),
                    intent.getIntArrayExtra(EXTRA_COCKTAIL_IDS));
        }
    }

    /** Called with the panels to draw; subclasses push their views through cocktailManager. */
    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
    }
}
