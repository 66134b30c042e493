/*
 * Reuses MypreordersActivity's screen but loads taxometr.php instead of mypreorders.php.
 */
package com.eltalor.taxi;

public class TaxometrActivity extends MypreordersActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("mypreorders.php", "taxometr.php");
    }
}
