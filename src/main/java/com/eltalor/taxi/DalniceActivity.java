/*
 * Reuses NastaveniActivity's screen but loads dalnice.php instead of nastaveni.php.
 */
package com.eltalor.taxi;

public class DalniceActivity extends NastaveniActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("nastaveni.php", "dalnice.php");
    }
}
