package com.eltalor.taxi;

import android.net.Uri;

// Detail objednávky: data objednávky z extra ORDER_DATA jdou stránce jako parametr adresy
public class MypredisplayordersActivity extends MypreordersActivity {
    @Override
    protected String adresaStranky() {
        return super.adresaStranky().replace("mypreorders.php", "mypredisplayorders.php")
                + "?data=" + Uri.encode(getIntent().getStringExtra("ORDER_DATA"));
    }
}
