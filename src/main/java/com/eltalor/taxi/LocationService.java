/*
 * Each start command turns the service into a foreground service. On Android 8 and later it first
 * registers a low-importance channel, because a notification there must name an existing channel.
 * It then posts an ongoing notification with id 1 and asks the system to recreate it after a kill.
 */
package com.eltalor.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

// Služba na popředí typu location: aplikace si tak drží přístup k poloze i na pozadí
public class LocationService extends Service {
    private static final String KANAL_ID = "sledovani_polohy";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26, and creating an id that already exists leaves that
        // channel in place, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel kanal = new NotificationChannel(KANAL_ID, "Sledování polohy", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(kanal);
        }
        Notification notifikace = new NotificationCompat.Builder(this, KANAL_ID)
                .setContentTitle("Taxi")
                .setContentText("Poloha vozidla je sledována")
                .setSmallIcon(R.drawable.gpsok)
                .setOngoing(true)
                .build();
        startForeground(1, notifikace);
        // With START_STICKY the system recreates a killed service and calls onStartCommand again,
        // possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
