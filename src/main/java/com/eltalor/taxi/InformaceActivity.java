/*
 * Reuses NastaveniActivity's screen but loads informace.php instead of nastaveni.php.
 */
package com.eltalor.taxi;

public class InformaceActivity extends NastaveniActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("nastaveni.php", "informace.php");
    }
}
