/*
 * Keeps a process-wide set of accepted appointment ids and mirrors it to the cache directory as
 * empty subdirectories named by the URL-encoded id. The set holds at most 100 ids and drops the
 * oldest first. restore rebuilds the set from the directories, and store writes them back. store
 * only creates missing directories, so cleanCache deletes an id once its directory is at least 24
 * hours old, counted from when it was made.
 */
package se.dorvavik.visneto.common;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public enum AcceptHandler {
    INSTANCE;

    public static final int MAX_ACCEPTED_APPOINTMENTS = 100;
    private LinkedHashSet<String> accepted = new LinkedHashSet<String>();

    public void accept(String id) {
        accepted.add(id);
        // LinkedHashSet keeps insertion order, so the first element is the oldest; adding a 101st
        // id evicts the first one added, and re-adding an existing id does not move it.
        while (accepted.size() > MAX_ACCEPTED_APPOINTMENTS)
            accepted.remove(accepted.iterator().next());
    }

    public boolean isAccepted(String id) {
        return accepted.contains(id);
    }

    public boolean isNotAcceptedYet(String id) {
        return !isAccepted(id);
    }

    public void store(Context context) {
        File dir = context.getCacheDir();
        for (String id : accepted) {
            try {
                File idDir = new File(dir, Util.urlEncode(id));
                if (!idDir.exists())
                    idDir.mkdir();
            } catch (UnsupportedEncodingException e) {
                VLog.printStackTrace(e);
            }
        }
        cleanCache(context);
    }

    public void restore(Context context) {
        // Stale ids are removed before the rest are accepted, so that store does not renew them.
        cleanCache(context);
        File dir = context.getCacheDir();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                try {
                    accept(Util.urlDecode(file.getName()));
                } catch (UnsupportedEncodingException e) {
                    VLog.printStackTrace(e);
                }
            }
        }
        store(context);
    }

    private void cleanCache(Context context) {
        DateTime now = DateTime.now();
        File dir = context.getCacheDir();
        for (File file : dir.listFiles()) {
            if (file.isDirectory() && (new Duration(new DateTime(file.lastModified()), now)).getStandardDays() > 0) {
                file.delete();
            }
        }
    }

}
