/*
 * Holds one process-wide login monitor, created lazily by getInstance. record appends a formatted
 * line to records that includes the current data.failedUrl. send logs each line at warning level
 * and then empties the list. Both lock the instance, so no record can land between the loop and
 * the clear.
 */
package app.login.ui;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The current login's monitor: the last failed url, and the records that send() reports (through
 * the log) and clears.
 */
public class LoginSession {

    public enum MonitorType {
        MONITOR_SDK_INTERNAL
    }

    public static class Data {
        public String failedUrl;
    }

    public static volatile LoginSession instance;

    public final Data data = new Data();
    public final List<String> records = new ArrayList<>();

    /**
     * The volatile field is checked twice, the second time under the class lock, so concurrent
     * first calls build a single instance.
     */
    public static LoginSession getInstance() {
        if (instance == null) {
            synchronized (LoginSession.class) {
                if (instance == null) {
                    instance = new LoginSession();
                }
            }
        }
        return instance;
    }

    public synchronized void record(MonitorType type, int step, String token, int status, int code,
                                    int operator, String message, long time) {
        // failedUrl is read at record time, so changing it later does not alter lines already
        // stored.
        records.add(type + " step=" + step + " token=" + token + " status=" + status + " code=" + code
                + " operator=" + operator + " message=" + message + " failedUrl=" + data.failedUrl + " time=" + time);
    }

    public synchronized void send() {
        for (String record : records) {
            Timber.w("quick login monitor: %s", record);
        }
        records.clear();
    }
}
