package org.lanrifen.falldetectionandroidcompanion;

import android.hardware.SensorManager;
import android.os.Process;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Background worker that scans a circular accelerometer buffer for a spike window followed by a
 * quiet window. buf_mutex guards the buffers and indices it shares with set_data.
 */
public class FallDetection extends Thread {

    private int buffer_index = 0;                 // buffer index
    private int algo_index = 0;                   // fall detection algorithm index

    private int F1_index = 0;                     // fall phase 1 (freefall)
    private volatile boolean flag_fall = false;   // fall detection flag

    private volatile boolean flag_enable_algo = true; // fall detection algorithm enable flag

    private final int PEAKREPTHRESH = 4;          // peak repetition threshhold
    private final int TSLEEP = 10;                // thread sleep (ms)
    private final int F0SIZE = 50;                // fall phase 0 (cur_accel) window size (samples)
    private final int F1SIZE = 80;                // fall phase 1 (low_peak) window size (samples)
    /**
     * BUFSIZE must stay at least F0SIZE + F1SIZE so no scan window, wrapping round the ring,
     * reaches its own start.
     */
    private final int BUFSIZE = 500;              // buffer size (samples)

    private double[] buffer_ax = new double[BUFSIZE];               // buffer x (m/s^2)
    private double[] buffer_ay = new double[BUFSIZE];               // buffer y (m/s^2)
    private double[] buffer_az = new double[BUFSIZE];               // buffer z (m/s^2)

    private int count = 0;                        // fall phase 2 (fall) count
    private int ui_reset_flag = 0;                // fall detection interface reset flag

    private boolean buffer_ready = false;         // allow algorithm window smoothing filter

    private Semaphore buf_mutex;                  // buffer semaphore

    FallDetection()
    {
        Arrays.fill(buffer_ax, 0.0);
        Arrays.fill(buffer_ay, 0.0);
        Arrays.fill(buffer_az, 0.0);

        this.buf_mutex = new Semaphore(1);
    }

    @Override
    public void run()
    {
        // set thread priority
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while(!this.isInterrupted())
        {
            try {
                this.buf_mutex.acquire();
            } catch (InterruptedException e) {
                this.buf_mutex.release();
                break;
            }

            // check if buffer has held more than F0SIZE+F1SIZE samples since it was cleared
            if((this.buffer_index > F0SIZE + F1SIZE || this.buffer_ready) && this.flag_enable_algo)
            {
                // get_buffer_ready reports this once more than F0SIZE + F1SIZE (130) samples are
                // stored.
                this.buffer_ready = true;

                // Phase 2 checks the F0SIZE samples from algo_index for a swing of more than 3 g.
                // Windows wrap from slot 499 to 0, as set_data does, so a fall across the ring's end
                // is found too.
                if(detect_fall_phase_2(this.algo_index, this.algo_index+F0SIZE, 3.0))
                {
                    // Phase 3 needs the next F1SIZE samples, right after the spike window, to vary
                    // by less than 2 g.
                    if(detect_fall_phase_3(algo_index+F0SIZE, algo_index+F0SIZE+F1SIZE, 2.0))
                    {
                        // With the algorithm disabled, set_data also drops incoming samples until
                        // the countdown below or reset_algo re-enables it.
                        this.flag_enable_algo = false;
                        this.flag_fall = true;
                        clear_data();
                        this.buffer_index = 0;
                        this.algo_index = 0;
                    }
                }

                // if loop completes, increment algorithm pointer
                if(++this.algo_index >= BUFSIZE){this.algo_index = 0;}
            }

            // Released before the post-fall countdown and the sleep, so set_data never waits
            // through the sleep interval.
            this.buf_mutex.release();

            // re-enable the algorithm some time after a detected fall
            if(this.flag_fall)
            {
                this.buffer_ready = false;

                // Detection turns back on after about 50 passes of at least TSLEEP ms each, so
                // roughly half a second or more after a fall.
                if(this.ui_reset_flag > 50)
                {
                    this.ui_reset_flag = 0;
                    this.flag_enable_algo = true;
                    this.flag_fall = false;
                }

                this.ui_reset_flag++;
            }

            // sleep
            try {
                this.sleep(TSLEEP, 0);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public boolean get_buffer_ready(){return this.buffer_ready;}

    /**
     * Copies the first lstLength samples into the ring buffer, wrapping from slot 499 back to 0.
     * Each list needs at least lstLength entries. Returns the fall flag so the caller sees a
     * detection.
     */
    public boolean set_data(List<Double> ax, List<Double> ay, List<Double> az,
                            int lstLength) throws InterruptedException
    {
        // While a fall is pending, the batch is discarded without taking the lock.
        if(this.flag_enable_algo)
        {
            this.buf_mutex.acquire();

            for(int i = 0; i < lstLength; i++)
            {
                this.buffer_ax[this.buffer_index] = ax.get(i);
                this.buffer_ay[this.buffer_index] = ay.get(i);
                this.buffer_az[this.buffer_index] = az.get(i);

                // increment buffer pointer
                if(++this.buffer_index > BUFSIZE-1){this.buffer_index = 0;}
            }

            this.buf_mutex.release();
        }

        return this.flag_fall;
    }

    /**
     * Re-enables detection at once, without waiting for the run loop's countdown.
     */
    public void reset_algo() throws InterruptedException {
        this.buf_mutex.acquire();
        clear_data();
        this.flag_enable_algo = true;
        this.flag_fall = false;
        this.buf_mutex.release();
    }

    private void clear_data()
    {
        Arrays.fill(this.buffer_ax, 0.0);
        Arrays.fill(this.buffer_ay, 0.0);
        Arrays.fill(this.buffer_az, 0.0);
    }

    // find max and min accel, true if diff > threshhold
    private boolean detect_fall_phase_2(int start, int stop, double threshhold)
    {
        double accel, accel_max, accel_min;
        double ax, ay, az;
        accel_max = 0.0;
        // 10000 g is above any real magnitude, so the first sample always replaces it. On an empty
        // window (start == stop) the difference is negative and phase 2 returns false.
        accel_min = 10000.0;

        for(int i = start; i < stop; i++)
        {
            // get data accel
            ax = this.buffer_ax[i % BUFSIZE];
            ay = this.buffer_ay[i % BUFSIZE];
            az = this.buffer_az[i % BUFSIZE];

            // calculate acceleration magnitude, divide by gravity
            accel = Math.sqrt(Math.abs(ax)*Math.abs(ax) + Math.abs(ay)*Math.abs(ay)
                    + Math.abs(az)*Math.abs(az));
            // Converts to units of g. A device at rest reading (0, 0, 9.81) gives about 1.0.
            accel = accel / SensorManager.GRAVITY_EARTH;

            // compare to max, min
            if(accel > accel_max){accel_max = accel;}
            if(accel < accel_min){accel_min = accel;}
        }

        if(accel_max - accel_min > threshhold){return true;}
        return false;
    }

    // find max and min accel, true if diff < threshhold
    private boolean detect_fall_phase_3(int start, int stop, double threshhold)
    {
        double accel, accel_max, accel_min;
        double ax, ay, az;
        accel_max = 0.0;
        // Same scan as phase 2 but passes when the spread is below the threshold, so an empty
        // window returns true.
        accel_min = 10000.0;

        for(int i = start; i < stop; i++)
        {
            // get data accel
            ax = this.buffer_ax[i % BUFSIZE];
            ay = this.buffer_ay[i % BUFSIZE];
            az = this.buffer_az[i % BUFSIZE];

            // calculate acceleration magnitude, divide by gravity
            accel = Math.sqrt(Math.abs(ax)*Math.abs(ax) + Math.abs(ay)*Math.abs(ay)
                    + Math.abs(az)*Math.abs(az));
            accel = accel / SensorManager.GRAVITY_EARTH;

            // compare to max, min
            if(accel > accel_max){accel_max = accel;}
            if(accel < accel_min){accel_min = accel;}
        }
        if(accel_max - accel_min < threshhold){return true;}
        return false;
    }
}
