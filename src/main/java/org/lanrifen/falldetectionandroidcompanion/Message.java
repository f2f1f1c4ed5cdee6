/*
 * Holds one message tagged with one of the four type constants; the factories build TEST and FALL
 * messages, and the getters expose the flags and the X, Y and Z sample lists.
 */
package org.lanrifen.falldetectionandroidcompanion;

import java.util.List;

class Message
{
    static final String TEST_MSG = "TEST";
    static final String FALL_MSG = "FALL";
    static final String ACCL_MSG = "ACCELEROMETER";
    static final String EMRG_MSG = "EMERGENCY";

    private boolean received;
    private String msgType; // TEST, FALL, ACCELEROMETER, EMERGENCY
    private List<Double> X;
    private List<Double> Y;
    private List<Double> Z;
    private boolean cancel;

    /**
     * Sets only the type and received; the lists stay null and cancel false.
     */
    static Message makeTestMsg(boolean received)
    {
        Message msg = new Message();

        msg.msgType = TEST_MSG;
        msg.received = received;

        return msg;
    }

    /**
     * Sets only the type and cancel; the lists stay null and received false.
     */
    static Message makeFallMsg(boolean cancel)
    {
        Message msg = new Message();

        msg.msgType = FALL_MSG;
        msg.cancel = cancel;

        return msg;
    }

    String getMsgType(){return msgType;}
    List<Double> getX(){return X;}
    List<Double> getY(){return Y;}
    List<Double> getZ(){return Z;}
    boolean isReceived() {return received;}
    public boolean isCancel() {return cancel;}
}
