/*
 * Shows a driver-portal settings page in a WebView, framed by native indicators for GPS,
 * connectivity, driver status and balance. When a portal page finishes loading, values stored in
 * the "MyAppPrefs" SharedPreferences are copied into the page's form fields by injected
 * JavaScript. The page calls back through the AndroidInterface bridge to save a new password or
 * email, or to close the screen. A Handler reruns the GPS check, visibility switch, status text
 * and balance every 3 seconds until onDestroy stops it. File uploads keep the WebView's callback
 * in uploadMessage until onActivityResult answers it.
 */
package com.eltalor.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class NastaveniActivity extends AppCompatActivity {

	private WebView webView;
	private ImageView iconGps, iconInternet;
	private LinearLayout noGpsLayout, noInternetLayout;
	private TextView textZustatek;
	private TextView textGpsSatelity;
	/**
	 * Written by zkontrolujGps and read by aktualizujIkonyStatusu, so the check must run before
	 * the icon update in each refresh.
	 */
	private boolean gpsOK = false;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * posted runnables run on the UI thread.
	 */
	private final Handler obnoveniHandler = new Handler();
	/**
	 * Pending WebView file-chooser callback; each one is answered once, either with results or
	 * with null, and then cleared.
	 */
	private ValueCallback<Uri[]> uploadMessage;
	/**
	 * Output location of the last camera capture, used when the camera returns no data URI.
	 */
	private Uri cameraImageUri;
	/**
	 * Shared by the camera and the file picker, so onActivityResult cannot tell them apart by
	 * request code.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 10000;
	private GnssStatus.Callback gnssCallback;
	private static final int REQUEST_LOCATION_PERMISSION = 456;
	private TextView infoText; // okénko pro info o stavu řidiče
	private static final String NASTAVENI_URL = "https://driver-portal.example/aplikace-app/android_driver/taxi999/nastaveni.php";



	/**
	 * Forces fontScale to 1.0 so the system font size does not resize the layout; a device set to
	 * 1.3 gets a copied configuration at 1.0, while a device already at 1.0 keeps its base
	 * context.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		Configuration config = new Configuration(base.getResources().getConfiguration());
		if (config.fontScale != 1.0f) {
			config.fontScale = 1.0f;
			Context newContext = base.createConfigurationContext(config);
			super.attachBaseContext(newContext);
		} else {
			super.attachBaseContext(base);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nastaveni);

		// ⚙️ UI prvky
		iconGps = findViewById(R.id.iconGps);
		iconInternet = findViewById(R.id.iconInternet);
		noGpsLayout = findViewById(R.id.noGpsLayout);
		noInternetLayout = findViewById(R.id.noInternetLayout);
		infoText = findViewById(R.id.infoText);
		textZustatek = findViewById(R.id.textZustatek);
		textGpsSatelity = findViewById(R.id.textGpsSatelity);
		webView = findViewById(R.id.webViewNastaveni);

		Button btnZapnoutGps = findViewById(R.id.btnZapnoutGps);

		// After the user turns location on and comes back, the 3-second refresh notices the change
		// and shows the WebView again.
		btnZapnoutGps.setOnClickListener(v -> {
			// Otevře systémové nastavení GPS
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		});

// Nastav tmavé stavové a navigační lišty
		Window window = getWindow();
		window.setStatusBarColor(Color.BLACK);
		window.setNavigationBarColor(Color.BLACK);

// Pro Android 11+ (API 30) můžeme řídit i barvu ikon
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				// A value of 0 under a mask with both light flags clears both, giving light icons
				// on the black bars.
				controller.setSystemBarsAppearance(
						0, // 0 = tmavé ikony vypnuté => ikony světlé
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
								WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
				);
			}
		}


		WebSettings settings = webView.getSettings();
		// The page scripts and the AndroidInterface bridge need JavaScript, and DOM storage gives
		// the page localStorage.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (jeStrankaPortalu(url)) {
					return false;
				}
				// Stránky mimo portál se otevřou v prohlížeči, AndroidInterface dostane jen portál
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Stored values are injected only into pages whose scheme, host and port match the
				// portal.
				if (!jeStrankaPortalu(url)) {
					return;
				}
				SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
				String phone = prefs.getString("user_phone", "");
				String password = prefs.getString("user_password", "");
				String email = prefs.getString("user_email", "");
				String mesto = prefs.getString("user_mesto", "");
				String firma = prefs.getString("user_firma", "");
				String id_ridice = prefs.getString("user_idridice", "");
				String status = prefs.getString("user_status", "");

				// Missing keys default to "", so fields get empty strings. Backslashes are escaped
				// before quotes: O'Neil becomes O\'Neil inside the single-quoted literal, and the
				// reverse order would double the backslash added for the quote.
				String js =
						"javascript:(function() {" +
								"document.getElementById('localstoragephone').value = '" + phone.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstoragepassword').value = '" + password.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstorageemail').value = '" + email.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstoragemesto').value = '" + mesto.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstoragefirma').value = '" + firma.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstoragestatus').value = '" + status.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"document.getElementById('localstorageidridice').value = '" + id_ridice.replace("\\", "\\\\").replace("'", "\\'") + "';" +
								"})()";

				webView.evaluateJavascript(js, null);
			}
		});

		// Příjem souborů / fotky
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Answers an earlier unfinished request with null before the new one replaces it.
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}
				uploadMessage = filePathCallback;

				String[] acceptTypes = fileChooserParams.getAcceptTypes();
				boolean isImage = false;
				if (acceptTypes != null) {
					for (String type : acceptTypes) {
						if (type != null && type.toLowerCase().contains("image/")) {
							isImage = true;
							break;
						}
					}
				}

				if (isImage) {
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A null result means no app can take photos, so the request ends at the lines
					// below.
					if (captureIntent.resolveActivity(getPackageManager()) != null) {
						try {
							// Vytvoř dočasný soubor
							File imageFile = File.createTempFile(
									"photo_", ".jpg",
									getExternalFilesDir(Environment.DIRECTORY_PICTURES));

							// Získej URI přes FileProvider
							cameraImageUri = FileProvider.getUriForFile(
									NastaveniActivity.this,
									getPackageName() + ".provider",
									imageFile);

							// Nastav URI jako výstup pro fotografii
							captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
							captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivityForResult(captureIntent, FILE_CHOOSER_RESULT_CODE);
							return true;
						} catch (IOException e) {
							Log.e("CameraIntent", "Chyba při vytváření souboru", e);
							uploadMessage = null; // s false odpoví WebView samo
							return false;
						}
					}
					// Fotoaparát není k dispozici
					uploadMessage = null;
					return false;
				}


				// Jinak klasický výběr souboru
				Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
				fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
				fileIntent.setType("*/*");
				startActivityForResult(Intent.createChooser(fileIntent, "Vyberte soubor"), FILE_CHOOSER_RESULT_CODE);
				return true;
			}
		});
		// Page JavaScript reaches the WebAppInterface methods under this name; bridge calls arrive
		// on a WebView background thread, not the UI thread.
		webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

		webView.loadUrl(adresaStranky());

		// The first refresh runs at once so the screen is correct before the 3-second loop starts.
		zkontrolujGps();
		aktualizujIkonyStatusu();
		aktualizujTextStatusu();
		zobrazZustatek();
		obnoveniHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				zkontrolujGps();
				aktualizujIkonyStatusu();
				aktualizujTextStatusu();
				zobrazZustatek();
				// The runnable reposts itself, so the loop runs until onDestroy removes it.
				obnoveniHandler.postDelayed(this, 3000);
			}
		}, 3000);


		// Counts satellites used in the fix against all reported ones: 12 reported with 7 used
		// shows "7/12".
		gnssCallback = new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				final int satCount = status.getSatelliteCount();
				int usedInFixCount = 0;
				for (int i = 0; i < satCount; i++) {
					if (status.usedInFix(i)) {
						usedInFixCount++;
					}
				}
				final int finalUsed = usedInFixCount;

				runOnUiThread(() -> {
					textGpsSatelity.setText(finalUsed + "/" + satCount);
				});
			}
		};

// Registrace callbacku při startu aktivity, jen pokud máme permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Registration needs ACCESS_FINE_LOCATION; without it the request below runs and
			// registration waits for onRequestPermissionsResult.
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler());
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only one permission is requested, so only the first result is checked; a denial leaves
		// the satellite text unchanged.
		if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			((LocationManager) getSystemService(LOCATION_SERVICE)).registerGnssStatusCallback(gnssCallback, new Handler());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FILE_CHOOSER_RESULT_CODE) {
			// Without a pending callback there is nothing to answer.
			if (uploadMessage == null) return;

			Uri[] results = null;
			// A cancelled or failed result leaves results null, which the WebView treats as no
			// file chosen.
			if (resultCode == Activity.RESULT_OK) {
				// The file picker returns its choice as the Intent's data URI.
				Uri result = data != null ? data.getData() : null;
				if (result != null) {
					results = new Uri[]{result};
				} else if (cameraImageUri != null) {
					// Fotoaparát může vrátit prázdný Intent, fotka je v cameraImageUri
					results = new Uri[]{cameraImageUri};
				}
			}

			uploadMessage.onReceiveValue(results);
			// Cleared so a later chooser call does not answer the same callback again.
			uploadMessage = null;
		}
	}

	// Stránka portálu, kterou obrazovka zobrazuje
	protected String adresaStranky() {
		return NASTAVENI_URL;
	}

	/**
	 * Compares only scheme, host and port with NASTAVENI_URL; the path is ignored. A different
	 * path on the same https host matches, plain http does not, and -1 equals -1 when neither URL
	 * gives a port.
	 */
	private static boolean jeStrankaPortalu(String url) {
		if (url == null) {
			return false;
		}
		Uri nactena = Uri.parse(url);
		Uri portal = Uri.parse(NASTAVENI_URL);
		// A null scheme or host becomes "", so the comparison returns false instead of throwing.
		return portal.getScheme().equalsIgnoreCase(nactena.getScheme() == null ? "" : nactena.getScheme())
				&& portal.getHost().equalsIgnoreCase(nactena.getHost() == null ? "" : nactena.getHost())
				&& portal.getPort() == nactena.getPort();
	}

	private void zkontrolujGps() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Reports whether the GPS provider is switched on, not whether it has a fix.
		gpsOK = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void aktualizujIkonyStatusu() {
		iconGps.setImageResource(gpsOK ? R.drawable.gpsok : R.drawable.gpserr);

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean internetOK = activeNetwork != null && activeNetwork.isConnected();

		iconInternet.setImageResource(internetOK ? R.drawable.connectok : R.drawable.connecterr);

		// No internet takes precedence over no GPS; the WebView shows only when both are
		// available.
		if (!internetOK) {
			// Není internet – ukazujeme jen hlášku o chybějícím připojení
			webView.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);
			noGpsLayout.setVisibility(View.GONE);
		} else if (!gpsOK) {
			// Je internet, ale GPS není zapnuto – ukazujeme hlášku GPS
			webView.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.GONE);
			noGpsLayout.setVisibility(View.VISIBLE);
		} else {
			// Vše je v pořádku – zobrazíme WebView
			webView.setVisibility(View.VISIBLE);
			noInternetLayout.setVisibility(View.GONE);
			noGpsLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Maps the stored status to a string resource; an unknown or missing status falls to the
	 * waiting-for-approval text.
	 */
	private void aktualizujTextStatusu() {

		SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
		boolean registered = prefs.getBoolean("user_registered", false);
		if (!registered) {
			// pokud není registrovaný, nic nezobrazuj
			if (infoText != null) infoText.setText("");
			return;
		}

		String status = prefs.getString("user_status", "");
		int resId;

		switch (status) {
			case "ZMENA":
				resId = R.string.status_change_pending;
				break;
			case "AKTIVNI":
				resId = R.string.status_active;
				break;
			case "BLOCKED":
				resId = R.string.status_insufficient_funds;
				break;
			case "ARCHIV":
				resId = R.string.status_blocked_by_admin;
				break;
			default:
				resId = R.string.status_waiting_for_approval;
				break;
		}

		if (infoText != null) {
			infoText.setText(getString(resId));
		}
	}

	/**
	 * Appends the currency suffix, so "250" shows as "250 Kč"; an empty amount leaves the previous
	 * text as it is.
	 */
	private void zobrazZustatek() {
		SharedPreferences prefs = getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
		String castka = prefs.getString("user_amount", "");
		if (textZustatek != null && !castka.isEmpty()) {
			textZustatek.setText(castka + " K\u010d");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message, which stops the refresh loop.
		obnoveniHandler.removeCallbacksAndMessages(null);

		if (gnssCallback != null) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Unregisters the GNSS callback registered in onCreate or after the permission grant.
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		}
	}

	// 🔗 JavaScript interface pro uložení dat z webu
	public class WebAppInterface {
		/**
		 * Holds the activity passed in onCreate; zavritInformace casts it back, so it must be a
		 * NastaveniActivity.
		 */
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		// Ukládá se jen heslo a email, ostatní parametry se nepřepisují
		@JavascriptInterface
		public void obnovDataUzivatele(String phone, String password, String email, String mesto, String firma, String id_ridice) {
			// The page passes six values; phone, town, company and driver id are ignored, and the
			// saved password and email reach the page again on the next onPageFinished.
			Log.d("NastaveniActivity", "\ud83d\udfe1 Vol\u00e1n\u00ed obnovDataUzivatele() zachyceno");

			SharedPreferences prefs = mContext.getSharedPreferences("MyAppPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			// password měníme jen pokud není null a není prázdný
			if (password != null && !password.isEmpty()) {
				editor.putString("user_password", password);
			}

			// email měníme jen pokud není null a není prázdný
			if (email != null && !email.isEmpty()) {
				editor.putString("user_email", email);
			}

			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();

			Log.d("NastaveniActivity", "\ud83d\udfe2 Data ulo\u017eena z WebView:");
			Log.d("NastaveniActivity", "Email: " + email);
		}

		@JavascriptInterface
		public void zavritInformace() {
			// Bridge calls arrive off the main thread, so finish is posted to the UI thread.
			Log.d("NastaveniActivity", "\ud83d\udd34 Vol\u00e1n\u00ed zavritInformace() zachyceno");
			((NastaveniActivity) mContext).runOnUiThread(() -> {
				((NastaveniActivity) mContext).finish(); // Zavře aktivitu
			});
		}
	}


}
