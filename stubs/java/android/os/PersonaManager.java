// Stand-in for the vendor framework's container (persona) manager (absent from AOSP), written from
// the app's one call. The host has no "persona" system service, so getSystemService returns null
// and the app takes its "no manager" path; this class exists so that code compiles.
package android.os;

import android.content.Context;
import android.content.Intent;

public class PersonaManager {
    private final Context mContext;

    public PersonaManager(Context context) {
        mContext = context;
    }

    /** Brings up the home screen of the given user. */
    public void launchPersonaHome(int userId) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivityAsUser(home, UserHandle.of(userId));
    }
}
