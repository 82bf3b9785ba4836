/*
 * Drives the USB link between MainActivity and an LtmBoard that is looked up by serial number. The
 * shadowed UsbManager lists a USB-serial device with that serial, and the board records the
 * commands it receives and supplies the versions and charging state the tests read. Each test
 * first arranges preferences, the config file or the battery broadcast, then launches the
 * activity. Because the worker runs on its own thread, each test then uses waitFor to pump the
 * main looper until the expected log text or board state appears. setUp and tearDown reset the
 * static recoveryMode flag and the board registry so tests don't affect one another.
 */
package com.velvanix.android.ltm_app5xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import app.usb.LtmBoard;
import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The board link as the app joins it: MainActivity's USB scan, the worker's pass and the recovery
 * screen's controller read, over the USB-serial driver to the stand-in LTM board.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardLinkTest {
    /**
     * The device reports this serial, and register stores the same value under the app's
     * serial-number preference.
     */
    private static final String SERIAL = "FT8XK2QA";
    private Application app;
    private UsbManager usbManager;
    private UsbDevice device;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // recoveryMode is static and LtmBoard keeps its boards between tests, so both are reset
        // before each test and recoveryMode again afterwards.
        MainActivity.recoveryMode = false;
        LtmBoard.removeAll();
        usbManager = (UsbManager) app.getSystemService(UsbManager.class);
        device = MainActivityTest.ftdi(SERIAL);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Takes a launched activity through the rest of its lifecycle so it doesn't outlive
            // the test.
            activity.pause().stop().destroy();
        }
        MainActivity.recoveryMode = false;
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    private void register() {
        // Stores the serial under the same key the scan test later reads back, so the device
        // starts out as registered.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_ltm_uart_serial_number", SERIAL).commit();
    }

    private static String logText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.logview_id)).getText().toString();
    }

    /** Runs the main looper (poll ticks, posted messages) until the condition holds or 10 s pass. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the worker thread runs on its own; the 20 ms
        // sleeps give it time to post results between looper runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs whatever the worker has posted to the main thread, such as log updates, before
            // the condition is checked again.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }

    // A lone FTDI chip is first reported unregistered, then the worker's scan registers its serial.
    @Test
    public void scanRegistersLoneBoard() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        MainActivity main = launch();
        // This check runs right after launch, before the worker has registered anything; the whole
        // log is the failure message.
        assertTrue(logText(main), logText(main).contains("THE ACME HARDWARE HAS NOT BEEN REGISTERED."));
        // The worker sets lavaSerialNumber later, so the test waits for it instead of asserting
        // right away.
        assertTrue(waitFor(() -> SERIAL.equals(main.lavaSerialNumber)));
        assertEquals(SERIAL, PreferenceManager.getDefaultSharedPreferences(app)
                .getString("pref_ltm_uart_serial_number", ""));
    }

    // The worker's first pass reads the battery and the thresholds and switches the board's charger on.
    @Test
    public void workerPassStartsCharging() throws Exception {
        // A minimal config holding only the upper and lower thresholds, 75 and 45.
        try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "LTM_CFG.txt"))) {
            w.write("[LTM-START]\r\nbtty-upper-threshold=75\r\nbtty-lower-threshold=45\r\n[LTM-END]\r\n");
        }
        // The sticky battery broadcast gives level 60 of 100 at voltage 3900, which lies between
        // the two thresholds.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
        register();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        launch();
        // The board is fetched after launch and then polled until its charging flag turns on.
        LtmBoard board = LtmBoard.forSerial(SERIAL);
        boolean charging = waitFor(() -> board.charging);
        // The list of commands the board received is the failure message, so a failed run shows
        // what was sent.
        assertTrue(board.commands.toString(), charging);
        assertTrue(board.commands.toString(), board.commands.contains("!1P"));
    }

    // Recovery, then controller info, shows the versions read from the board.
    @Test
    public void controllerInfoShowsBoardVersions() throws Exception {
        register();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        LtmBoard board = LtmBoard.forSerial(SERIAL);
        // Two version entries; the log shows 412 as v4.12 and 207 as v2.07, with two digits after
        // the point.
        board.versions = new int[][]{{1, 207}, {3, 412}};
        MainActivity main = launch();
        // The test waits for btn5 to become enabled before clicking it and then btn6, which is the
        // recovery and controller-info path.
        assertTrue(waitFor(() -> main.findViewById(R.id.btn5).isEnabled()));
        main.findViewById(R.id.btn5).performClick();
        main.findViewById(R.id.btn6).performClick();
        // The wait ends on "Unit ID"; the log is then read once and checked for the connection
        // line and both versions.
        boolean shown = waitFor(() -> logText(main).contains("Unit ID"));
        String log = logText(main);
        assertTrue(log, shown);
        assertTrue(log, log.contains("ACME controller is connected."));
        assertTrue(log, log.contains("v4.12"));
        assertTrue(log, log.contains("v2.07"));
    }

    // Unplugging the registered board: the app says the controller is not connected.
    @Test
    public void detachedBoardIsReportedNotConnected() throws Exception {
        register();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        MainActivity main = launch();
        assertTrue(waitFor(() -> logText(main).contains("ACME controller is connected.")));
        // The device is dropped from UsbManager's list, and the detach broadcast is sent to the
        // app's own package with the device as an extra.
        shadowOf(usbManager).removeUsbDevice(device);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app.getPackageName()));
        boolean reported = waitFor(() -> logText(main).contains("ACME controller is not connected."));
        assertTrue(logText(main), reported);
    }
}
