/*
 * Reuses MypreordersActivity's screen but loads myorders.php instead of mypreorders.php.
 */
package com.eltalor.taxi;

public class MyordersActivity extends MypreordersActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("mypreorders.php", "myorders.php");
    }
}
