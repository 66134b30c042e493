/*
 * Robolectric tests of receipt printing in MypreordersActivity. printReceipt gets a Base64 PNG and
 * is expected to ask for BLUETOOTH_CONNECT, offer the bonded printers in a dialog, and send the
 * image to the chosen one as ESC/POS raster bands. TiskarnaStub shadows BluetoothSocket, so the
 * bytes sent collect in its static buffer, which is reset before each test. Native graphics mode
 * lets Bitmap pixels and PNG compression work for real.
 */
package com.eltalor.taxi;

import static com.eltalor.taxi.MainActivityTest.app;
import static com.eltalor.taxi.MainActivityTest.zavolej;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.eltalor.taxi.stubs.TiskarnaStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TiskarnaStub.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiskTest {
    private MypreordersActivity a;
    private BluetoothAdapter adapter;

    @Before
    public void priprav() {
        // prijato is static and shared by every test, so bytes from an earlier test would
        // otherwise remain in it.
        TiskarnaStub.prijato.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice prvni = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(prvni).setName("Tiskárna A");
        BluetoothDevice druha = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(druha).setName("Tiskárna B");
        // A HashSet has no fixed order, so the items are compared as a set, and clickOnItem(0) may
        // pick either printer; the expected bytes do not depend on which one.
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(prvni, druha)));
        a = Robolectric.buildActivity(MypreordersActivity.class).setup().get();
    }

    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void tiskneVybraneTiskarnePoPasech() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // 16 px wide gives 2 bytes a row; the expected output splits the 100 rows into a band of
        // 80 and a band of 20, each with the header GS v 0, mode 0, width 2, height in rows, then
        // 3 line feeds and ESC @, 8 + 160 + 8 + 40 + 5 = 221 bytes.
        Bitmap obrazek = Bitmap.createBitmap(16, 100, Bitmap.Config.ARGB_8888);
        obrazek.eraseColor(Color.WHITE);
        obrazek.setPixel(0, 0, Color.BLACK);
        obrazek.setPixel(9, 85, Color.BLACK);
        zavolej(a, "printReceipt", png(obrazek));

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Set<CharSequence> polozky = new HashSet<>(Arrays.asList(dialog.getItems()));
        assertEquals(Set.of("Tiskárna A (00:11:22:33:44:55)", "Tiskárna B (66:77:88:99:AA:BB)"), polozky);
        dialog.clickOnItem(0);

        byte[] ocekavano = new byte[8 + 80 * 2 + 8 + 20 * 2 + 5];
        byte[] hlavicka1 = {0x1D, 'v', '0', 0, 2, 0, 80, 0};
        byte[] hlavicka2 = {0x1D, 'v', '0', 0, 2, 0, 20, 0};
        System.arraycopy(hlavicka1, 0, ocekavano, 0, 8);
        System.arraycopy(hlavicka2, 0, ocekavano, 168, 8);
        // Pixel (0,0) is the top bit of the first data byte.
        ocekavano[8] = (byte) 0x80;
        // Pixel (9,85) is row 5 of the second band, whose data starts at 176; that row starts at
        // 186, and x 9 is bit 6 of its byte 1, so 0x40 goes at 187.
        ocekavano[176 + 5 * 2 + 1] = 0x40;
        // The trailer starts at 216 = 176 + 40, right after the second band.
        System.arraycopy(new byte[]{'\n', '\n', '\n', 0x1B, 0x40}, 0, ocekavano, 216, 5);
        // Sending runs off the main thread, so the test waits up to 5 s for all 221 bytes.
        for (int i = 0; i < 250 && TiskarnaStub.prijato.size() < ocekavano.length; i++) {
            Thread.sleep(20);
        }
        assertNotEquals(Looper.getMainLooper().getThread(), TiskarnaStub.vlakno);
        assertArrayEquals(ocekavano, TiskarnaStub.prijato.toByteArray());
    }

    @Test
    public void bezObrazkuBluetoothNeboTiskarnyNeniDialog() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String obrazek = png(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A payload that is not an image, a disabled adapter and an empty bonded list should each
        // end with no dialog and no bytes sent.
        zavolej(a, "printReceipt", Base64.encodeToString("není obrázek".getBytes(), Base64.DEFAULT));
        shadowOf(adapter).setEnabled(false);
        zavolej(a, "printReceipt", obrazek);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        zavolej(a, "printReceipt", obrazek);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, TiskarnaStub.prijato.size());
    }

    @Test
    public void bezOpravneniONejZada() throws Exception {
        // No permission is granted here, so the call should request it with code 2001 and show no
        // dialog.
        zavolej(a, "printReceipt", png(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(2001, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rastrTiskneTmaveBodyADoplniSirku() {
        Bitmap radek = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        radek.eraseColor(Color.WHITE);
        radek.setPixel(0, 0, Color.rgb(100, 127, 154));
        radek.setPixel(1, 0, Color.rgb(128, 128, 128));
        radek.setPixel(9, 0, Color.BLACK);
        // 10 px are padded to 2 bytes. rgb(100,127,154) prints (0x80) while grey 128 stays white,
        // pinning the dark threshold, and black at x 9 gives 0x40.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, 1, 0, (byte) 0x80, 0x40}, MypreordersActivity.decodeBitmap(radek));
    }
}
