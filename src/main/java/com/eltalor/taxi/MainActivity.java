/*
 * Hosts the driver portal in a WebView and keeps a header (GPS and internet icons, satellite
 * count, balance, status text) in step with the device and with the driver's server-side status.
 * Driver data lives in the "MyAppPrefs" preferences: it is written by ulozDataUzivatele or the JS
 * bridge, read to choose which portal page to load, pushed into page fields after each load, and
 * extended with status and amount by a background check. Two main-thread handlers poll: every
 * second for location and icons, every 10 seconds for driver status. onResume picks the page and
 * installs the link rules, and skipReloadOnResume lets returns from pickers or the dialer skip
 * that reload.
 */
package com.eltalor.taxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * The host of REGISTERED_URL also decides what counts as a portal page in jePortalovaStranka.
     */
    private static final String NOT_REGISTERED_URL = "https://portal.driverapp.example/aplikace-app/android_driver/fleet/not_registered.php";
    private static final String REGISTERED_URL = "https://portal.driverapp.example/aplikace-app/android_driver/fleet/registered.php";
    /**
     * Set just before handing control to another app (file chooser, contact picker, dialer);
     * onResume consumes it once and returns early, so the current page and its form state survive
     * the return.
     */
    private boolean skipReloadOnResume = false;
    private WebView webView;
    private FusedLocationProviderClient locationClient;
    private static final int REQUEST_LOCATION_PERMISSION = 123;
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Pending WebView file callback, answered in onActivityResult with the chosen Uri or null and
     * then cleared.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private static final int REQUEST_CONTACT_PICK = 2001;
    private LinearLayout noInternetLayout;
    private Button btnZapnoutGps;
    private LinearLayout noGpsLayout;
    /**
     * Set from the GPS provider's on/off state on each location check and from the fix result; it
     * drives the GPS icon and whether the no-GPS layer hides the WebView.
     */
    private boolean gpsOK = false;
    /**
     * Created during construction on the main thread, so every runnable posted here runs on the UI
     * thread.
     */
    private final Handler statusHandler = new Handler();
    private TextView infoText;
    private ImageView iconGps, iconInternet;
    private TextView textZustatek;
    private TextView textGpsSatelity;
    private final Handler kontrolaHandler = new Handler();
    private GnssStatus.Callback gnssCallback;
    /**
     * Guards registration so the connectivity receiver is registered once and unregistered in
     * onDestroy only if it was registered.
     */
    private boolean prijemceRegistrovan = false;
    /**
     * True while a single-shot location request awaits its callback; the one-second loop keeps
     * calling zjistiPolohuANastavDoJS, and this flag stops requests from piling up.
     */
    private boolean cekaNaPolohu = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the system configuration and forces font scale to 1, so the user's font-size
        // setting cannot enlarge the layout; a new context is created only when the scale differs.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Writes the stored driver fields to the debug log once at start; the password is shown only
     * as a mask or as missing.
     */
    private void logUlozenaData() {
        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);

        Log.d("UserData", "===== ULOŽENÁ DATA =====");
        Log.d("UserData", "Telefon: " + prefs.getString("user_phone", "není uloženo"));
        Log.d("UserData", "Heslo: " + (prefs.contains("user_password") ? "***" : "není uloženo"));
        Log.d("UserData", "ID řidiče: " + prefs.getString("user_idridice", "není uloženo"));
        Log.d("UserData", "Email: " + prefs.getString("user_email", "není uloženo"));
        Log.d("UserData", "Město: " + prefs.getString("user_mesto", "není uloženo"));
        Log.d("UserData", "Firma: " + prefs.getString("user_firma", "není uloženo"));
        Log.d("UserData", "Status: " + prefs.getString("user_status", "není uloženo"));
        Log.d("UserData", "Registrován: " + prefs.getBoolean("user_registered", false));
    }
    // Uloží údaje řidiče (i pro LoginActivity); status se vynuluje
    static SharedPreferences.Editor ulozDataUzivatele(Context context, String phone, String password, String idridice, String email, String mesto, String firma) {
        // Returns the editor without applying it, so the caller chooses apply or commit and may
        // add keys; user_registered is not touched, and the emptied status is filled again by the
        // next zkontrolujStavRidice.
        SharedPreferences prefs = context.getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_phone", phone);
        editor.putString("user_password", password);
        editor.putString("user_idridice", idridice);
        editor.putString("user_email", email);
        editor.putString("user_mesto", mesto);
        editor.putString("user_firma", firma);
        editor.putString("user_status", ""); // status se po obnově vynuluje
        return editor;
    }
    /**
     * With no driver id it only stores status "NE" (once) and makes no request; otherwise a
     * background thread POSTs the id, and on a SUCCESS reply stores status and amount, then on the
     * UI thread updates balance, status text and, when needed, the page. Any exception, such as a
     * network error or a missing JSON key, is only logged, and a non-SUCCESS reply leaves
     * preferences unchanged.
     */
    private void zkontrolujStavRidice() {
        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        String idridice = prefs.getString("user_idridice", null);
        // Trimming makes a whitespace-only id count as missing.
        if (idridice == null || idridice.trim().isEmpty()) {
            // Pokud už je status uložený, nic neuděláme
            String existujiciStatus = prefs.getString("user_status", "");
            if (existujiciStatus == null || existujiciStatus.isEmpty()) {
                prefs.edit().putString("user_status", "NE").apply();
                Log.d("RidicCheck", "ID řidiče chybí → status NE (uloženo)");
            } else {
                Log.d("RidicCheck", "ID řidiče stále chybí, status NE už zapsán.");
            }
            return;
        }
        new Thread(() -> {
            try {
                // The base address can be overridden through the "portal.url" system property;
                // otherwise the built-in portal host is used.
                URL url = new URL(System.getProperty("portal.url", "https://portal.driverapp.example") + "/apidriver/app_kontrola_stavu.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // Form-encoded body, e.g. id "12 3" becomes "idridice=12+3"; after encoding the
                // string is ASCII, so getBytes gives the same bytes in any default charset.
                String data = "idridice=" + URLEncoder.encode(idridice, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes());
                os.flush();
                os.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops the line breaks, so a multi-line JSON reply is joined into one
                // string, which the parser still accepts.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String jsonResponse = response.toString();
                Log.d("RidicCheck", "Odpověď ze serveru: " + jsonResponse);

                JSONObject json = new JSONObject(jsonResponse);
                // getString throws JSONException when a key is absent; the catch below logs it and
                // nothing is stored.
                if (json.getString("status").equals("SUCCESS")) {
                    String registrace = json.getString("registrace");
                    String amount = json.getString("amount");

                    // apply updates the in-memory preferences at once, so aktualizujTextStatusu on
                    // the UI thread already reads the new status.
                    prefs.edit()
                            .putString("user_status", registrace)
                            .putString("user_amount", amount)
                            .apply();

                    runOnUiThread(() -> {
                        if (textZustatek != null) {
                            textZustatek.setText(amount + " Kč");
                        }
                        // Status to page: BLOCKED and NE share the blocked page, and any unknown
                        // value falls back to the registered page.
                        String zobrazitWebUrl = switch (registrace) {
                            case "AKTIVNI" -> REGISTERED_URL;
                            case "ZMENA" -> "https://portal.driverapp.example/aplikace-app/android_driver/fleet/zmena.php";
                            case "ARCHIV" -> "https://portal.driverapp.example/aplikace-app/android_driver/fleet/archiv.php";
                            case "BLOCKED", "NE" -> "https://portal.driverapp.example/aplikace-app/android_driver/fleet/blocked.php";
                            default -> REGISTERED_URL;
                        };
                        aktualizujTextStatusu();
                        // Loading only on a differing URL matters because onPageFinished also
                        // starts this check; reloading the same page each time would loop load,
                        // finish, check and load again every cycle.
                        if (!zobrazitWebUrl.equals(webView.getUrl())) {
                            webView.loadUrl(zobrazitWebUrl);
                        }
                    });
                }

            } catch (Exception e) {
                Log.e("RidicCheck", "Chyba při kontrole stavu řidiče", e);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Spustí LocationService i na pozadí
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a service started from the app must go through
            // startForegroundService; older versions use a plain start.
            ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
        } else {
            startService(new Intent(this, LocationService.class));
        }

        setContentView(R.layout.activity_main);
        infoText = findViewById(R.id.infoText);
        logUlozenaData();
        // Po spuštění aplikace ihned:
        textZustatek = findViewById(R.id.textZustatek);
        // textZustatek is looked up before this first check so the reply can show the balance.
        zkontrolujStavRidice();
        textGpsSatelity = findViewById(R.id.textGpsSatelity);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Counts satellites used in the current fix against all reported ones, e.g. 12 reported
        // with 7 in the fix shows "7/12".
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(@NonNull GnssStatus status) {

                int count = status.getSatelliteCount(); // všechny satelity
                int usedCount = 0;
                for (int i = 0; i < count; i++) {
                    if (status.usedInFix(i)) {
                        usedCount++;          // započti jen ty v korekci
                    }
                }
                int finalUsedCount = usedCount;
                runOnUiThread(() -> textGpsSatelity.setText(finalUsedCount + "/" + count));
            }
        };

        // Registration needs fine-location permission; if it is not granted yet,
        // onRequestPermissionsResult registers the callback after the grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler());
        }

        // First status check runs 10 seconds after start, and the runnable reposts itself until
        // onDestroy removes the handler's callbacks.
        kontrolaHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zkontrolujStavRidice(); // spustí kontrolu stavu řidiče
                kontrolaHandler.postDelayed(this, 10000); // znovu za 10 sekund
            }
        }, 10000);

        EdgeToEdge.enable(this);
        noGpsLayout = findViewById(R.id.noGpsLayout);
        btnZapnoutGps = findViewById(R.id.btnZapnoutGps);
        // Opens the system location settings; the one-second status loop picks up the new GPS
        // state after the user returns.
        btnZapnoutGps.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });

        noInternetLayout = findViewById(R.id.noInternetLayout);
        iconGps = findViewById(R.id.iconGps);
        iconInternet = findViewById(R.id.iconInternet);
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Clearing both light-appearance flags keeps bar icons light on the black bars; below
        // Android 11, visibility 0 clears the older light-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsAppearance(
                        0, // světlé ikony (tmavé pozadí)
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            window.getDecorView().setSystemUiVisibility(0); // fallback
        }
        webView = findViewById(R.id.webView);
        // Placeholder client; onResume replaces it with one that applies the tel: and portal-only
        // link rules.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the callback for onActivityResult; returning true tells WebView the app
                // shows the chooser itself, and the skip flag keeps the return from reloading the
                // page holding the upload form.
                uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Vyberte soubor"), FILE_CHOOSER_RESULT_CODE);
                skipReloadOnResume = true;
                return true;
            }
        });
        // The portal page calls AndroidInterface and keeps data in DOM storage, so both settings
        // are needed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // WebView calls these methods on its own background thread, so each method that touches
        // views or starts activities posts to the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void ziskejPozici() {
                runOnUiThread(() -> zjistiPolohuANastavDoJS());
            }
            @JavascriptInterface
            public void otevriLogin() {
                runOnUiThread(() -> {
                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                });
            }
            @JavascriptInterface
            public void obnovDataUzivatele(String phone, String password, String idridice, String email, String mesto, String firma) {
                // Applies the editor straight from the bridge thread; user_registered stays as it
                // was.
                ulozDataUzivatele(MainActivity.this, phone, password, idridice, email, mesto, firma).apply();
            }
            @JavascriptInterface
            public void odhlasit() {
                // clear removes every key, user_registered included, so the next onResume also
                // chooses the not-registered page; the open Swal dialog in the page is closed
                // before navigating away.
                runOnUiThread(() -> {
                    SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();
                    webView.evaluateJavascript("javascript:Swal.close();", null);
                    if (textZustatek != null) textZustatek.setText("");
                    if (infoText != null) infoText.setText("");
                    webView.loadUrl(NOT_REGISTERED_URL);
                });
            }
            @JavascriptInterface
            public void pickContactFromPhone() {
                // Picking from the phone-number table returns a row with name and number; the
                // result is handled under REQUEST_CONTACT_PICK in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT_PICK);
            }

            @JavascriptInterface
            public void vypnoutAplikaci() {
                runOnUiThread(() -> {
                    // finishAffinity closes this task's activities, then System.exit ends the
                    // process.
                    finishAffinity();
                    System.exit(0);
                });
            }
            @JavascriptInterface
            public void nactiRegistrovanehoRidice() {
                runOnUiThread(() -> {
                    webView.loadUrl(REGISTERED_URL);
                });
            }
            @JavascriptInterface
            public void zobrazInformace() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, InformaceActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazNastaveni() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, NastaveniActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazTaxometr() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, TaxometrActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazAirport() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, AirportActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazDalnice() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, DalniceActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazOrders() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, OrdersActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazPreorders() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, PreordersActivity.class);
                    startActivity(intent);
                });
            }
            @JavascriptInterface
            public void zobrazMyorders() {
                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, MyordersActivity.class);
                    startActivity(intent);
                });
            }
        }, "AndroidInterface");
        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
            return insets;
        });

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Requests the first fix immediately when permission is already granted; otherwise asks
        // for it and continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            zjistiPolohuANastavDoJS();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }

        // SLEDOVÁNÍ ZMĚN PŘI ZAPNUTÉ APLIKACI A TĚSNĚ NASTAVÍ HEADER BAR
        statusHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
        // Each second re-reads GPS state and asks for a fix (skipped while one is pending), then
        // refreshes icons and layers; reposts until onDestroy.
        zjistiPolohuANastavDoJS();
        aktualizujIkonyStatusu();
                statusHandler.postDelayed(this, 1000); // každou 1 sekundu
            }
        }, 1000);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null array tells WebView the pick was cancelled; clearing the field keeps a finished
        // callback from being answered twice.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (uploadMessage != null) {
                Uri[] result = null;
                if (resultCode == RESULT_OK && data != null) {
                    Uri dataUri = data.getData();
                    if (dataUri != null) {
                        result = new Uri[]{dataUri};
                    }
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

        if (requestCode == REQUEST_CONTACT_PICK && resultCode == RESULT_OK && data != null) {
            // Returning from the picker must not reload, or the page waiting for the contact would
            // be replaced.
            skipReloadOnResume = true; // 💡 zabrání novému loadUrl při onResume()
            Uri contactUri = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

            try (Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                    String name = cursor.getString(nameIndex);
                    // Removes whitespace and hyphens, e.g. "+1 555-0100" becomes "+15550100", then
                    // escapes backslashes before apostrophes so the string fits inside single
                    // quotes without the added backslashes being doubled.
                    String number = cursor.getString(numberIndex).replaceAll("\\s+", "").replaceAll("-", "")
                            .replace("\\", "\\\\").replace("'", "\\'");

                    // A null name becomes an empty string; the same escaping as the number
                    // applies.
                    String safeName = (name != null) ? name.replace("\\", "\\\\").replace("'", "\\'") : "";
                    String js = "javascript:prijmoutKontaktZAndroidu('" + number + "', '" + safeName + "')";
                    webView.evaluateJavascript(js, null);
                }
            }
        }

        // Also covers cancelled or empty picks, which skip the block above, so any return from the
        // contact picker skips the reload.
        if (requestCode == REQUEST_CONTACT_PICK) {
            skipReloadOnResume = true;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed by this one resume; the next resume reloads normally.
        if (skipReloadOnResume) {
            skipReloadOnResume = false; // hned resetuj
            return; // 👉 neprováděj znovu loadUrl, protože jsme právě zpět z jiné akce
        }
        // The receiver reruns zkontrolujPripojeni on each connectivity change.
        if (!prijemceRegistrovan) {
            registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            prijemceRegistrovan = true;
        }
        zkontrolujPripojeni();

        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        boolean registered = prefs.getBoolean("user_registered", false);
        String idridice = prefs.getString("user_idridice", "");
        // Vyber URL podle registrace a idridice
        String urlToLoad;
        // Page choice: not registered gives the not-registered page, registered with a blank id
        // gives the waiting page, otherwise the registered page; zkontrolujPripojeni uses the same
        // rule.
        if (!registered) {
            urlToLoad = NOT_REGISTERED_URL;
        } else if (idridice == null || idridice.trim().isEmpty()) {
            urlToLoad = "https://portal.driverapp.example/aplikace-app/android_driver/fleet/waiting_for_id.php";
        } else {
            urlToLoad = REGISTERED_URL;
        }
        // A new client is installed on every full resume, replacing the plain one from onCreate.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer with the number filled in, and the skip flag stops
                // the return from reloading.
                if (url.startsWith("tel:")) {
                    skipReloadOnResume = true;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                if (!jePortalovaStranka(url)) {
                    // Stránky mimo portál se otevřou v prohlížeči, AndroidInterface dostane jen portál
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Returning false lets the WebView load portal pages itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reads the stored driver fields fresh on each load, so changes made through the
                // bridge or LoginActivity reach the next page.
                SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
                String phone = prefs.getString("user_phone", "");
                String password = prefs.getString("user_password", "");
                String idridice = prefs.getString("user_idridice", "");
                String email = prefs.getString("user_email", "");
                String mesto = prefs.getString("user_mesto", "");
                String firma = prefs.getString("user_firma", "");

                // Each value is escaped (backslash first, then apostrophe) to stay inside its
                // single-quoted JS string, then written into the page's hidden inputs by id.
                String js = "javascript:(function() {" +
                        "document.getElementById('localstoragephone').value = '" + phone.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragepassword').value = '" + password.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstorageemail').value = '" + email.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragemesto').value = '" + mesto.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragefirma').value = '" + firma.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstorageidridice').value = '" + idridice.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "})()";

                // Vlož data
                if (jePortalovaStranka(url)) {
                    // Stored driver data is written only into portal pages.
                    webView.evaluateJavascript(js, null);
                }
                // Sends the position to the newly loaded page, then runs the status check, which
                // switches pages only when the URL differs.
                zjistiPolohuANastavDoJS();
                // Spusť kontrolu stavu řidiče až poté
                runOnUiThread(() -> zkontrolujStavRidice());
            }
        });
        // Loads the chosen page only when a network is connected; offline, the no-internet layer
        // replaces the WebView.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            webView.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
            webView.loadUrl(urlToLoad);
            aktualizujTextStatusu();
        } else {
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only for https URLs whose host equals the portal host ignoring case; an http link or a
     * subdomain of the portal returns false.
     */
    private boolean jePortalovaStranka(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String portalHost = Uri.parse(REGISTERED_URL).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && portalHost != null
                && portalHost.equalsIgnoreCase(uri.getHost());
    }
    @SuppressLint("MissingPermission")
    private void zjistiPolohuANastavDoJS() {
        // One high-accuracy update, delivered as soon as possible; setNumUpdates(1) ends the
        // request after the first result.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(0)
                .setFastestInterval(0)
                .setNumUpdates(1);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // gpsOK follows the GPS switch before any fix arrives, so turning location off shows the
        // no-GPS layer within the next loop.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        gpsOK = isGpsEnabled;
        aktualizujIkonyStatusu();

        Log.d("GPSCheck", "GPS aktivní: " + isGpsEnabled);
        // Bez oprávnění se poloha nežádá a dokud nevyřízený požadavek čeká na fix, nový se nepřidá
        if (cekaNaPolohu || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Set before the request and cleared in the callback, so exactly one request is
        // outstanding at a time.
        cekaNaPolohu = true;
        locationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Cleared first so a null result still allows the next request.
                cekaNaPolohu = false;
                if (locationResult == null) return;

                Location location = locationResult.getLastLocation();

                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    gpsOK = true;
                    aktualizujIkonyStatusu();
                    // Passes coordinates as JS number literals, e.g. 50.0 and 14.4 give
                    // zjistitPoziciZAndroidu(50.0,14.4).
                    String js = "javascript:zjistitPoziciZAndroidu(" + lat + "," + lng + ")";
                    webView.evaluateJavascript(js, null);
                } else {
                    gpsOK = false;
                    aktualizujIkonyStatusu();
                }
            }
        }, getMainLooper());
    }
    /**
     * Shows exactly one of three layers, with internet checked before GPS: offline shows the
     * no-internet layer even when GPS is off, and the WebView is visible only when both are fine.
     */
    private void aktualizujIkonyStatusu() {

        // ----- GPS ikona -----
        iconGps.setImageResource(gpsOK
                ? R.drawable.gpsok
                : R.drawable.gpserr);

        // ----- Internet ikona -----
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // Connectivity is read fresh on each call.
        NetworkInfo nw = cm.getActiveNetworkInfo();
        boolean inetOK = nw != null && nw.isConnected();

        iconInternet.setImageResource(inetOK
                ? R.drawable.connectok
                : R.drawable.connecterr);

        // ----- Zobrazení příslušné vrstvy -----
        if (!inetOK) {                              // 1) nejdřív internet
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            noGpsLayout.setVisibility(View.GONE);
        } else if (!gpsOK) {                      // 2) pak GPS
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);
            noGpsLayout.setVisibility(View.VISIBLE);
        } else {                                  // 3) vše OK
            webView.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
            noGpsLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Same page choice as onResume; it runs from onResume and from the connectivity receiver,
     * reloading the page each time a network is present.
     */
    private void zkontrolujPripojeni() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            webView.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
            // --- Správné zjištění URL podle registrace a idridice ---
            SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
            String ridicId = prefs.getString("user_idridice", "");
            if (!prefs.getBoolean("user_registered", false)) {
                webView.loadUrl(NOT_REGISTERED_URL);
            } else if (ridicId == null || ridicId.trim().isEmpty()) {
                webView.loadUrl("https://portal.driverapp.example/aplikace-app/android_driver/fleet/waiting_for_id.php");
            } else {
                webView.loadUrl(REGISTERED_URL);
            }
        } else {
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Registered in onResume on the first full resume and removed in onDestroy.
     */
    private final BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            zkontrolujPripojeni();
        }
    };

    /**
     * Empty text when not registered; otherwise maps the stored status to a string resource, with
     * NE, an empty or any unknown status falling back to the waiting-for-approval text.
     */
    private void aktualizujTextStatusu() {
        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        boolean registered = prefs.getBoolean("user_registered", false);

        if (!registered) {
            if (infoText != null) infoText.setText("");
            return;
        }

        String status = prefs.getString("user_status", "");
        int resId;

        switch (status) {
            case "AKTIVNI":
                resId = R.string.status_active;
                break;
            case "ZMENA":
                resId = R.string.status_change_pending;
                break;
            case "BLOCKED":
                // BLOCKED shows the insufficient-funds text, while ARCHIV below shows the
                // blocked-by-admin text.
                resId = R.string.status_insufficient_funds;
                break;
            case "ARCHIV":
                resId = R.string.status_blocked_by_admin;
                break;
            case "NE":
            default:
                resId = R.string.status_waiting_for_approval;
                break;
        }

        if (infoText != null) {
            infoText.setText(getString(resId));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After a grant, registers the GNSS callback that onCreate skipped and asks for the first
        // fix; a denial only leaves the request for later loops, which return early without
        // permission.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((LocationManager) getSystemService(LOCATION_SERVICE)).registerGnssStatusCallback(gnssCallback, new Handler());
                zjistiPolohuANastavDoJS();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
/**
 * An empty body keeps the back button from finishing this activity.
 */
@Override
public void onBackPressed() {
    // ❌ Nic neudělá – zamknutá zpětná šipka
}
    @Override
    protected void onDestroy() {
        // Both polling loops are removed here; otherwise their self-reposting runnables would keep
        // running after the activity is gone.
        super.onDestroy();
        statusHandler.removeCallbacksAndMessages(null);
        kontrolaHandler.removeCallbacksAndMessages(null);
        // Unregistering a receiver that was never registered would throw, hence the flag check.
        if (prijemceRegistrovan) {
            unregisterReceiver(internetReceiver);
        }
        // Removes the GNSS callback registered in onCreate or after the permission grant.
        if (gnssCallback != null) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        }
    }
}
