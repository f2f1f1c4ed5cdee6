package org.lanrifen.falldetectionandroidcompanion;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The watch's side of the link to MonitorService: a WebSocket client that keeps each answer.
 */
class Watch extends WebSocketClient
{
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    Watch()
    {
        super(URI.create("ws://localhost:8082"));
    }

    /**
     * The service opens its server on a thread of its own, so the first tries may find none.
     */
    static Watch open() throws InterruptedException
    {
        for(int tries = 0; tries < 50; tries++)
        {
            Watch watch = new Watch();
            if(watch.connectBlocking())
                return watch;
            Thread.sleep(100);
        }
        throw new IllegalStateException("no server on ws://localhost:8082");
    }

    /**
     * The next answer as its JSON, or null when none comes within the time.
     */
    String nextAnswer(long millis) throws InterruptedException
    {
        return answers.poll(millis, TimeUnit.MILLISECONDS);
    }

    Message nextMessage(long millis) throws InterruptedException
    {
        return new Gson().fromJson(nextAnswer(millis), Message.class);
    }

    /**
     * Drops the link from the watch's side first, so that the service's port is not left in
     * TIME_WAIT and a new server can bind it at once.
     */
    void leave() throws IOException
    {
        getSocket().close();
    }

    @Override
    public void onMessage(String message)
    {
        answers.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {}

    @Override
    public void onClose(int code, String reason, boolean remote) {}

    @Override
    public void onError(Exception ex) {}
}
