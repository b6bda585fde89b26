/*
 * Loads a file named ab_session from the app's no-backup files directory on Lollipop and later, or
 * from the plain files directory on older versions, and turns each line into a LogEntry. The
 * constructor loads once, load can be called again to reread, and hasBlackbox reports whether any
 * line was read.
 */
package io.jalvato.internal.log;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlackBox {
    private List<LogEntry> logs = new ArrayList<>();
    private File blackBoxFile;

    public BlackBox(Context applicationContext) {
        File sessionDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                applicationContext.getNoBackupFilesDir() : applicationContext.getFilesDir();

        blackBoxFile = new File(sessionDir, "ab_session");
        load();
    }

    public void load() {
        // Clearing first means a reread or a missing file never leaves stale or duplicate entries.
        logs.clear();
        if (!blackBoxFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(blackBoxFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logs.add(new LogEntry(line));
            }
        } catch (IOException e) {
            // Lines read before the IOException stay in the list.
            Logger.e("Failed to load the black box.", e);
        }
    }

    public boolean hasBlackbox() {
        return logs.size() > 0;
    }


}
