/*
 * Tests the secondary screens opened from MainActivity and from each other. Each test starts a
 * screen, calls its page bridge by reflection with MainActivityTest's helpers, then takes the
 * started intent and opens the activity it names. The checks cover the loaded page address, data
 * passed through the address, what the settings bridge may store, the file and camera chooser, and
 * how links leave the WebView. Every screen shares the MyAppPrefs file with MainActivity.
 */
package com.eltalor.taxi;

import static com.eltalor.taxi.MainActivityTest.app;
import static com.eltalor.taxi.MainActivityTest.prefs;
import static com.eltalor.taxi.MainActivityTest.stranka;
import static com.eltalor.taxi.MainActivityTest.text;
import static com.eltalor.taxi.MainActivityTest.webView;
import static com.eltalor.taxi.MainActivityTest.zavolej;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ObrazovkyTest {
    /**
     * Pages of these screens lie under this path. Checks use endsWith, so the host part is not
     * fixed.
     */
    private static final String TAXI999 = "/aplikace-app/android_driver/taxi999/";

    /**
     * Builds whichever activity class the intent names and passes the intent along, so extras read
     * through getIntent reach it.
     */
    private static Activity otevri(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Takes one recorded activity start off Robolectric's list, so each start is seen once; null
     * when none is left.
     */
    private static Intent dalsi() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void menuOteviraObrazovkySJejichStrankami() throws Exception {
        // Each of the eight MainActivity bridge methods opens its own screen. That screen must
        // load the matching page under TAXI999.
        String[][] menu = {
                {"zobrazInformace", "InformaceActivity", "informace.php"}, {"zobrazNastaveni", "NastaveniActivity", "nastaveni.php"},
                {"zobrazAirport", "AirportActivity", "airport.php"}, {"zobrazDalnice", "DalniceActivity", "dalnice.php"},
                {"zobrazTaxometr", "TaxometrActivity", "taxometr.php"}, {"zobrazOrders", "OrdersActivity", "orders.php"},
                {"zobrazPreorders", "PreordersActivity", "preorders.php"}, {"zobrazMyorders", "MyordersActivity", "myorders.php"}};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String[] polozka : menu) {
            zavolej(main, polozka[0]);
            Intent intent = dalsi();
            assertEquals("com.eltalor.taxi." + polozka[1], intent.getComponent().getClassName());
            String adresa = stranka(otevri(intent));
            assertTrue(adresa, adresa.endsWith(TAXI999 + polozka[2]));
        }
    }

    @Test
    public void detailPredobjednavkyDostaneDataVAdrese() throws Exception {
        MypreordersActivity seznam = Robolectric.buildActivity(MypreordersActivity.class).setup().get();
        // The list screen finishes right away, but the detail screen starts only after idling, so
        // the start is posted with a delay. The JSON {"id":5} arrives URL-encoded as
        // %7B%22id%22%3A5%7D.
        zavolej(seznam, "zobrazMypredisplayorders", "{\"id\":5}");
        assertTrue(seznam.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = dalsi();
        assertEquals(MypredisplayordersActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(stranka(otevri(intent)).endsWith(TAXI999 + "mypredisplayorders.php?data=%7B%22id%22%3A5%7D"));
    }

    @Test
    public void mojeZakazkyOteviraPredobjednavkyAZavreniIZpetVedouDoMenu() throws Exception {
        Activity zakazky = Robolectric.buildActivity(MyordersActivity.class).setup().get();
        // MyordersActivity inherits the bridge of MypreordersActivity.
        zavolej(zakazky, "zobrazMypreorders");
        assertEquals(MypreordersActivity.class.getName(), dalsi().getComponent().getClassName());

        zavolej(zakazky, "zavritMyorders");
        assertEquals(MainActivity.class.getName(), dalsi().getComponent().getClassName());

        // Back leads to MainActivity with CLEAR_TOP and finishes this screen.
        zakazky.onBackPressed();
        Intent zpet = dalsi();
        assertEquals(MainActivity.class.getName(), zpet.getComponent().getClassName());
        assertTrue((zpet.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(zakazky.isFinishing());
    }

    @Test
    public void nastaveniUkladaJenHesloAEmailAZavritInformaceJeZavre() throws Exception {
        prefs().edit().putString("user_password", "stare").putString("user_phone", "111").commit();
        NastaveniActivity a = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        // The second and third arguments are the password and email. Empty values leave the old
        // password and write no email. Non-empty values store both, but phone, city and driver id
        // are not written here.
        zavolej(a, "obnovDataUzivatele", "777", "", "", "Praha", "Firma", "7");
        assertEquals("stare", prefs().getString("user_password", null));
        assertFalse(prefs().contains("user_email"));
        zavolej(a, "obnovDataUzivatele", "777", "nove", "a@b.cz", "Praha", "Firma", "7");
        assertEquals("nove", prefs().getString("user_password", null));
        assertEquals("a@b.cz", prefs().getString("user_email", null));
        assertEquals("111", prefs().getString("user_phone", null));
        assertFalse(prefs().contains("user_mesto") || prefs().contains("user_idridice"));

        zavolej(a, "zavritInformace");
        assertTrue(a.isFinishing());
    }

    @Test
    public void hlavickaObrazovekUkazujeZustatekAStav() {
        // Both base screens show the stored amount with a Kč suffix and the same status text as
        // MainActivity.
        prefs().edit().putBoolean("user_registered", true).putString("user_status", "ZMENA").putString("user_amount", "250").commit();
        for (Class<? extends Activity> trida : java.util.List.of(NastaveniActivity.class, MypreordersActivity.class)) {
            Activity a = Robolectric.buildActivity(trida).setup().get();
            assertEquals("250 Kč", text(a, R.id.textZustatek));
            assertEquals("Změna čeká na schválení", text(a, R.id.infoText));
        }
    }

    /**
     * Minimal chooser params in open mode; the tests vary only the single accepted MIME type.
     */
    private static WebChromeClient.FileChooserParams prijima(String typ) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{typ}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void nahraniObrazkuFotiAJinyTypVybiraSoubor() {
        NastaveniActivity a = Robolectric.buildActivity(NastaveniActivity.class).setup().get();
        WebView w = webView(a);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        Object[] bezFotoaparatu = new Object[]{"nic"};
        // With no camera app resolvable, an image request returns false and leaves the callback
        // uncalled ("nic" stays).
        assertFalse(chrome.onShowFileChooser(w, uri -> bezFotoaparatu[0] = uri, prijima("image/jpeg")));

        ResolveInfo fotoaparat = new ResolveInfo();
        fotoaparat.activityInfo = new ActivityInfo();
        fotoaparat.activityInfo.packageName = "com.example.fotoaparat";
        fotoaparat.activityInfo.name = "Fotoaparat";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), fotoaparat);
        Object[] prvni = new Object[]{"nic"};
        Uri[][] druhy = new Uri[1][];
        ValueCallback<Uri[]> prvniCallback = uri -> prvni[0] = uri;

        // A PDF request opens ACTION_GET_CONTENT, whether or not a camera is registered.
        assertTrue(chrome.onShowFileChooser(w, prvniCallback, prijima("application/pdf")));
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) dalsi().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("nic", bezFotoaparatu[0]);

        assertTrue(chrome.onShowFileChooser(w, uri -> druhy[0] = uri, prijima("image/jpeg")));
        // A new chooser first answers the still pending PDF callback with null.
        assertNull(prvni[0]);
        Intent foto = dalsi();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        // The camera writes to a content URI of the app's provider. The file behind it already
        // exists in the external Pictures directory before the photo is taken.
        Uri vystup = foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", vystup.getScheme());
        assertEquals("com.eltalor.taxi.provider", vystup.getAuthority());
        File obrazky = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(obrazky, vystup.getLastPathSegment()).exists());

        // An OK result without a data intent returns the camera's output URI.
        shadowOf(a).receiveResult(foto, Activity.RESULT_OK, null);
        assertEquals(vystup, druhy[0][0]);
    }

    @Test
    public void odkazyOtevirajiVytaceniMapuAJinouAplikaci() {
        MypreordersActivity a = Robolectric.buildActivity(MypreordersActivity.class).setup().get();
        WebView w = webView(a);
        WebViewClient klient = shadowOf(w).getWebViewClient();
        assertTrue(klient.shouldOverrideUrlLoading(w, "tel:+420777123456"));
        assertEquals(Intent.ACTION_DIAL, dalsi().getAction());
        assertTrue(klient.shouldOverrideUrlLoading(w, "geo:50.08,14.42"));
        Intent mapa = dalsi();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("geo:50.08,14.42", mapa.getDataString());

        Intent odkaz = new Intent(Intent.ACTION_VIEW, Uri.parse("navi://cil"));
        odkaz.setComponent(new ComponentName("com.example.cizi", "com.example.cizi.Tajna"));
        odkaz.setSelector(new Intent(Intent.ACTION_MAIN));
        odkaz.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // An intent: link is parsed and started without its component and selector, and only
        // FLAG_ACTIVITY_NEW_TASK is kept, so the grant-read flag is dropped.
        assertTrue(klient.shouldOverrideUrlLoading(w, odkaz.toUri(Intent.URI_INTENT_SCHEME)));
        Intent jina = dalsi();
        assertEquals("navi://cil", jina.getDataString());
        assertNull(jina.getComponent());
        assertNull(jina.getSelector());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, jina.getFlags());

        prefs().edit().putString("user_password", "tajne").commit();
        // The stored password is filled in only after this screen's own page finishes, not after
        // another host's page.
        klient.onPageFinished(w, "https://jiny.example/mypreorders.php");
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        klient.onPageFinished(w, stranka(a));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("getElementById('localstoragepassword').value = 'tajne';"));
    }
}
