/*
 * Robolectric tests drive MainActivity, LoginActivity and LocationService through their lifecycles
 * and idle the main looper so timers and posted work run. Static helpers locate the screen's
 * WebView, read the last loaded URL, call the page bridge by reflection, switch the shadow GPS
 * provider and read icon resource ids. ObrazovkyTest and Spusteni import these same helpers.
 * Assertions cover the chosen page, header icons and panels, intents the app starts, and what
 * lands in the MyAppPrefs preference file. Tests that loop share one preference file, so they
 * clear it between rounds.
 */
package com.eltalor.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page addresses loaded by MainActivity and LoginActivity are compared as this prefix plus a
     * page name.
     */
    static final String FLEET = "https://portal.driverapp.example/aplikace-app/android_driver/fleet/";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads and seeds the same preference file the app keeps user data in.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Looks first for R.id.webView, then for R.id.webViewNastaveni. A screen like LoginActivity
     * sets a bare WebView as its whole content, so the last fallback takes the first child of
     * android.R.id.content. The cast fails if that child is not a WebView.
     */
    static WebView webView(Activity activity) {
        View v = activity.findViewById(R.id.webView);
        if (v == null) v = activity.findViewById(R.id.webViewNastaveni);
        if (v == null) v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) v;
    }

    /**
     * Only loadUrl calls are recorded here; script sent through evaluateJavascript is checked
     * separately with getLastEvaluatedJavascript.
     */
    static String stranka(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    // Volá metodu AndroidInterface tak, jak ji volá stránka
    static void zavolej(Activity activity, String metoda, Object... argumenty) throws Exception {
        Object rozhrani = shadowOf(webView(activity)).getJavascriptInterface("AndroidInterface");
        // Matches by name alone and invokes the first public method found, so a wrong argument
        // count shows up as an exception from invoke.
        for (Method m : rozhrani.getClass().getMethods()) {
            if (m.getName().equals(metoda)) {
                // The bridge object can be an anonymous, non-public class, so the access check is
                // lifted before invoking.
                m.setAccessible(true);
                m.invoke(rozhrani, argumenty);
                return;
            }
        }
        // A name the page uses but the bridge lacks fails the test instead of passing silently.
        throw new NoSuchMethodException(metoda);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The header refresh reads this provider flag on its next tick, so callers idle the looper
     * before asserting.
     */
    static void gps(boolean zapnuto) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, zapnuto);
    }

    /**
     * Icons are compared by the resource id their drawable was inflated from, for example
     * R.drawable.gpsok.
     */
    static int ikona(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed.
     */
    static ActivityController<MainActivity> spust() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void prvniSpusteniNactePortalSpustiSluzbuAZadaOPolohu() {
        MainActivity a = spust().get();
        // With empty preferences the activity starts on not_registered.php.
        assertEquals(FLEET + "not_registered.php", stranka(a));
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Fine location is not granted here, so the activity asks for it at startup.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Two seconds later there is still no GPS listener while the permission stays ungranted;
        // the satellite test grants it and sees exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void hlavickaUkazujeInternetAGps() {
        MainActivity a = spust().get();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after simulating its loss.
        android.net.NetworkInfo sit = cm.getActiveNetworkInfo();

        // A null active network counts as no internet; one second of idling lets the header
        // refresh run.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.noInternetLayout).getVisibility());
        assertEquals(View.GONE, webView(a).getVisibility());
        assertEquals(R.drawable.connecterr, ikona(a, R.id.iconInternet));

        shadowOf(cm).setActiveNetworkInfo(sit);
        // With internet back but GPS off, the no-GPS panel replaces the no-internet panel.
        gps(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.noGpsLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.noInternetLayout).getVisibility());
        assertEquals(R.drawable.gpserr, ikona(a, R.id.iconGps));

        // With both available, the WebView is visible again and both icons switch to their ok
        // resources.
        gps(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, webView(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.noGpsLayout).getVisibility());
        assertEquals(R.drawable.gpsok, ikona(a, R.id.iconGps));
        assertEquals(R.drawable.connectok, ikona(a, R.id.iconInternet));
    }

    @Test
    public void tlacitkoZapnoutGpsOtevreNastaveniPolohy() {
        MainActivity a = spust().get();
        a.findViewById(R.id.btnZapnoutGps).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void satelityAPolohaDojdouDoHlavickyAStranky() {
        // Granted before startup so the activity registers its GPS listener.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        MainActivity a = spust().get();
        // Of three GPS satellites, the first two are marked used in fix (the eighth argument) and
        // the third is not. The header therefore reads used/total, 2/3.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 10, 10, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 10, 10, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 10, 10, true, true, false, false, 0, false, 0)
                .build();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        shadowOf(lm).simulateGnssStatus(status);
        Location poloha = new Location(LocationManager.GPS_PROVIDER);
        poloha.setLatitude(50.08);
        poloha.setLongitude(14.42);
        // The fix reaches the page as zjistitPoziciZAndroidu(lat,lng) with plain decimal numbers,
        // here 50.08 and 14.42.
        shadowOf(lm).simulateLocation(poloha);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", text(a, R.id.textGpsSatelity));
        assertEquals("javascript:zjistitPoziciZAndroidu(50.08,14.42)", shadowOf(webView(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void poziceZeStrankyPrepneHlavickuNaHlavnimVlakne() throws Exception {
        MainActivity a = spust().get();
        gps(false);
        Exception[] chyba = new Exception[1];
        // The bridge is called from another thread, as a WebView calls it. Any exception is
        // captured in an array because the lambda cannot throw.
        Thread stranka = new Thread(() -> {
            try {
                zavolej(a, "ziskejPozici");
            } catch (Exception e) {
                chyba[0] = e;
            }
        });
        stranka.start();
        stranka.join();
        assertNull(chyba[0]);
        // The GPS error icon appears only after the main looper runs, so the bridge call posts its
        // header update to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.gpserr, ikona(a, R.id.iconGps));
    }

    @Test
    public void poZniceniUzNicNebezi() {
        gps(true);
        ActivityController<MainActivity> c = spust();
        Intent zmena = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // After one pause/resume cycle there must still be exactly one connectivity receiver, so
        // resuming must not register a second one.
        c.pause().resume();
        assertEquals(1, shadowOf(app()).getReceiversForIntent(zmena).size());
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(app()).getReceiversForIntent(zmena).size());
        // After destroy, with GPS off and preferences cleared, ten idle seconds must neither show
        // the no-GPS panel nor write user_status back. Any of the activity's timers still running
        // would do one of these.
        prefs().edit().clear().commit();
        gps(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, c.get().findViewById(R.id.noGpsLayout).getVisibility());
        assertFalse(prefs().contains("user_status"));
    }

    @Test
    public void ciziStrankyOteviraProhlizecMimoWebView() {
        // Runs on MainActivity and on NastaveniActivity. The page's own address stays in the
        // WebView (false). Another host's address returns true and goes to an ACTION_VIEW intent,
        // even when it has the same page name.
        for (Activity a : new Activity[]{spust().get(), Robolectric.buildActivity(NastaveniActivity.class).setup().get()}) {
            WebView w = webView(a);
            WebViewClient klient = shadowOf(w).getWebViewClient();
            assertFalse(klient.shouldOverrideUrlLoading(w, stranka(a)));
            assertTrue(klient.shouldOverrideUrlLoading(w, "https://jiny.example/nastaveni.php"));
            Intent prohlizec = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, prohlizec.getAction());
            assertEquals("https://jiny.example/nastaveni.php", prohlizec.getDataString());
        }
    }

    @Test
    public void sluzbaPolohyBeziNaPopredi() {
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class).create();
        // onStartCommand is called directly on a created service. The last foreground notification
        // must carry the text and the ongoing flag.
        assertEquals(Service.START_STICKY, c.get().onStartCommand(new Intent(), 0, 1));
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("Poloha vozidla je sledována", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void prihlaseniVedeNaStrankuPodleIdRidice() throws Exception {
        // Driver id "7" ends on registered.php and an empty id ends on waiting_for_id.php.
        // Preferences are cleared each round.
        for (String idridice : new String[]{"7", ""}) {
            prefs().edit().clear().commit();
            ActivityController<MainActivity> main = spust();
            zavolej(main.get(), "otevriLogin");
            Intent intent = shadowOf(app()).getNextStartedActivity();
            // The intent MainActivity started is passed on to LoginActivity as its launch intent.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            assertEquals(FLEET + "login.php", stranka(login));
            assertTrue(webView(login).getSettings().getJavaScriptEnabled());

            zavolej(login, "prihlasit", "777", "heslo", idridice, "a@b.cz", "Praha", "Firma");
            assertTrue(login.isFinishing());
            // MainActivity chooses its page again on resume from what LoginActivity stored.
            main.pause().resume();
            assertEquals(FLEET + (idridice.isEmpty() ? "waiting_for_id.php" : "registered.php"), stranka(main.get()));
            assertEquals("Praha", prefs().getString("user_mesto", null));
        }
    }

    @Test
    public void obnovaOdhlaseniANacteniRidice() throws Exception {
        // obnovDataUzivatele must store all six values and reset the seeded status to an empty
        // string.
        prefs().edit().putString("user_status", "AKTIVNI").putBoolean("user_registered", true).commit();
        MainActivity a = spust().get();
        zavolej(a, "obnovDataUzivatele", "777", "heslo", "7", "a@b.cz", "Praha", "Firma");
        assertEquals("7", prefs().getString("user_idridice", null));
        assertEquals("Firma", prefs().getString("user_firma", null));
        assertEquals("", prefs().getString("user_status", null));

        // With the registered flag and driver id 7 stored, loading the registered driver shows
        // registered.php.
        zavolej(a, "nactiRegistrovanehoRidice");
        assertEquals(FLEET + "registered.php", stranka(a));

        // odhlasit empties the whole preference file and both header texts, then returns to
        // not_registered.php.
        zavolej(a, "odhlasit");
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("", text(a, R.id.infoText));
        assertEquals("", text(a, R.id.textZustatek));
        assertEquals(FLEET + "not_registered.php", stranka(a));
    }

    @Test
    public void poNacteniVyplniUdajeJenNaPortalu() {
        // The apostrophe checks escaping: the fill-in script puts the value in a single-quoted
        // string, so O'Neil must arrive as O\'Neil. A finished load from another host must inject
        // nothing.
        prefs().edit().putString("user_phone", "O'Neil").commit();
        MainActivity a = spust().get();
        WebView w = webView(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://jiny.example/registered.php");
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getWebViewClient().onPageFinished(w, FLEET + "registered.php");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("getElementById('localstoragephone').value = 'O\\'Neil';"));
    }

    @Test
    public void textStavuOdpovidaUlozenemuStatusu() {
        // Each stored status maps to its own header text. The final check leaves status NE stored
        // but unregistered, which must give an empty text.
        String[][] pripady = {
                {"AKTIVNI", "Aktivní"}, {"ZMENA", "Změna čeká na schválení"}, {"BLOCKED", "Nedostatek kreditu"},
                {"ARCHIV", "Zablokováno administrátorem"}, {"NE", "Čeká na schválení"}};
        for (String[] p : pripady) {
            prefs().edit().putBoolean("user_registered", true).putString("user_status", p[0]).commit();
            assertEquals(p[1], text(spust().get(), R.id.infoText));
        }
        prefs().edit().putBoolean("user_registered", false).commit();
        assertEquals("", text(spust().get(), R.id.infoText));
    }

    @Test
    public void vyberSouboruVratiUriNeboNull() {
        MainActivity a = spust().get();
        // With null chooser params MainActivity still opens ACTION_GET_CONTENT. OK delivers the
        // data URI as a one-element array. The cancel round proves the callback receives null
        // rather than being skipped, because otherwise the array would still hold the first
        // round's URI.
        Uri[][] vysledek = new Uri[1][];
        ValueCallback<Uri[]> callback = uri -> vysledek[0] = uri;
        WebView w = webView(a);
        Uri soubor = Uri.parse("content://soubory/1");
        for (int kod : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, callback, null));
            Intent vyber = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) vyber.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(a).receiveResult(vyber, kod, new Intent().setData(soubor));
            assertEquals(kod == Activity.RESULT_OK ? soubor : null, vysledek[0] == null ? null : vysledek[0][0]);
        }
    }

    /**
     * Registered under the contacts authority, it answers every query with the same single row in
     * the order of the requested projection. The projection must therefore have exactly two
     * columns, or addRow throws.
     */
    public static class Kontakty extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"Jan O'Neil", "+420 777-123 456"}); // DISPLAY_NAME, NUMBER jako v projekci aplikace
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void kontaktZTelefonuDojdeDoStrankyBezNovehoNacteni() throws Exception {
        Robolectric.setupContentProvider(Kontakty.class, ContactsContract.AUTHORITY);
        ActivityController<MainActivity> c = spust();
        // pickContactFromPhone opens a picker on the phone-number content URI.
        zavolej(c.get(), "pickContactFromPhone");
        Intent vyber = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, vyber.getData());
        // With these preferences a resume would normally show registered.php. Staying on
        // not_registered.php below shows that a contact result does not trigger a new page load.
        prefs().edit().putBoolean("user_registered", true).putString("user_idridice", "7").commit();
        c.pause();
        shadowOf(c.get()).receiveResult(vyber, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        c.resume();
        // Spaces and dashes are stripped (+420 777-123 456 becomes +420777123456), and the
        // apostrophe in the name is escaped.
        assertEquals("javascript:prijmoutKontaktZAndroidu('+420777123456', 'Jan O\\'Neil')",
                shadowOf(webView(c.get())).getLastEvaluatedJavascript());
        assertEquals(FLEET + "not_registered.php", stranka(c.get()));
    }

    @Test
    public void telefonniOdkazOtevreVytaceniAZpetNedelaNic() {
        MainActivity a = spust().get();
        WebView w = webView(a);
        // A tel: link opens the dialer instead of loading in the WebView.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:+420777123456"));
        Intent vytaceni = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, vytaceni.getAction());
        assertEquals("tel:+420777123456", vytaceni.getDataString());

        shadowOf(app()).clearNextStartedActivities();
        // Back on MainActivity neither finishes it nor starts another screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
