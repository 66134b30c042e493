/*
 * Reuses MypreordersActivity's screen but loads orders.php instead of mypreorders.php.
 */
package com.eltalor.taxi;

public class OrdersActivity extends MypreordersActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("mypreorders.php", "orders.php");
    }
}
