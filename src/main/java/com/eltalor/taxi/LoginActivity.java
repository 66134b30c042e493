package com.eltalor.taxi;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
                SharedPreferences.Editor editor = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).edit();
                editor.putString("user_phone", phone);
                editor.putString("user_password", password);
                editor.putString("user_idridice", idridice);
                editor.putString("user_email", email);
                editor.putString("user_mesto", mesto);
                editor.putString("user_firma", firma);
                editor.putString("user_status", "");
                editor.putBoolean("user_registered", true);
                editor.apply();
                runOnUiThread(() -> finish());
            }
        }, "AndroidInterface");
        webView.loadUrl(LOGIN_URL);
    }
}
