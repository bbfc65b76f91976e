/*
 * Sets up the whole application once per process, before any activity starts. It initialises the
 * mobile ads SDK and, on Android O and newer, registers two notification channels: a
 * high-importance one with lights and vibration, and a low-importance one with no sound. It also
 * holds a tag that marks which activity is on screen.
 */
package com.ixrato;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.ixrato.utils.Utility;
import com.google.android.gms.ads.MobileAds;

public class IxraToApplication extends Application {
    private static final String TAG = "IXRATO_APP";
    private String activeActivityTag; // tag of the activity that is visible to user

    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize The SDK
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels only exist from API 26, so older versions skip this step entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                CharSequence name = "Apna Jalore";
                String description = "Apna Jalore";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(
                        "apna_jalore", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);

                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                // Registering a channel id that already exists does not fail, so repeating this on
                // every launch is harmless.
                notificationManager.createNotificationChannel(channel);

                // channel for silent notification
                CharSequence nameSilent = "Apna Jalore Discussion";
                int importanceSilent =  NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channelSilent = new NotificationChannel(
                        "apna_jalore_silent", nameSilent, importanceSilent);
                channelSilent.setDescription("Apna Jalore Discussion");
                // A null sound keeps notifications on this low-importance channel from playing any
                // sound.
                channelSilent.setSound(null, null);
                notificationManager.createNotificationChannel(channelSilent);
            } catch (Exception e) {
                // A failure while registering channels is only logged, so application start
                // continues.
                Utility.LOG(TAG, e);
            }
        }
    }

    /**
     * Holds whatever value was last set, and is null until some caller sets it.
     */
    public void setActiveActivityTag(String activeActivityTag) {
        this.activeActivityTag = activeActivityTag;
    }

    public String getActiveActivityTag() {
        return activeActivityTag;
    }
}
