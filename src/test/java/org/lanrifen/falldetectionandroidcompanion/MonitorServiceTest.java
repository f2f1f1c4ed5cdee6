package org.lanrifen.falldetectionandroidcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest
{
    /**
     * Each head is followed in the text by the address line and a newline when a geocoded address
     * is found.
     */
    private static final String FALL_HEAD = "A fall has been detected at or near: \n";
    private static final String EMERGENCY_HEAD = "User has called emergency services at or near: \n";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MonitorService> controller;
    private Watch watch;

    /**
     * The geocoder of a phone that knows where its fixes are.
     */
    @Implements(Geocoder.class)
    public static class KnownAddressGeocoder
    {
        /**
         * Ignores the coordinates and maxResults and answers every lookup with the same one
         * address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "1 Main Street");
            return Collections.singletonList(address);
        }
    }

    /**
     * Starts the service as MainActivity does, with the settings as extras, and connects the watch.
     */
    private void start(String telNum, boolean enableFallDetect, int delay) throws InterruptedException
    {
        Intent intent = new Intent(app, MonitorService.class);
        intent.putExtra("telnum", telNum);
        intent.putExtra("enableFallDetect", enableFallDetect);
        intent.putExtra("delay", delay);
        // create, then startCommand with flags 0 and start id 1, the order Android uses, so the
        // settings reach the service as extras.
        controller = Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        // Opened only after the start, since Watch.open retries until the server is up.
        watch = Watch.open();
    }

    @After
    public void stop() throws IOException
    {
        // Null when a test has destroyed the service itself, as destroyStopsServerAndDetection
        // does.
        if(controller != null)
        {
            watch.leave();
            controller.destroy();
        }
    }

    private static String batch(List<Double> z)
    {
        List<Double> zeros = Collections.nCopies(z.size(), 0.0);
        // List.toString gives a JSON array, so [9.81] becomes "Z":[9.81] with "X":[0.0] and
        // "Y":[0.0].
        return "{\"msgType\":\"ACCELEROMETER\",\"X\":" + zeros + ",\"Y\":" + zeros + ",\"Z\":" + z + "}";
    }

    /**
     * Streams a spike of 4.6 g among samples at rest, then empty batches, as the watch keeps
     * streaming, until an answer comes or three seconds pass.
     */
    private Message streamFall() throws InterruptedException
    {
        // 140 samples with the spike in the 26th, leaving 114 at rest after it.
        List<Double> z = new ArrayList<>(Collections.nCopies(140, 9.81));
        z.set(25, 45.0);
        watch.send(batch(z));
        // 30 waits of 100 ms make the three seconds; each empty batch keeps the detection fed
        // without adding samples.
        for(int i = 0; i < 30; i++)
        {
            String answer = watch.nextAnswer(100);
            if(answer != null)
                return new Gson().fromJson(answer, Message.class);
            watch.send(batch(Collections.emptyList()));
        }
        return null;
    }

    private Intent awaitCall(long millis) throws InterruptedException
    {
        for(long waited = 0; waited < millis; waited += 50)
        {
            // Takes and removes the next started activity, or null when none has started.
            Intent call = shadowOf(app).getNextStartedActivity();
            if(call != null)
                return call;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The GPS's part: one fix, once the service has asked for it.
     */
    private void giveFix() throws InterruptedException
    {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Waits up to 100 tries of 20 ms for the service's request; the location is sent after
        // that whether or not one came.
        for(int tries = 0; tries < 100 && gps.getLocationUpdateListeners().isEmpty(); tries++)
            Thread.sleep(20);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        gps.simulateLocation(fix);
        // The request asked for its answer on the main looper, so idling delivers the location and
        // lets the text go out before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowSmsManager.TextSmsParams lastText()
    {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static void assertCalledEmergency(Intent call)
    {
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getDataString());
    }

    /**
     * The alert: the call within the time, then, once the phone has a fix, the text to the contact.
     */
    private void assertCallThenText(long millis, String text) throws InterruptedException
    {
        assertCalledEmergency(awaitCall(millis));
        giveFix();
        assertEquals("0123", lastText().getDestinationAddress());
        assertEquals(text, lastText().getText());
    }

    @Test
    public void testMessageIsAnswered() throws InterruptedException
    {
        start("0123", true, 0);
        watch.send("{\"msgType\":\"TEST\"}");
        Message answer = watch.nextMessage(2000);
        assertEquals(Message.TEST_MSG, answer.getMsgType());
        assertTrue(answer.isReceived());
    }

    @Test
    @Config(shadows = KnownAddressGeocoder.class)
    public void fallIsAnsweredThenCalledAndTextedWithAddress() throws InterruptedException
    {
        start("0123", true, 0);
        Message answer = streamFall();
        assertEquals(Message.FALL_MSG, answer.getMsgType());
        assertFalse(answer.isCancel());

        // With delay 0, no call may start within 500 ms of the answer; assertCallThenText then
        // waits up to 3 s for it.
        assertNull(awaitCall(500));
        assertCallThenText(3000, FALL_HEAD + "1 Main Street\n");
    }

    @Test
    public void cancelledFallCallsNoOne() throws InterruptedException
    {
        // A delay of 1 s leaves time for the cancel to arrive before the call.
        start("0123", true, 1);
        assertEquals(Message.FALL_MSG, streamFall().getMsgType());
        watch.send("{\"msgType\":\"FALL\",\"cancel\":true}");
        Message answer = watch.nextMessage(2000);
        assertEquals(Message.FALL_MSG, answer.getMsgType());
        assertTrue(answer.isCancel());

        // 2500 ms reaches well past the 1 s delay, so a call that was not cancelled would show up.
        assertNull(awaitCall(2500));
        assertNull(lastText());
    }

    @Test
    public void fallWithDetectionOffIsDropped() throws InterruptedException
    {
        start("0123", false, 0);
        // With detection off, no answer comes within streamFall's three seconds.
        assertNull(streamFall());
        assertNull(awaitCall(1500));
    }

    @Test
    @Config(shadows = KnownAddressGeocoder.class)
    public void emergencyCallsAndTextsWithAddress() throws InterruptedException
    {
        start("0123", true, 0);
        watch.send("{\"msgType\":\"EMERGENCY\"}");
        assertCallThenText(2000, EMERGENCY_HEAD + "1 Main Street\n");
    }

    @Test
    public void textIsPlainWithoutAddressOrFix() throws InterruptedException
    {
        // No geocoder shadow here, so the text carries no address and is the plain sentence.
        start("0123", true, 0);
        watch.send("{\"msgType\":\"EMERGENCY\"}");
        assertCallThenText(2000, "User has called emergency services.");

        // No fix at all: the plain text after 20 s
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        watch.send("{\"msgType\":\"EMERGENCY\"}");
        assertCalledEmergency(awaitCall(2000));
        // Nothing after 19 s and the text by 21 s places the send around 20 s.
        Thread.sleep(19000);
        assertNull(lastText());
        Thread.sleep(2000);
        assertEquals("User has called emergency services.", lastText().getText());
    }

    @Test
    public void alertWithoutContactCallsAndTextsNoOne() throws InterruptedException
    {
        // An empty contact number means sendSMSMessage returns at once, while the call is still
        // made.
        start("", true, 0);
        watch.send("{\"msgType\":\"EMERGENCY\"}");
        assertCalledEmergency(awaitCall(2000));
        giveFix();
        assertNull(lastText());

        // The server still answers after an alert with no contact.
        watch.send("{\"msgType\":\"TEST\"}");
        assertTrue(watch.nextMessage(2000).isReceived());
    }

    @Test
    public void destroyStopsServerAndDetection() throws IOException, InterruptedException
    {
        start("0123", true, 0);
        // MainActivity starts the service again each time it is created
        controller.startCommand(0, 2);
        List<Thread> detection = new ArrayList<>();
        // getAllStackTraces holds only live threads, so this counts the running detection threads.
        for(Thread thread : Thread.getAllStackTraces().keySet())
        {
            if(thread instanceof FallDetection)
                detection.add(thread);
        }
        // Exactly one after two starts: the second start must not add a detection thread.
        assertEquals(1, detection.size());

        watch.leave();
        controller.destroy();
        controller = null;
        // After destroy no server accepts, so a new connection fails.
        assertFalse(new Watch().connectBlocking());
        // Gives the detection thread up to 1 s to end before checking it is no longer alive.
        detection.get(0).join(1000);
        assertFalse(detection.get(0).isAlive());
    }
}
