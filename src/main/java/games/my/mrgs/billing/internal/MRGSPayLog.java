/*
 * Keeps payment log lines in one process-wide text buffer and ships the whole buffer as a single
 * exception report through MRGSTransferManager. The static log helpers feed add, which also echoes
 * each line to Logcat. sendToServer drains the buffer into a queued request, and clear discards
 * it, sending it first if sendForce(true) was called. Instance methods synchronize on the single
 * instance, so lines from several threads do not interleave.
 */
package games.my.mrgs.billing.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class MRGSPayLog {

    private final StringBuffer _buff;
    private static MRGSPayLog _instance;
    private boolean _sendForce;

    private MRGSPayLog() {
        _buff = new StringBuffer();
        _sendForce = false;
    }

    private static final String TAG = "MRGSPayLog";

    /**
     * Each entry is one line: a bracketed timestamp, the process id, " - ", the bracketed source,
     * a colon and the text.
     */
    public synchronized void add(String where, String info) {
        String _date;

        Calendar s = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        _date = df.format(s.getTime());
        Log.d(TAG, "add: [" + where + "]: " + info);
        _buff.append(_date)
                .append(android.os.Process.myPid())
                .append(" - ")
                .append("[").append(where).append("]:")
                .append(info).append("\n");
    }

    /**
     * A forced send happens before the flag resets and the buffer empties, so those lines still
     * reach the server.
     */
    public synchronized void clear() {
        if (isSendForce()) {
            sendToServer("Force send info");
            sendForce(false);
        }
        _buff.setLength(0);
    }

    public synchronized boolean isSendForce() {
        return _sendForce;
    }

    public synchronized void sendForce(boolean v) {
        _sendForce = v;
    }

    /**
     * The message heads the report. The buffer empties once it is copied into the POST map, so
     * later lines start a new report.
     */
    public synchronized void sendToServer(String msg) {
        _buff.insert(0, msg + "\n");

        MRGSMap request = new MRGSMap();
        MRGSMap _get = new MRGSMap();
        _get.put("action", "HandleException");
        request.put("GET", _get);

        MRGSMap _post = new MRGSMap();
        _post.put("Description", _buff.toString());
        _post.put("Reason", "MRGSPayLog");
        request.put("POST", _post);
        _buff.setLength(0);

        MRGSTransferManager.addToSendingBuffer(request);
    }

    public static synchronized MRGSPayLog instance() {
        if (_instance == null)
            _instance = new MRGSPayLog();
        return _instance;
    }

    public static void log(String where, String info) {
        MRGSPayLog.instance().add(where, info);
        MRGSLog.d(where + info);
    }

    /**
     * A null item is logged with fixed placeholder text instead.
     */
    public static void log(String where, String info, MRGSBillingProduct item) {
        String itemDetails = "MRGSPurchaseItem is (null)";
        if (item != null) {
            itemDetails = item.toString();
        }
        MRGSPayLog.instance().add(where, info + " " + itemDetails);
        MRGSLog.d(where + info + " " + itemDetails);
    }
}
