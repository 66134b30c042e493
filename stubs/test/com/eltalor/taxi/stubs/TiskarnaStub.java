// Stand-in for a Bluetooth receipt printer: a Robolectric shadow of BluetoothSocket whose output
// stream keeps every byte the app sends (Robolectric's own socket blocks once 1 KiB is unread),
// and the thread that asked for it.
package com.eltalor.taxi.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class TiskarnaStub extends ShadowBluetoothSocket {
    public static final ByteArrayOutputStream prijato = new ByteArrayOutputStream();
    public static volatile Thread vlakno;

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        vlakno = Thread.currentThread();
        return prijato;
    }
}
