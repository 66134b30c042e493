/*
 * Robolectric tests of how MainActivity turns a driver's status from the portal into the page it
 * shows, the info text and the balance. Before each test, a register of four drivers is written to
 * a temp file and served by a local PortalStub, whose address goes into the portal.url system
 * property; after each test the stub is stopped and the property cleared. spustRidice stores the
 * driver id, starts the activity, and waits for the stub's request count and for user_amount
 * before running the main looper.
 */
package com.eltalor.taxi;

import static com.eltalor.taxi.MainActivityTest.FLEET;
import static com.eltalor.taxi.MainActivityTest.prefs;
import static com.eltalor.taxi.MainActivityTest.stranka;
import static com.eltalor.taxi.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltalor.taxi.stubs.PortalStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StavRidiceTest {
    private PortalStub portal;

    @Before
    public void spustPortal() throws Exception {
        Path registr = Files.createTempFile("ridici", ".txt");
        // One driver a line as id, registrace, amount; the tests expect AKTIVNI, ZMENA, ARCHIV and
        // BLOCKED to lead to registered.php, zmena.php, archiv.php and blocked.php.
        Files.writeString(registr, "1 AKTIVNI 250\n2 ZMENA 0\n3 ARCHIV 10\n4 BLOCKED -50\n");
        portal = new PortalStub(registr);
        System.setProperty("portal.url", portal.adresa());
    }

    @After
    public void zastavPortal() {
        portal.zastav();
        System.clearProperty("portal.url");
    }

    private MainActivity spustRidice(String idridice, int dotazu) throws Exception {
        // Clearing drops user_amount and user_status left by an earlier launch in the same test,
        // so the wait below sees only this launch.
        prefs().edit().clear().putBoolean("user_registered", true).putString("user_idridice", idridice).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // dotazu is a running total, because the stub's counter is never reset within a test; the
        // wait lasts at most 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && portal.pocetDotazu.get() < dotazu; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 100 && !prefs().contains("user_amount"); i++) {
            Thread.sleep(20);
        }
        // After the waits the main looper is drained, so updates posted to the UI run before the
        // asserts read it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void stavZPortaluUrciStrankuTextAZustatek() throws Exception {
        MainActivity a = spustRidice("1", 1);
        assertEquals("Aktivní", text(a, R.id.infoText));
        assertEquals("250 Kč", text(a, R.id.textZustatek));
        assertEquals("250", prefs().getString("user_amount", null));
        assertEquals(FLEET + "registered.php", stranka(a));
        // i + 2 follows the running count: driver 2 makes the second request overall, driver 3 the
        // third and driver 4 the fourth.
        String[][] pripady = {{"2", "zmena.php"}, {"3", "archiv.php"}, {"4", "blocked.php"}};
        for (int i = 0; i < pripady.length; i++) {
            assertEquals(FLEET + pripady[i][1], stranka(spustRidice(pripady[i][0], i + 2)));
        }
    }

    @Test
    public void bezIdRidiceSeNeptaANeznamyRidicNicNemeni() throws Exception {
        // With an empty id no request is expected, so the first wait ends at once while the
        // user_amount wait runs its full 2 s.
        spustRidice("", 0);
        assertEquals("NE", prefs().getString("user_status", null));
        assertEquals(0, portal.pocetDotazu.get());

        // Id 99 is not in the register, so the stub answers status ERROR.
        MainActivity a = spustRidice("99", 1);
        assertEquals(1, portal.pocetDotazu.get());
        assertFalse(prefs().contains("user_status") || prefs().contains("user_amount"));
        assertEquals("", text(a, R.id.textZustatek));
        assertEquals(FLEET + "registered.php", stranka(a));
    }
}
