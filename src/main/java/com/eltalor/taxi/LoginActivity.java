/*
 * Shows the portal login page as a bare full-screen WebView with JavaScript and DOM storage
 * enabled. The page reports a successful login through the AndroidInterface bridge, which stores
 * the driver's data, marks the user registered and closes the screen. MainActivity then picks its
 * page from the stored driver id when it resumes.
 */
package com.eltalor.taxi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private static final String LOGIN_URL = "https://portal.driverapp.example/aplikace-app/android_driver/fleet/login.php";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Object() {
            // Portál přijal řidiče: uloží jeho údaje a zavře přihlášení
            @JavascriptInterface
            public void prihlasit(String phone, String password, String idridice, String email, String mesto, String firma) {
                // ulozDataUzivatele hands back a preferences editor, so the registered flag goes
                // out in the same apply as the driver data.
                MainActivity.ulozDataUzivatele(LoginActivity.this, phone, password, idridice, email, mesto, firma)
                        .putBoolean("user_registered", true)
                        .apply();
                // Bridge methods run on a WebView background thread, so finishing is posted to the
                // UI thread.
                runOnUiThread(() -> finish());
            }
        }, "AndroidInterface");
        webView.loadUrl(LOGIN_URL);
    }
}
