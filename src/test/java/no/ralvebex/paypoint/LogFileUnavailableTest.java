/*
 * Puts a directory where the log file goes and checks that PayPoint's own logging and
 * AndroidLogger can still be built and have their level set. The first half writes paypoint.ini
 * with Loglevel=2 in the working directory; the second half does the same under Robolectric's
 * external storage. The test passes if nothing throws.
 */
package no.ralvebex.paypoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

/** Both loggers when their log file cannot be made: a directory stands where the file goes. */
@RunWith(RobolectricTestRunner.class)
public class LogFileUnavailableTest {

    @Test
    public void theLevelCanStillBeSet() throws Exception {
        File ini = new File("paypoint.ini");
        File log = new File("PayPointLog0.log");
        Files.write(ini.toPath(), "Loglevel=2\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.deleteIfExists(log.toPath());
        // A directory in place of PayPointLog0.log means the log file cannot be opened.
        log.mkdir();
        try {
            new PayPoint();
        } finally {
            // Both are removed in finally so other tests that use paypoint.ini or PayPointLog0.log
            // start clean.
            ini.delete();
            log.delete();
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "PIM/PayPointLog0.log").mkdirs();
        new AndroidLogger().setLogLevel(Level.INFO);
    }
}
