/*
 * Shows a portal page of preorders in a WebView inside a status frame with GPS and internet icons,
 * the account status text, the balance and a satellite count. onCreate wires the WebView client
 * and the JavaScript bridge, and starts a Handler task that repeats every 3 seconds. That task
 * re-reads GPS state, connectivity and SharedPreferences values and pushes the last GPS position
 * into the page, sharing the gpsOK and webView fields with the other methods. The page calls back
 * through the bridge to open other screens or to print a receipt image, which is decoded, offered
 * as a choice of paired Bluetooth devices and sent as ESC/POS raster slices on a background
 * thread. onDestroy and the hand-off to the order detail screen both stop the repeating task.
 */
package com.eltalor.taxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MypreordersActivity extends AppCompatActivity {

    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private ValueCallback<Uri[]> uploadMessage;
    private Uri cameraImageUri;
    private WebView webView;
    private ImageView iconGps, iconInternet;
    private LinearLayout noGpsLayout, noInternetLayout;
    private TextView infoText, textZustatek, textGpsSatelity;
    private GnssStatus.Callback gnssCallback;

    private static final String TAG_BLUETOOTH = "BluetoothPrinter";
    /**
     * Written only by zkontrolujGps and read by aktualizujIkonyStatusu, so each refresh must run
     * the GPS check before the icon update.
     */
    private boolean gpsOK = false;

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity (the main
     * thread), so the repeating refresh runs on the UI thread and may touch views directly.
     */
    private final Handler obnoveniHandler = new Handler();


    @Override
    protected void attachBaseContext(Context newBase) {
        // Works on a copy of the configuration so the incoming resources stay unchanged; forcing
        // fontScale to 1.0 ignores the system font size, e.g. a user scale of 1.3 still lays text
        // out at 1.0, and the extra context is only created when the scale differs.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastaveni);
        // Načtení UI prvků
        iconGps = findViewById(R.id.iconGps);
        iconInternet = findViewById(R.id.iconInternet);
        noGpsLayout = findViewById(R.id.noGpsLayout);
        noInternetLayout = findViewById(R.id.noInternetLayout);
        infoText = findViewById(R.id.infoText);
        textZustatek = findViewById(R.id.textZustatek);
        textGpsSatelity = findViewById(R.id.textGpsSatelity);

        webView = findViewById(R.id.webViewNastaveni);


        // Opens the system location settings so the user can switch GPS on from the no-GPS layout.
        findViewById(R.id.btnZapnoutGps).setOnClickListener(view ->
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Vypne tmavé ikony na stavovém a navigačním panelu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        0, // vypnutí tmavých ikon
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        }


        // Nastavení WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // WebViewClient pro zpracování url onclick-ů v WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from trying to load the tel: link itself after
                // the dialer is started.
                if (url.startsWith("tel:")) {
                    // Otevře dialer s číslem
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true; // Url byla zpracována
                }


                if (url.startsWith("intent://")) {
                    try {
                        // The parsed intent is given the browsable category, stripped of its
                        // component and selector and cleared of every URI-grant flag, so a link in
                        // the page can only open activities that accept browsable intents and
                        // cannot hand over URI permissions.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            startActivity(intent); // Otevře jinou aplikaci
                            return true; // URL zpracováno
                        }
                    } catch (Exception e) {
                        // A parse failure or a missing target app (startActivity throws) is only
                        // logged; the code then falls through to the geo: check and finally
                        // returns false, leaving the URL to the WebView.
                        Log.e("WebView", "Chyba při parsování intentu: " + e.getMessage());
                    }
                }


                if (url.startsWith("geo:")) {
                    // Otevře mapovou aplikaci
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true; // Url byla zpracována
                }

                // Ostatní url nechá v rámci WebView
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Missing keys read as empty strings, so an unregistered user gets empty fields
                // rather than a script error.
                SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
                // Vyplnění prvků localstorage* na stránce údaji z uživatelského účtu
                String userPhone = prefs.getString("user_phone", "");
                String userPassword = prefs.getString("user_password", "");
                String userEmail = prefs.getString("user_email", "");
                String userMesto = prefs.getString("user_mesto", "");
                String userFirma = prefs.getString("user_firma", "");
                String userIdridice = prefs.getString("user_idridice", "");
                String userStatus = prefs.getString("user_status", "");

                // Backslashes are escaped before single quotes; in the opposite order the
                // backslash added for a quote would be doubled again, e.g. O'Neil becomes O\'Neil,
                // which stays inside the quoted JavaScript literal.
                String script = "javascript:(function() {" +
                        "document.getElementById('localstoragephone').value = '" + userPhone.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragepassword').value = '" + userPassword.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstorageemail').value = '" + userEmail.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragemesto').value = '" + userMesto.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragefirma').value = '" + userFirma.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstorageidridice').value = '" + userIdridice.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "document.getElementById('localstoragestatus').value = '" + userStatus.replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "})()";


                // The account values are injected only into pages whose scheme and host match the
                // portal address, so pages reached by redirect or link elsewhere get nothing.
                if (jePortalovaStranka(url)) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });

        // The page reaches the bridge as window.AndroidInterface; only methods of WebAppInterface
        // marked @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        webView.loadUrl(adresaStranky());

        // Runs one refresh at once so the status frame is filled before the first 3-second tick;
        // the GPS check comes first because the icon update reads gpsOK.
        zkontrolujGps();
        aktualizujIkonyStatusu();
        aktualizujTextStatusu();
        zobrazZustatek();

        //Nastavení čtení pravidelně gps stavu, informací o uživateli a statutu každé 3 sekundy

        obnoveniHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zkontrolujGps();

                aktualizujIkonyStatusu();
                aktualizujTextStatusu();
                zobrazZustatek();
                zjistiPolohuANastavDoJS();
                // Re-posting itself makes each tick start 3000 ms after the previous one ended;
                // the loop only stops when removeCallbacksAndMessages(null) is called.
                obnoveniHandler.postDelayed(this, 3000);
            }
        }, 3000);

        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                // Counts satellites used in the current fix against all reported ones, e.g. 12
                // reported and 7 used in the fix show as "7/12".
                int satelitesInUse = 0;
                int total = status.getSatelliteCount();

                for (int i = 0; i < total; i++) {
                    if (status.usedInFix(i)) {
                        satelitesInUse++;
                    }
                }

                int finalSatelitesInUse = satelitesInUse;
                runOnUiThread(() -> textGpsSatelity.setText(finalSatelitesInUse + "/" + total));
            }
        };

        // Kontrola o práva aplikace k přístupu na gps zařízení
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Registration needs the fine location permission; when it is missing the request
            // below is answered in onRequestPermissionsResult, which registers the same callback.
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            lm.registerGnssStatusCallback(gnssCallback, new Handler());
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult; Bluetooth uses the separate code 2001.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 456;

    // Stránka portálu, kterou obrazovka zobrazuje
    protected String adresaStranky() {
        // jePortalovaStranka derives the accepted host from this address, so changing it also
        // changes which pages receive the account values.
        return "https://www.taxisoft.eu/aplikace-app/android_driver/taxi999/mypreorders.php";
    }

    // Údaje uživatele se vyplní jen do stránky portálu (https a host adresy obrazovky)
    private boolean jePortalovaStranka(String url) {
        // Example: an https URL on the same host returns true, while the same host over http or
        // any other host returns false, and so does a portal address without a host.
        Uri uri = Uri.parse(url);
        String portalHost = Uri.parse(adresaStranky()).getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && portalHost != null && portalHost.equalsIgnoreCase(uri.getHost());
    }

    // Metoda na zkontrolování stavu gps (zapnuto/vypnuto)
    private void zkontrolujGps() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Reports only whether the GPS provider is switched on, not whether a fix is available.
        gpsOK = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // Metoda na zobrazení aktuální ikony gps a internet
    private void aktualizujIkonyStatusu() {
        // GPS ikona
        iconGps.setImageResource(gpsOK
                ? R.drawable.gpsok
                : R.drawable.gpserr);

        // Internet ikona
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the result is null, which counts as offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean internetOK = (ni != null && ni.isConnected());
        iconInternet.setImageResource(internetOK
                ? R.drawable.connectok
                : R.drawable.connecterr);

        // Viditelnost layoutů (upřesňujeme pro obě situace)
        if (!internetOK) {
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            noGpsLayout.setVisibility(View.GONE);
        } else if (!gpsOK) {
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);
            noGpsLayout.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
            noGpsLayout.setVisibility(View.GONE);
        }
    }

    // Nastavení textu aktuálního statutu uživatelského účtu
    private void aktualizujTextStatusu() {


        // Načte údaje a statut uživatelského účtu z SharedPreferences
        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        // An unregistered account clears the text and returns before the status is read.
        boolean isRegistered = prefs.getBoolean("user_registered", false);
        if (!isRegistered) {
            if (infoText != null) {
                infoText.setText(""); // Nic neukazuj pro nepřihlášeného

            }
            return;
        }

        String status = prefs.getString("user_status", "");
        int resId;

        // Podle přihlášeného statutu uživatele zobrazit v infoText odpovídající zpráva
        switch (status) {
            case "AKTIVNI":
                resId = R.string.status_active;
                break;
            case "BLOCKED":
                resId = R.string.status_insufficient_funds;
                break;
            case "ARCHIV":
                resId = R.string.status_blocked_by_admin;
                break;
            case "ZMENA":
                resId = R.string.status_change_pending;
                break;
            default:
                resId = R.string.status_waiting_for_approval;
        }


        if (infoText != null) {
            infoText.setText(getString(resId));
        }
    }

    //Metoda na zobrazení zástatku uživatelského účtu
    private void zobrazZustatek() {
        SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
        String amount = prefs.getString("user_amount", "");
        // An empty amount leaves the previous text in place; otherwise the currency is appended,
        // e.g. "250" shows as "250 Kč".
        if (textZustatek != null && !amount.isEmpty()) {
            textZustatek.setText(amount + " Kč");
        }
    }


    // Metoda na zjištění polohy uživatele
    private void zjistiPolohuANastavDoJS() {
        // Without the permission, or without a cached GPS fix (null location), nothing is sent to
        // the page on this tick.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();

                // Nastavení proměnných lat a lng na zjištěné souřadnice
                String js = "javascript:zjistitPoziciZAndroidu(" + lat + ", " + lng + ")";
                // Called from the main-thread handler, so runOnUiThread runs the script at once
                // rather than queueing it.
                runOnUiThread(() -> webView.evaluateJavascript(js, null));
            }
        }
    }

    // Ošetření uvolnění paměti po ukončení aktivity
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null token removes every pending runnable, ending the 3-second loop so it no longer
        // touches the views of the finished activity.
        obnoveniHandler.removeCallbacksAndMessages(null);

        if (gnssCallback != null) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            lm.unregisterGnssStatusCallback(gnssCallback);
        }


    }


    // Definování reakce při stisknutí zpětného tlačítka (vracíme se na hlavní menu)
    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack and finishes
        // the activities above it; finish() then also closes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // Zpracování výsledku žádosti o oprávnění
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2001 comes from printReceipt, which returned early when it made the request; a
        // grant is only logged, so the user has to start printing again.
        if (requestCode == 2001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG_BLUETOOTH, "✅ Oprávnění BLUETOOTH_CONNECT uděleno");
            } else {
                Log.e(TAG_BLUETOOTH, "❌ Oprávnění BLUETOOTH_CONNECT zamítnuto");
            }
        }
        // Registers the satellite callback once location access is granted; on refusal the
        // satellite count is never updated.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).registerGnssStatusCallback(gnssCallback, new Handler());
        }
    }





    // Komunikační rozhraní s javascriptem (webView)
    public class WebAppInterface {
        /**
         * Holds the activity passed in onCreate; the bridge casts it back to MypreordersActivity
         * to reach its printing method.
         */
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        //Metoda na zobrazení zakázek z menu z javascriptu
        @JavascriptInterface
        public void zobrazMyorders() {
            // Bridge methods are called on a WebView background thread, so starting activities is
            // posted to the UI thread.
            runOnUiThread(() -> {
                Intent intent = new Intent(MypreordersActivity.this, MyordersActivity.class);
                startActivity(intent);
            });
        }

        //Metoda na zobrazení předobjednávek z javascriptu
        @JavascriptInterface
        public void zobrazMypreorders() {
            runOnUiThread(() -> {
                // Starts a new instance of this same screen on top of the current one, which stays
                // in the back stack.
                Intent intent = new Intent(MypreordersActivity.this, MypreordersActivity.class);
                startActivity(intent);
            });
        }

        //Metoda na zavření aktuální aktivity a přesměrování na hlavní menu z javascriptu
        @JavascriptInterface
        public void zavritMyorders() {
            runOnUiThread(() -> {
                Intent intent = new Intent(MypreordersActivity.this, MainActivity.class);
                startActivity(intent);
            });
        }

        //Metoda na zobrazení detailu objednávky z javascriptu
        @JavascriptInterface
        public void zobrazMypredisplayorders(String orderId) {
            // The value is passed on unchanged as the ORDER_DATA extra for the detail screen.
            Log.d("MyOrdersActivity", "Přijatý JSON z JS: " + orderId);
            runOnUiThread(() -> {
                // The WebView is torn down first, then the detail screen is started and this
                // activity finished, so no refresh tick or page script runs in between.
                destroyWebViewSafely();  // bezpečně zruš WebView
                Intent intent = new Intent(MypreordersActivity.this, MypredisplayordersActivity.class);
                intent.putExtra("ORDER_DATA", orderId);
                startActivity(intent);
                finish();
            });
        }

        //Metoda odstranění paměti o webView
        private void destroyWebViewSafely() {
            // Must come before the WebView is nulled, because a later tick would call
            // setVisibility and evaluateJavascript on a null field.
            obnoveniHandler.removeCallbacksAndMessages(null); // obnovování by sahalo na zrušené WebView
            if (webView != null) {
                try {
                    webView.stopLoading();
                    // Loading about:blank and detaching from the parent before destroy() ends page
                    // activity first; any exception is ignored and the field is nulled in every
                    // case.
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.removeAllViews();
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    webView.destroy();
                } catch (Exception e) {
                    // ignoruj
                }
                webView = null;
            }
        }

        //Metoda pro tisk účtenky skrze Bluetooth
        @JavascriptInterface
        public void printReceipt(String base64Image) {
            ((MypreordersActivity) mContext).runOnUiThread(() -> {
                ((MypreordersActivity) mContext).printReceipt(base64Image);
            });
        }

    }

    // Metoda pro výběr zařízení na tisk (bluetothových tiskáren)
    @JavascriptInterface
    public void printReceipt(String base64Image) {
        // Base64.decode throws IllegalArgumentException on malformed input; bytes that are not an
        // image make decodeByteArray return null, handled just below.
        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if (bitmap == null) {
            Log.e(TAG_BLUETOOTH, "❌ Chyba při dekódování obrázku z Base64");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG_BLUETOOTH, "❌ Bluetooth není podporován");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG_BLUETOOTH, "❌ Bluetooth není zapnutý");
            return;
        }

        // From API 31, listing and connecting to devices needs BLUETOOTH_CONNECT; the request uses
        // code 2001 and this call ends without printing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2001);
            return;
        }

        // Only bonded devices are offered; the user must pair a printer in the system settings
        // beforehand.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.isEmpty()) {
            Log.e(TAG_BLUETOOTH, "❌ Žádná spárovaná zařízení");
            return;
        }

        // Both lists are filled in the same iteration order, so the dialog index which picks the
        // device matching the clicked label "name (address)".
        List<String> deviceNames = new ArrayList<>();
        List<BluetoothDevice> deviceList = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices) {
            deviceNames.add(device.getName() + " (" + device.getAddress() + ")");
            deviceList.add(device);
        }

        // ✅ Výpis uživateli
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MypreordersActivity.this);
            builder.setTitle("Vyberte tiskárnu");
            builder.setItems(deviceNames.toArray(new String[0]), (dialog, which) -> {
                BluetoothDevice selectedDevice = deviceList.get(which);
                // Připojení a tisk blokují, proto běží mimo hlavní vlákno
                new Thread(() -> printBitmapToBluetooth(selectedDevice, bitmap)).start();
            });
            builder.show();
        });
    }

    // Metoda na odeslání výpisu pokladního dokladu nebo šriftu objednávky na tiskárnu
    private void printBitmapToBluetooth(BluetoothDevice device, Bitmap bitmap) {
        // The well-known Serial Port Profile UUID, which Bluetooth serial receipt printers accept
        // for RFCOMM connections.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        // try-with-resources closes the socket after printing or on any failure; connect() blocks,
        // which is why this runs on its own thread.
        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid)) {
            socket.connect();
            OutputStream outputStream = socket.getOutputStream();

            // The image is sent in full-width slices of at most 80 rows, each as its own raster
            // command; e.g. a height of 200 gives slices at y = 0, 80 and 160 with heights 80, 80
            // and 40.
            int maxHeight = 80;
            int imageHeight = bitmap.getHeight();
            int imageWidth = bitmap.getWidth();

            for (int y = 0; y < imageHeight; y += maxHeight) {
                int cropHeight = Math.min(maxHeight, imageHeight - y);
                Bitmap part = Bitmap.createBitmap(bitmap, 0, y, imageWidth, cropHeight);

                byte[] part_data = decodeBitmap(part);
                outputStream.write(part_data);
                outputStream.flush();
                // Pauses 200 ms after each slice before the next is written; an interrupt here
                // ends printing through the catch below.
                Thread.sleep(200);
            }


            // Three line feeds advance the paper past the image, then ESC @ initialises the
            // printer back to its default settings.
            outputStream.write(new byte[]{'\n', '\n', '\n'});
            outputStream.flush();

            // Reset
            outputStream.write(new byte[]{0x1B, 0x40});
            outputStream.flush();

            Log.d(TAG_BLUETOOTH, "✅ Tisk po částech dokončen");
        } catch (IOException | InterruptedException e) {
            // Connection, write and sleep failures are only logged; the page and the user get no
            // report.
            Log.e(TAG_BLUETOOTH, "❌ Chyba při tisku po částech: " + e.getMessage());
        }
    }

    // Metoda na převod šriftu (účtenky) na rastrový obrázek ESC/POS (GS v 0) pro tiskové zařízení
    public static byte[] decodeBitmap(Bitmap p_bitmap)  {
        int width = p_bitmap.getWidth();
        int height = p_bitmap.getHeight();

        // Rounds up to whole bytes, e.g. width 384 gives 48 bytes per row and width 385 gives 49,
        // the extra bits staying zero.
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // GS v 0 header with mode 0 (normal size), then width in bytes and height in rows, each as
        // low byte then high byte, e.g. height 300 is written as 44, 1.
        bos.write(0x1D);
        bos.write('v');
        bos.write('0');
        bos.write(0);
        bos.write(bytesPerRow % 256);
        bos.write(bytesPerRow / 256);
        bos.write(height % 256);
        bos.write(height / 256);

        for (int i = 0; i < height; i++) {
            // j steps through groups of 8 pixels; columns past the real width stay zero and print
            // as white.
            for (int j = 0; j < bytesPerRow * 8; j += 8) {
                byte bva = 0x00;
                for (int n = 0; n < 8; n++) {
                    int pxCount = j + n;
                    if (pxCount < width) {
                        int pixelColor = p_bitmap.getPixel(pxCount, i);
                        // Reads the RGB channels of the ARGB pixel and averages them; alpha is
                        // ignored, so a transparent pixel is judged by its RGB values alone.
                        int red = ((pixelColor >> 16) & 0xff);
                        int green = ((pixelColor >> 8) & 0xff);
                        int blue = (pixelColor & 0xff);
                        int gray = (red + green + blue) / 3;

                        // Tmavý pixel se tiskne
                        if (gray < 128) {
                            // Pixels are packed most significant bit first, so n = 0 sets 0x80;
                            // e.g. gray 100 prints a dot while gray 200 stays blank.
                            bva = (byte) (bva | (1 << (7 - n)));
                        }
                    }
                }
                bos.write(bva);
            }
        }
        // The result is 8 header bytes plus bytesPerRow times height data bytes, e.g. 8 + 48 × 80
        // = 3848 for a full 384-pixel slice.
        return bos.toByteArray();
    }



}
