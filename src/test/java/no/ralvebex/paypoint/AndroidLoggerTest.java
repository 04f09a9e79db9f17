/*
 * Runs AndroidLogger under Robolectric with external storage shadowed as mounted. The first test
 * checks that nothing reaches the Android log tag "PIM" at INFO while debug is off. Once debug is
 * enabled, a PayPoint's initialisation line lands both in PIM/PayPointLog0.log under external
 * storage and in that tag. The second test checks that two loggers share one file, which the
 * second keeps writing to after the first is collected.
 */
package no.ralvebex.paypoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.os.Environment;

/** AndroidLogger with Robolectric as its Android host. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    @Test
    public void writesTheLogUnderExternalStorageAndMirrorsToAndroidLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidLogger logger = new AndroidLogger();
        logger.setLogLevel(Level.INFO);
        // With debug still off, this PayPoint's lines must not be mirrored to the "PIM" tag.
        new PayPoint(logger);
        assertTrue(ShadowLog.getLogsForTag("PIM").isEmpty());

        logger.setDebugEnabled(true);
        // A new PayPoint is built after the switch so its initialisation line is logged with debug
        // on.
        new PayPoint(logger).setMultiBaxNumber("123456");
        logger.close();

        // The file's level column is padded to seven characters, hence the four spaces after INFO.
        File log = new File(Environment.getExternalStorageDirectory(), "PIM/PayPointLog0.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("INFO    ***Initialised PayPoint, version 1.46***"));
        assertTrue(ShadowLog.getLogsForTag("PIM").stream()
                .anyMatch(entry -> entry.msg.equals("***Initialised PayPoint, version 1.46***")));
    }

    @Test
    public void instancesShareOneLogFileUntilTheLastIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first logger is reachable only through the weak reference, so StandIns.collect can
        // have it collected before the second writes.
        WeakReference<AndroidLogger> first = new WeakReference<>(new AndroidLogger());
        AndroidLogger second = new AndroidLogger();
        StandIns.collect(first);
        second.warn("AFTER THE FIRST");
        second.close();

        File dir = new File(Environment.getExternalStorageDirectory(), "PIM");
        // No file with a ".1" suffix may appear; the second logger's line must be in
        // PayPointLog0.log.
        assertFalse(new File(dir, "PayPointLog0.log.1").exists());
        String text = new String(Files.readAllBytes(new File(dir, "PayPointLog0.log").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("AFTER THE FIRST"));
    }
}
