/*
 * Writes LTM_CFG.txt in the app's external files directory with CRLF line ends, loads it with a
 * new ConfigManager and checks the SettingsState it builds. It then checks LogWriter's header, its
 * line cleanup and its size cap. load asserts that loadConfig succeeds, so a rejected file fails
 * the test at that point.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LTM_CFG.txt read and write (ConfigManager) and the debug log (LogWriter).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getExternalFilesDir(null), "LTM_CFG.txt");

    private ConfigManager load(String... lines) throws Exception {
        // FileWriter truncates the file, so the second load in a test sees only its own lines.
        FileWriter writer = new FileWriter(file);
        for (String line : lines) {
            writer.write(line + "\r\n");
        }
        writer.close();
        ConfigManager manager = new ConfigManager(context);
        assertTrue(manager.loadConfig());
        return manager;
    }

    @Test
    public void outOfRangeValuesFallBackAndThePostRulesApply() throws Exception {
        SettingsState config = load("[LTM-START]", "btty-upper-threshold = 40", "btty-lower-threshold=60",
                "lld-threshold=50", "lld-offset=99", "btty-cycle-limit=3", "lvd-offset=2000", "[LTM-END]").config;
        // Written as upper 40 and lower 60, the thresholds load as 60 and 40, the reverse of the
        // file.
        assertEquals(60, config.upperThreshold);
        assertEquals(40, config.lowerThreshold);
        // lld-threshold 50, lld-offset 99, btty-cycle-limit 3 and lvd-offset 2000 load as 40, 40,
        // 50 and 100.
        assertEquals(40, config.lldThreshold);
        assertEquals(40, config.lldOffset);
        assertEquals(50, config.bttyCycleLimit);
        assertEquals(100, config.lvdOffset);
        // The missing btty-cycle-limit-on-start is put into the file before the end marker.
        List<String> text = Files.readAllLines(file.toPath());
        // The end marker is the file's last line, so the added setting sits at size() - 2.
        assertEquals("btty-cycle-limit-on-start=2", text.get(text.size() - 2));

        // This file has no start or end markers and still loads.
        config = load("btty-upper-threshold=80", "btty-lower-threshold=30", "no-btty-modulation=1",
                "btty-cycle-limit-on-start=3").config;
        // With no-btty-modulation=1, both thresholds read 100 and both cycle limits read 0,
        // whatever was written for them (80, 30 and 3).
        assertEquals(100, config.upperThreshold);
        assertEquals(100, config.lowerThreshold);
        assertEquals(0, config.bttyCycleLimit);
        assertEquals(0, config.bttyCycleLimitOnStart);
    }

    @Test
    public void debugLogWritesItsHeaderOnceAndStopsAtTheCap() throws Exception {
        LogWriter log = new LogWriter("LAVA_LTM_LOG.txt", "TEST LOG", context);
        // The CR and LF inside the entry are removed, so it lands on one row as firstline.
        log.writeEntry("first\r\nline");
        log.writeEntry("second");
        List<String> text = Files.readAllLines(new File(log.getLogDirectory(), "LAVA_LTM_LOG.txt").toPath());
        // Two writes to the same file leave a single title line.
        assertEquals(1, text.stream().filter(line -> line.startsWith("; File Title    : TEST LOG")).count());
        assertTrue(text.get(text.size() - 2).endsWith(",firstline"));
        assertTrue(text.get(text.size() - 1).endsWith(",second"));

        RandomAccessFile big = new RandomAccessFile(new File(log.getLogDirectory(), "LAVA_LTM_LOG.txt"), "rw");
        // 52428800 is 50 * 1024 * 1024 bytes. At that size the entry is dropped, so the length and
        // entryCount stay unchanged.
        big.setLength(52428800);
        big.close();
        log.writeEntry("dropped");
        assertEquals(52428800, log.getFileSize());
        assertEquals(2, log.entryCount);
    }
}
