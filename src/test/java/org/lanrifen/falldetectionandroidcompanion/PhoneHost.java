package org.lanrifen.falldetectionandroidcompanion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start: runs the app as a phone would, with Robolectric as the host, and plays the watch.
 * Not one of the tests; README.md gives its command:
 * -Dname, -Dnumber: the contact entered on the screen;
 * -Dmessages: a file of the watch's messages, one JSON Message a line;
 * -Dseconds: how long to wait after the last one for the alert's timers.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost
{
    private static final long PAUSE = 200;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void run() throws IOException, InterruptedException
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);

        // Android creates the service that MainActivity binds and starts
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), service.get().onBind(null));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        MainActivityTest.enterContact(activity.get(), System.getProperty("name"), System.getProperty("number"),
                DialogInterface.BUTTON_POSITIVE);

        Watch watch = Watch.open();
        for(String line : Files.readAllLines(Paths.get(System.getProperty("messages"))))
        {
            System.out.println("watch sends: " + line);
            watch.send(line);
            phone(watch, PAUSE);
        }
        phone(watch, Long.parseLong(System.getProperty("seconds")) * 1000);

        watch.leave();
        activity.destroy();
        service.destroy();
    }

    /**
     * The phone's part for a while: prints each answer, call and text, and gives each request
     * for a location a fix.
     */
    private void phone(Watch watch, long millis) throws InterruptedException
    {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for(long waited = 0; waited < millis; waited += 100)
        {
            String answer = watch.nextAnswer(100);
            if(answer != null)
                System.out.println("watch gets: " + answer);
            Intent call;
            while((call = shadowOf(app).getNextStartedActivity()) != null)
                System.out.println("phone calls: " + call.getDataString());
            if(!gps.getLocationUpdateListeners().isEmpty())
            {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(51.5);
                fix.setLongitude(-0.12);
                gps.simulateLocation(fix);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if(sms.getLastSentTextMessageParams() != null)
            {
                System.out.println("phone texts " + sms.getLastSentTextMessageParams().getDestinationAddress()
                        + ": " + sms.getLastSentTextMessageParams().getText());
                sms.clearLastSentTextMessageParams();
            }
        }
    }
}
