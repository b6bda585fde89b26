/*
 * Checks that BlackBox reports a saved log only once the ab_session file in the no-backup
 * directory holds lines.
 */
package io.jalvato.internal.log;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlackBoxTest {

    @Test
    public void hasBlackboxOnlyWhenTheSavedLogHoldsLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh app has no such file yet.
        assertFalse(new BlackBox(app).hasBlackbox());
        // Two lines are written, and then a new BlackBox instance is expected to find them.
        try (FileWriter writer = new FileWriter(new File(app.getNoBackupFilesDir(), "ab_session"))) {
            writer.write("launched\nsent\n");
        }
        assertTrue(new BlackBox(app).hasBlackbox());
    }
}
