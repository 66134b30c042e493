/*
 * Reuses MypreordersActivity's screen but loads preorders.php instead of mypreorders.php. Only
 * that page name changes.
 */
package com.eltalor.taxi;

public class PreordersActivity extends MypreordersActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("mypreorders.php", "preorders.php");
    }
}
