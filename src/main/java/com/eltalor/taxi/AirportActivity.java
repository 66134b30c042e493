/*
 * Reuses NastaveniActivity's screen but loads airport.php instead of nastaveni.php.
 */
package com.eltalor.taxi;

public class AirportActivity extends NastaveniActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("nastaveni.php", "airport.php");
    }
}
