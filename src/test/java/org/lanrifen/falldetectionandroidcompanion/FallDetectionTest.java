package org.lanrifen.falldetectionandroidcompanion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallDetectionTest
{
    private static final double REST = 9.81, SPIKE = 45.0;     // 1 g and 4.6 g
    private static final List<Double> NONE = Collections.emptyList();

    private final FallDetection algo = new FallDetection();

    @Before
    public void startAlgo()
    {
        algo.start();
    }

    @After
    public void stopAlgo() throws InterruptedException
    {
        algo.interrupt();
        algo.join(1000);
    }

    private boolean send(List<Double> z) throws InterruptedException
    {
        List<Double> zeros = Collections.nCopies(z.size(), 0.0);
        return algo.set_data(zeros, zeros, z, z.size());
    }

    /**
     * Samples at rest with a spike every spikeEvery samples from the 26th on.
     */
    private static List<Double> samples(int count, int spikeEvery)
    {
        List<Double> z = new ArrayList<>(Collections.nCopies(count, REST));
        for(int i = 25; i < count; i += spikeEvery)
            z.set(i, SPIKE);
        return z;
    }

    private boolean fallWithin(long millis) throws InterruptedException
    {
        for(long waited = 0; waited < millis; waited += 10)
        {
            if(send(NONE))
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void spikesWithoutQuietAreNoFall() throws InterruptedException
    {
        send(samples(500, 10));
        assertFalse(fallWithin(1000));
    }

    /**
     * A full pass of the scan over the ring takes 500 sleeps of 10 ms.
     */
    @Test
    public void fallAfterTheRingWrapsIsFound() throws InterruptedException
    {
        send(Collections.nCopies(300, REST));
        assertFalse(fallWithin(100));
        send(Collections.nCopies(200, REST));
        // Back at slot 0, fewer than 130 new samples hold the whole fall
        send(samples(110, 1000));
        assertTrue(fallWithin(8000));
    }

    @Test
    public void fallAcrossTheRingEndIsFound() throws InterruptedException
    {
        send(Collections.nCopies(445, REST));
        // Spike in slot 470, its quiet samples in slots 471 to 499 and 0 to 140
        send(samples(196, 1000));
        assertTrue(fallWithin(8000));
    }

    @Test
    public void pendingFallDropsSamples() throws InterruptedException
    {
        send(samples(140, 1000));
        assertTrue(fallWithin(1000));

        // Dropped: this second fall is not found once the countdown turns detection back on
        assertTrue(send(samples(140, 1000)));
        for(int tries = 0; tries < 200 && send(NONE); tries++)
            Thread.sleep(10);
        assertFalse(fallWithin(1000));
    }

    @Test
    public void resetAlgoTurnsDetectionBackOn() throws InterruptedException
    {
        send(samples(140, 1000));
        assertTrue(fallWithin(1000));

        algo.reset_algo();
        assertFalse(send(NONE));
        // Taken at once: the detection thread may find this fall before set_data returns
        send(samples(140, 1000));
        assertTrue(fallWithin(1000));
    }
}
