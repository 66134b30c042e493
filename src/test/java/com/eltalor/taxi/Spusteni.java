/*
 * Prints what the started screen shows after its first header refresh: page URL, status and
 * balance texts, satellite count, the resource name of each header icon, and whether the WebView
 * and both error panels are visible. The local portal is stopped before anything is printed.
 */
package com.eltalor.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltalor.taxi.stubs.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

// Start aplikace (mimo běžné testy): spustí MainActivity tak, jako ji spouští spouštěč telefonu, a vypíše,
// co ukazuje obrazovka po první sekundě. Portál odpovídá ze stand-inu na loopbacku s registrem stubs/ridici.txt;
// s -Dridic=ID je řidič uložen, jako by se už přihlásil.
@RunWith(RobolectricTestRunner.class)
public class Spusteni {
    @Test
    public void spust() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PortalStub portal = new PortalStub(Paths.get("stubs/ridici.txt"));
        // Set before the launcher activity is built so it can take the local portal's address.
        System.setProperty("portal.url", portal.adresa());
        String ridic = System.getProperty("ridic");
        if (ridic != null) {
            app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_registered", true).putString("user_idridice", ridic).commit();
        }
        Intent spousteci = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(spousteci.getComponent().getClassName()).asSubclass(Activity.class), spousteci)
                .setup().get();
        // With a driver stored, it waits at most 100 × 50 ms = 5 s for the first request to reach
        // the portal. Without one, it skips the wait.
        for (int i = 0; ridic != null && i < 100 && portal.pocetDotazu.get() == 0; i++) {
            Thread.sleep(50);
        }
        // A further 300 ms gives the portal's answer time to arrive before the looper is idled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // první obnova hlavičky
        portal.zastav();

        System.out.println("Stránka:   " + shadowOf(MainActivityTest.webView(a)).getLastLoadedUrl());
        System.out.println("Stav:      " + ((TextView) a.findViewById(R.id.infoText)).getText());
        System.out.println("Zůstatek:  " + ((TextView) a.findViewById(R.id.textZustatek)).getText());
        System.out.println("Satelity:  " + ((TextView) a.findViewById(R.id.textGpsSatelity)).getText());
        for (int id : new int[]{R.id.iconGps, R.id.iconInternet}) {
            ImageView ikona = a.findViewById(id);
            // Icon ids are printed by resource name, such as gpsok, and an ImageView without a
            // drawable prints žádná.
            System.out.println("Ikona " + app.getResources().getResourceEntryName(id) + ": "
                    + (ikona.getDrawable() == null ? "žádná" : app.getResources().getResourceEntryName(shadowOf(ikona.getDrawable()).getCreatedFromResId())));
        }
        for (int id : new int[]{R.id.webView, R.id.noGpsLayout, R.id.noInternetLayout}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                    + (a.findViewById(id).getVisibility() == View.VISIBLE ? "viditelné" : "skryté"));
        }
    }
}
