/*
 * Runs LtmController passes against the LtmBoard registered for SERIAL and checks their effects:
 * commands and counters on the board, L rows in LTM_LOG.txt, broadcast intents, system settings,
 * the config report and the backup file. Inputs reach the controller only through LTM_CFG.txt,
 * written by writeConfig, and through sticky battery broadcasts sent by setBattery. setUp clears
 * earlier boards, attaches one USB device and moves the clock 30 minutes so uptime starts past
 * zero. runPass is called with true for the charge phase and false for the discharge phase.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.usb.LtmBoard;

import com.velvanix.android.ltm_app5xx.MainActivityTest;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Charge-control passes as the worker runs them: LtmController.runPass on the stand-in board.
 */
@RunWith(RobolectricTestRunner.class)
public class LtmControllerTest {
    private static final String SERIAL = "FT7LTM01";
    private Application app;
    private int handle;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing all boards keeps commands recorded in one test out of the next, as every test
        // uses the same SERIAL.
        LtmBoard.removeAll();
        UsbDevice device = MainActivityTest.ftdi(SERIAL);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // The device's hash code becomes the handle given to setStatus along with SERIAL.
        handle = device.hashCode();
        // The tablet has been up for a while, as on a device.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
    }

    private void writeConfig(String... lines) throws Exception {
        FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(null), "LTM_CFG.txt"));
        writer.write("[LTM-START]\r\n");
        for (String line : lines) {
            writer.write(line + "\r\n");
        }
        // Every file ends with btty-cycle-limit-on-start=2 and the end marker, so the loader has
        // no missing setting to insert.
        writer.write("btty-cycle-limit-on-start=2\r\n[LTM-END]\r\n");
        writer.close();
    }

    // A changed LTM_CFG.txt with a new file time, so the controller reloads it.
    private void rewriteConfig(String... lines) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "LTM_CFG.txt");
        long before = file.lastModified();
        writeConfig(lines);
        // Setting the file time two seconds past the old one makes the change visible even if the
        // rewrite lands in the same file-time tick.
        file.setLastModified(before + 2000);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath()), StandardCharsets.UTF_8);
    }

    // minutes past midnight as the "H:M" config time
    private static String time(int minutes) {
        // Adding 1440 first wraps negative offsets, e.g. -60 becomes 1380, written as "23:0";
        // minutes are not zero-padded.
        minutes = (minutes + 1440) % 1440;
        return minutes / 60 + ":" + minutes % 60;
    }

    private void setBattery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra("level", level);
        intent.putExtra("scale", 100);
        intent.putExtra("voltage", 3900);
        // Each sticky broadcast replaces the previous one, so the next pass sees the latest level,
        // with voltage 3900 and scale 100.
        app.sendStickyBroadcast(intent);
    }

    private LtmController newController() {
        LtmController controller = new LtmController(app, new Handler(Looper.getMainLooper()), "9.9");
        controller.setStatus(SERIAL, handle);
        return controller;
    }

    private List<String> logRows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(app.getExternalFilesDir(null), "LTM_LOG.txt").toPath())) {
            // Only rows beginning with L are kept. Header lines begin with ";", as the config-echo
            // test shows.
            if (line.startsWith("L")) {
                rows.add(line);
            }
        }
        return rows;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast the application sent, in order, so this returns all
        // intents with one action across the whole test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void passesDriveTheBoardByThresholdsLogAndSurviveARestart() throws Exception {
        writeConfig("btty-upper-threshold=75", "btty-lower-threshold=45", "log-file-limit=5", "permit-ethernet=0");
        LtmBoard board = LtmBoard.forSerial(SERIAL);
        File backup = new File(app.getFilesDir(), "ltm_backup.bin");

        // Charge phase, battery above the upper threshold: the board is told to stop charging.
        setBattery(90);
        LtmController controller = newController();
        assertFalse(controller.runPass(1, true));
        // Battery 90 is above the upper threshold of 75, so the pass sends "!3P" and no "!1P".
        assertTrue(board.commands.contains("!3P"));
        assertFalse(board.commands.contains("!1P"));
        assertEquals(1, logRows().size());
        // Each pass adds one L row. This one starts with L4, the discharge pass below writes L2,
        // and the hard-reset test expects L8.
        assertTrue(logRows().get(0).startsWith("L4,"));
        // The backup is written on the first pass, and the restarted controller below reads it.
        assertTrue(backup.exists());

        // Now in the discharge phase, battery below the lower threshold: charging starts.
        setBattery(30);
        assertFalse(controller.runPass(1, false));
        // 30 is below the lower threshold of 45, so the pass sends "!1P" and the board reports
        // charging.
        assertTrue(board.charging);
        assertEquals("!1P", board.lastCommand);
        assertEquals(2, logRows().size());
        assertTrue(logRows().get(1).startsWith("L2,"));

        // A new controller (app restart) takes the pass count and cycle index from the backup.
        LtmController restarted = newController();
        restarted.runPass(1, true);
        // The count continues from the two earlier passes, so this third pass reports 3 instead of
        // 1, and the cycle index 2 comes back with it.
        assertEquals(3, restarted.getPassCount());
        assertEquals(2, restarted.state.cycleIndex);
        assertTrue(restarted.isCharging());
        assertTrue(logRows().get(2).startsWith("L4,"));
        assertTrue(backup.exists());
    }

    @Test
    public void togglesBroadcastChargeStateAndTheHeartbeatCarriesTheReadings() throws Exception {
        writeConfig("btty-upper-threshold=75", "btty-lower-threshold=45", "permit-ethernet=0", "permit-cs-intent=1",
                "ltm-heartbeat=1");
        setBattery(90);
        LtmController controller = newController();
        controller.runPass(1, true);
        setBattery(30);
        controller.runPass(1, false);

        List<Intent> states = broadcasts("com.velvanix.android.ltm_app5xx.action.charge_state");
        // Each pass changes the charge state, so there is one charge_state intent per pass, in
        // pass order.
        assertEquals(2, states.size());
        assertEquals(1, states.get(0).getIntExtra("CHS", -1));
        assertEquals(2, states.get(1).getIntExtra("CHS", -1));
        assertEquals(1L, states.get(1).getLongExtra("BCI", -1));
        List<Intent> beats = broadcasts("com.velvanix.android.ltm_app5xx.action.heartbeat");
        // The second pass runs with no clock advance, and only the first pass sends a heartbeat.
        assertEquals(1, beats.size());
        // The heartbeat carries the first pass's readings: level 90 and voltage 3900 from
        // setBattery.
        assertEquals(90, beats.get(0).getIntExtra("BML", -1));
        assertEquals(3900, beats.get(0).getIntExtra("BMV", -1));
        assertEquals(1L, beats.get(0).getLongExtra("AC", -1));
    }

    @Test
    public void brightnessScheduleSetsTheLevelOutsideTheWindow() throws Exception {
        // Equal window times leave no level-1 window, so level 2 applies all day.
        writeConfig("brightness-level1-time=3:00", "brightness-level2-time=3:00", "brightness-level2=60", "permit-ethernet=0",
                "extended-screen-timeout=1");
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        // Starting the timeout at 60000 makes the change to Integer.MAX_VALUE visible.
        Settings.System.putInt(app.getContentResolver(), "screen_off_timeout", 60000);
        setBattery(50);
        newController().runPass(1, true);
        // Level 60 of 100 maps onto 0-255 with rounding: (60 * 255 + 50) / 100 = 15350 / 100 =
        // 153.
        assertEquals((60 * 255 + 50) / 100, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), "screen_off_timeout"));
    }

    @Test
    public void configEchoWritesTheReportOnceAndTheLogHeaderCarriesTheSettings() throws Exception {
        writeConfig("ini-file-echo=1", "btty-upper-threshold=80", "log-file-limit=5", "permit-ethernet=0");
        setBattery(50);
        LtmController controller = newController();
        controller.runPass(1, true);
        String report = read("LTM_CFG_REPORT.txt");
        // A position above 0 means the start marker exists but is not the first text in the
        // report.
        assertTrue(report.indexOf("[LTM-CFG-REPORT-START]\r\n") > 0);
        assertTrue(report.endsWith("[LTM-CFG-REPORT-END]\r\n"));
        // product-family is not in the written file, so the report lists settings beyond those
        // given.
        assertTrue(report.contains("\r\nproduct-family=2\r\n"));
        assertTrue(report.contains("\r\nbtty-upper-threshold=80\r\n"));
        assertTrue(report.contains("\r\nini-file-echo=1\r\n"));
        String log = read("LTM_LOG.txt");
        // The log header repeats each setting on its own line, prefixed with "; ".
        assertTrue(log.contains("; Initial configuration:\r\n"));
        assertTrue(log.contains("\r\n; btty-upper-threshold=80\r\n"));
        assertTrue(log.contains("\r\n; log-file-limit=5\r\n"));

        // A reloaded config leaves the existing report as it is.
        rewriteConfig("ini-file-echo=1", "btty-upper-threshold=70", "log-file-limit=5", "permit-ethernet=0");
        controller.runPass(1, false);
        // The value 70 is in effect after one pass, so the reload took place even though the
        // report text did not change.
        assertEquals(70, controller.config.upperThreshold);
        assertEquals(report, read("LTM_CFG_REPORT.txt"));
    }

    @Test
    public void ethernetIsResetWhenExpectedAndDownWithBackoff() throws Exception {
        writeConfig("permit-ethernet=1", "wifi-overrides-ethernet=1", "dhcp-recovery=1");
        shadowOf(app.getSystemService(WifiManager.class)).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        setBattery(50);
        LtmBoard board = LtmBoard.forSerial(SERIAL);
        LtmController controller = newController();
        // Wi-Fi on overrides ethernet: not expected whatever eth0 is, so never reset.
        controller.runPass(1, true);
        // Two minutes exceed the first backoff waits of 58 s and 118 s from BackoffTimerTest, so a
        // reset would have been due had ethernet been expected.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        controller.runPass(1, false);
        assertTrue(controller.wifiEnabled);
        assertFalse(board.commands.contains("!1E"));

        // Expected and down (the pass's status with no eth0 address): the first failure only arms
        // the backoff, the next one after 58 s resets the adapter through the board.
        controller.processPass(-1, true, false);
        assertFalse(board.commands.contains("!1E"));
        // 60 s is past the first wait of 58 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        controller.processPass(-1, true, false);
        assertEquals(1, Collections.frequency(board.commands, "!1E"));
        assertEquals(1L, controller.state.consecutiveEthernetResets);
        // Connected again clears the backoff: the next failure only re-arms it.
        controller.processPass(10, true, false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        controller.processPass(-1, true, false);
        // There is still one "!1E", since the failure 60 s after the connected status only
        // re-armed the backoff.
        assertEquals(1, Collections.frequency(board.commands, "!1E"));
    }

    @Test
    public void scheduledHardResetComesOnlyInsideItsWindow() throws Exception {
        LtmBoard board = LtmBoard.forSerial(SERIAL);
        LtmController controller = newController();
        // The window is built from the controller's own time of day, so the test works at any
        // hour.
        int now = controller.toMinutes(controller.getTimeOfDay());
        writeConfig("hardware-reset-frequency=10", "hardware-reset-time-1=" + time(now + 60),
                "hardware-reset-time-2=" + time(now + 120), "hardware-reset-action=1", "log-file-limit=5", "permit-ethernet=0");
        setBattery(50);
        controller.runPass(1, true);
        // The window lies 60 to 120 minutes ahead, so no reset is sent even though the clock has
        // moved 11 minutes since the first pass.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        controller.runPass(1, false);
        assertFalse(board.commands.contains("!100R"));

        // Uptime past the frequency and now inside the window: hard reset, logged with reason 8.
        rewriteConfig("hardware-reset-frequency=10", "hardware-reset-time-1=" + time(now - 60),
                "hardware-reset-time-2=" + time(now + 60), "hardware-reset-action=1", "log-file-limit=5", "permit-ethernet=0");
        // This pass reloads the rewritten file, whose window runs from an hour ago to an hour
        // ahead. Near midnight, time() wraps, e.g. now 0:30 gives 23:30 to 1:30, with the start
        // later than the end.
        controller.runPass(1, false);
        assertEquals(1, board.hardResets);
        assertEquals("!100R", board.lastCommand);
        List<String> rows = logRows();
        assertTrue(rows.get(rows.size() - 1).startsWith("L8,"));
        // A single L8 row shows that the pass outside the window logged no reset.
        assertEquals(1, rows.stream().filter(row -> row.startsWith("L8,")).count());
    }
}
