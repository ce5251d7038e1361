package mvx.os.movexExplorer;

import java.util.Vector;

import mvx.dsp.common.BLComm;
import mvx.runtime.MvxPool;
import mvx.runtime.MvxSession;
import mvx.util.MvxString;

/**
 * In-memory buffer that connects the rpg program side to the ME session.
 */
class MEBuffer extends BLComm {

    /**
     * serverBuffer queues data going to the client and rpgBuffer queues data for the rpg program.
     * Both are read first-in, first-out.
     */
    private Vector serverBuffer;
    private Vector rpgBuffer;
    private MvxPool pool = null;

    /**
     * Set only by stop() and never reset. Once stopped, every read with an empty queue returns
     * null without running the session.
     */
    boolean bFinished = false;

    private MESession session;

    public MEBuffer(MESession session) {
        this.session = session;
        serverBuffer = new Vector();
        rpgBuffer = new Vector();
    }

    public int getClientVersion() {
        return session.getClientVersion();
    }

    // never implemented
    public void dump() {
    }

    // sent to the client. Put it directly in the queue.
    public void write(byte[] buffer) {
        serverBuffer.addElement(buffer);
    }

    // read from the client.
    public byte[] read() {
        // Runs the session loop on the calling thread until serverWrite queues a message or stop()
        // is called. A message that is already queued is returned even after stop().
        byte[] buffer;
        if (!rpgBuffer.isEmpty()) {
            // A message waiting get it
            buffer = (byte[])rpgBuffer.firstElement();
            rpgBuffer.removeElement(buffer);
        } else {
            // Nothing waiting, run the hloop until something happens
            while (!bFinished && rpgBuffer.isEmpty())
                session.run();

            // Stop takes precedence: if a message arrived during the same run, null is still
            // returned and the message stays queued.
            if (bFinished) {
                // Stopped from outside the hloop
                return null;
            }

            // The hloop is giving go ahead
            buffer = (byte[])rpgBuffer.firstElement();
            rpgBuffer.removeElement(buffer);
        }
        return buffer;

    }

    public void serverWrite(byte[] buffer) {
        // Incoming data for our rpg program to read
        rpgBuffer.addElement(buffer);
    }

    public void serverFlush() {
    }

    /**
     * Returns null rather than an empty Vector when nothing is queued.
     */
    public Vector serverRead() {
        // Hand over everything queued so far and start a fresh queue
        if (serverBuffer.isEmpty()) return null;
        Vector returnValue = serverBuffer;
        serverBuffer = new Vector();
        return returnValue;
    }

    public void startProgram() {
        session.startProgram();
    }

    public void endProgram() {
        session.endProgram();

    }

    public void startSession() {
    }

    public void endSession() {
        session.endSession();
    }

    // Breaks the read loop without closing the session.
    void stop() {
        bFinished = true;
    }

    public void setPool(MvxPool pool) {
        this.pool = pool;
    }

    public MvxPool getPool() {
        return pool;
    }

    /**
     * Control buffers share the queue with write(), so the client receives both in call order.
     */
    public void writeControl(byte[] buffer) {
        serverBuffer.addElement(buffer);
    }

    public void init(MvxSession ms) {
    }

    public int getMode() {
        return 0;
    }

    // return true for me
    public boolean interactiveSubFile() {
        return true;
    }

    public void addReadFormat(MvxString[] readFormat) {
    }

    public void setPgmMsg(String msg) {
    }

    public void setPromptMode(boolean promptMode) {
    }

    public void readOnce() {
        session.run();

    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

}
