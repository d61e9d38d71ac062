package org.zaltarix;

/**
 * Keeps the event log that the next query hands to the server.
 */
public class Event implements Main.Component {
    public static final String TAG = "event";

    private final StringBuilder mLog = new StringBuilder();
    private boolean mCommitAtOnce = true;

    @Override
    public void onConnected(Main binco) {
    }

    /**
     * Hands over the pending log and clears it; "" when there is none.
     */
    public synchronized String fetch() {
        String log = mLog.toString();
        mLog.setLength(0);
        return log;
    }

    public void setCommitAtOnce(boolean b) {
        mCommitAtOnce = b;
    }
}
