/*
 * Runs a WebSocket server on a background thread. The server takes JSON messages carrying
 * accelerometer samples, passes them to a fall detector, and answers test, fall and emergency
 * messages. When a fall is found and detection is on, the client gets a fall message and a call
 * for help is scheduled, which a cancel message can still stop. Calling for help dials the fixed
 * number, asks for one best-effort location fix, and texts the configured number, adding the
 * street address when geocoding finds one. Settings come from the start intent or from setters
 * reached through the binder.
 */
package org.lanrifen.falldetectionandroidcompanion;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MonitorService extends Service {
    /**
     * The number dialled by every callAndText, whatever smsNumber holds.
     */
    private static final String emergNumber = "911";

    /* Number to text */
    private String smsNumber = null;


    /**
     * Read on the server thread in onMessage; when false, a detected fall only resets the
     * detector.
     */
    private boolean fallDetectOn = true;


    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Seconds to wait before calling after a fall; the timer waits delay + 1 seconds, so 0 gives
     * 1000 ms and 5 gives 6000 ms.
     */
    private int delay = 0;


    public void setFallDetectOn(boolean state) {
        fallDetectOn = state;
    }


    public void setSmsNumber(String newNumber) {
        this.smsNumber = newNumber;
    }

    private Thread serverThread;
    private ServiceWebSocketServer wss;

    /**
     * Runs from the one-fix listener. Texts messageHead followed by every address line of the
     * first geocoder result, each ending in a newline; with no result or an IOException it texts
     * the plain message instead. A null location sends nothing here and leaves the text to the
     * timeout.
     */
    public void onLocationUpdated(Location location, String messageHead, String message) {
        if (location != null) {
            Geocoder geo = new Geocoder(this);
            List<Address> addrLst;
            try {
                addrLst = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addrLst == null || addrLst.isEmpty()) {
                    // No address known for this location, send the plain message
                    Telephone.sendSMSMessage(smsNumber, message);
                } else {
                    Address address = addrLst.get(0);
                    StringBuilder sb = new StringBuilder();
                    System.out.println(addrLst.size());
                    System.out.println(address.getMaxAddressLineIndex());
                    sb.append(messageHead);
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        sb.append(address.getAddressLine(i) + "\n");
                    }
                    Telephone.sendSMSMessage(smsNumber, sb.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Telephone.sendSMSMessage(smsNumber, message);
            }


            // Cancelling the pending timeout stops the plain message from going out a second time
            // after the address text.
            if (locationTimeout != null) {
                locationTimeout.cancel();
                locationTimeout = null;
            }
        }
    }

    private Timer locationTimeout;

    /**
     * Dials before asking for a location, so the call does not wait on the fix. Both strings are
     * captured for the listener and for the 20-second timeout.
     */
    public void callAndText(final String txtMsgBegin, final String txtMsg) {
        Telephone.callTelNumber(this, emergNumber);
        OnLocationUpdatedListener locationListener = new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                MonitorService.this.onLocationUpdated(location, txtMsgBegin, txtMsg);
            }
        };
        // oneFix ends the request after its first update, so this request reaches
        // onLocationUpdated at most once.
        SmartLocation.with(this).location().oneFix().
                config(LocationParams.BEST_EFFORT).start(locationListener);


        // Without a location fix in time, text the message without an address
        locationTimeout = new Timer();
        locationTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                Telephone.sendSMSMessage(smsNumber, txtMsg);
                locationTimeout.cancel();
                locationTimeout = null;
            }
        }, 20000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The settings are read from the extras, so a start without them ends in an exception;
        // START_REDELIVER_INTENT has the system deliver the last intent again on restart.
        if (intent == null || intent.getExtras() == null) {
            throw new RuntimeException("Died in onStartCommand of MonitorService - intent was null");
        }


        // Extras that are absent leave smsNumber null, fallDetectOn false through getBoolean's
        // default, and delay 0.
        smsNumber = intent.getExtras().getString("telnum", null);
        fallDetectOn = intent.getExtras().getBoolean("enableFallDetect");
        delay = intent.getExtras().getInt("delay", 0);

        // Started again, the service keeps its one server and takes only the new settings
        if (serverThread != null) {
            return Service.START_REDELIVER_INTENT;
        }

        // wss.run blocks this thread while it serves on port 8082 of the loopback address, so only
        // clients on the same device can connect.
        serverThread = new Thread() {
            public void run() {
                InetSocketAddress addr = new InetSocketAddress("localhost", 8082);
                wss = new ServiceWebSocketServer(addr);

                wss.run();
            }
        };
        serverThread.start();
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // The overridden stop interrupts the detector thread before stopping the server; join then
        // waits for the server thread's run to return.
        try {
            wss.stop();
            serverThread.join();
        } catch (InterruptedException | IOException e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binderObj;
    }

    /**
     * Its callbacks run on the server's threads and share the timer and the detector. The detector
     * thread starts as soon as the server is built, before any client connects.
     */
    private class ServiceWebSocketServer extends WebSocketServer {

        private Gson gson = new Gson();
        private FallDetection fallDetectionAlgo = null;

        ServiceWebSocketServer(InetSocketAddress address) {
            super(address);

            fallDetectionAlgo = new FallDetection();
            fallDetectionAlgo.start();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        /**
         * Holds the pending call after a fall; a new fall cancels the older timer, so falls in
         * quick succession give one call, timed from the latest.
         */
        private Timer timer;

        @Override
        public void onMessage(WebSocket conn, String message) {
            Message msg = gson.fromJson(message, Message.class);
            if (msg.getMsgType().equals(Message.TEST_MSG)) {
                Message reply = Message.makeTestMsg(true);
                String data = gson.toJson(reply);
                conn.send(data);
            } else if (msg.getMsgType().equals(Message.ACCL_MSG)) {
                boolean fall = false;
                try {
                    // The sample count passed is the size of the X list; the result says whether
                    // these samples completed a fall.
                    fall = fallDetectionAlgo.set_data(msg.getX(), msg.getY(), msg.getZ(), msg.getX().size());

                } catch (InterruptedException e) {
                }
                if (fall && fallDetectOn) {
                    Message reply = Message.makeFallMsg(false);
                    String data = gson.toJson(reply);
                    System.out.println(data);
                    System.out.println("i've fallen");
                    conn.send(data);


                    // Call for help unless the fall is cancelled within the delay
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new CallTask(), (delay + 1) * 1000);


                } else if (fall && !fallDetectOn) {
                    try {
                        fallDetectionAlgo.reset_algo();

                    } catch (InterruptedException e) {
                    }

                }

            } else if (msg.getMsgType().equals(Message.EMRG_MSG)) {
                callAndText("User has called emergency services at or near: \n",
                        "User has called emergency services.");

            } else if (msg.getMsgType().equals(Message.FALL_MSG)) {
                // A cancel stops the pending call, resets the detector and answers with a fall
                // message whose cancel flag is true. Fall messages without the cancel flag get no
                // action.
                if (msg.isCancel()) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    try {
                        fallDetectionAlgo.reset_algo();
                    } catch (InterruptedException e) {

                    }
                    Message reply = Message.makeFallMsg(true);
                    conn.send(gson.toJson(reply));
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void stop() throws InterruptedException, IOException {
            fallDetectionAlgo.interrupt();
            super.stop();
        }
    }

    public class MonitorServiceBinder extends Binder {
        /**
         * Bound clients use this to reach the setters on the running service instance.
         */
        MonitorService getService() {
            return MonitorService.this;
        }
    }

    private final IBinder binderObj = new MonitorServiceBinder();


    /**
     * Runs on the timer's own thread once the delay after a fall passes without a cancel.
     */
    private class CallTask extends TimerTask {

        @Override
        public void run() {
            callAndText("A fall has been detected at or near: \n",
                    "A fall has been detected.");
        }

    }
}
