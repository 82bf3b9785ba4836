/*
 * Checks the settings file path from both ends through one LTM_CFG.txt in the application's
 * external files folder. One test writes the file by hand and follows each key through
 * ConfigManager.loadConfig and then LtmController.readConfig into its SettingsState field. The
 * other fills a SettingsState, writes it with writeConfig and reads it back with a fresh
 * ConfigManager. Both tests use the same path, so each overwrites what the other left. Times
 * stored in the file as H:MM come back as hours times 100 plus minutes.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsConfigTest {

    /**
     * Robolectric's application context; its external files folder is where both tests put
     * LTM_CFG.txt and where the readers under test find it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces LTM_CFG.txt with the given lines, ending each with CR LF, the same line ending the
     * written file is checked for in the second test.
     */
    private File writeIni(String... lines) throws Exception {
        File file = new File(context.getExternalFilesDir(null), "LTM_CFG.txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                // FileWriter uses the platform default charset, which makes no difference here
                // because every line is plain ASCII.
                writer.write(line + "\r\n");
            }
        }
        return file;
    }

    // LTM_CFG.txt -> ConfigManager.loadConfig -> LtmController's reload: each key reaches the
    // field the controller's pass reads.
    @Test
    public void iniValuesReachTheController() throws Exception {
        // The keys sit between the [LTM-START] and [LTM-END] lines, as in every config this
        // document writes; many values differ from one another, so a key read into the wrong field
        // fails an assertion.
        File file = writeIni("[LTM-START]",
                "btty-upper-threshold=80", "btty-lower-threshold=40", "btty-cycle-limit=30",
                "btty-cycle-limit-on-start=5", "permit-full-level=1",
                "ltm-debug=3", "ltm-debug-toast=0", "user-debug=2", "ethernet-debug=3",
                "brightness-level1=20", "brightness-level2=90",
                "brightness-level1-time=22:00", "brightness-level2-time=6:30",
                "hardware-reset-frequency=120", "hardware-reset-time-1=1:15",
                "hardware-reset-time-2=3", "hardware-reset-action=2",
                "product-family=1", "board-type=3",
                "lld-threshold=30", "lld-offset=5", "lvd-threshold=3500", "lvd-offset=200",
                "sld-permitted=20", "permit-ethernet=0", "dhcp-recovery=2",
                "wifi-overrides-ethernet=0", "log-file-rate=5", "log-file-limit=20",
                "ltm-stress-test=4", "erc=1", "power-watchdog-action=0",
                "update-timeouts-automatically=0", "recovery-timeouts-enabled=0",
                "restart-btty-on-attach=1", "restart-pass-count-on-attach=1",
                "permit-cs-intent=2", "ltm-heartbeat=10", "extended-screen-timeout=1",
                "force-device-settings-screen=0", "lld-permitted=0", "lvd-permitted=0",
                "[LTM-END]");

        // loadConfig is checked on its own first, so a parse failure shows up here and not as a
        // wrong controller field.
        ConfigManager configManager = new ConfigManager(context);
        assertTrue(configManager.loadConfig());
        assertEquals(80, configManager.config.upperThreshold);
        assertEquals(40, configManager.config.lowerThreshold);

        // The controller reads the same file again through readConfig, with a handler on the main
        // looper and the version string "1.0".
        LtmController controller = new LtmController(context, new Handler(Looper.getMainLooper()), "1.0");
        assertTrue(controller.readConfig());
        SettingsState c = controller.config;
        // configTime must equal the file's modification time in milliseconds, as File.lastModified
        // reports it.
        assertEquals(file.lastModified(), c.configTime);
        assertEquals(80, c.upperThreshold);
        assertEquals(40, c.lowerThreshold);
        assertEquals(30, c.bttyCycleLimit);
        assertEquals(5, c.bttyCycleLimitOnStart);
        assertEquals(1, c.fullChargeEnabled);
        assertEquals(3, c.debugLevel);
        assertEquals(0, c.toastLevel);
        assertEquals(2, c.userDebug);
        assertEquals(3, c.ethernetToastLevel);
        assertEquals(20, c.brightnessLevel1);
        assertEquals(90, c.brightnessLevel2);
        // H:MM values become hours times 100 plus minutes: 22:00 gives 2200 and 6:30 gives 630.
        assertEquals(2200, c.brightnessLevelOneTime);
        assertEquals(630, c.brightnessLevelTwoTime);
        assertEquals(120, c.hardwareResetFrequency);
        // 1:15 gives 115, and the bare hour 3 on the next line is read as 3:00, giving 300.
        assertEquals(115, c.hardwareResetTimeOne);
        assertEquals(300, c.hardwareResetTimeTwo);
        assertEquals(2, c.hardwareResetAction);
        assertEquals(30, c.lldThreshold);
        assertEquals(5, c.lldOffset);
        assertEquals(0, c.lldPermitted);
        assertEquals(3500, c.lvdThreshold);
        assertEquals(200, c.lvdOffset);
        assertEquals(0, c.lvdPermitted);
        assertEquals(20, c.sldPermitted);
        assertEquals(0, c.ethernetEnabled);
        assertEquals(2, c.ethernetResetMode);
        assertEquals(0, c.wifiOverridesEthernet);
        assertEquals(5, c.logFileRate);
        assertEquals(20, c.logSizeLimit);
        assertEquals(4, c.stressLevel);
        // For erc and power-watchdog-action a separate has flag records that the key was present,
        // so power-watchdog-action=0 still sets hasPowerWatchdogAction.
        assertTrue(c.hasErc);
        assertEquals(1, c.erc);
        assertTrue(c.hasPowerWatchdogAction);
        assertEquals(0, c.powerWatchdogAction);
        assertEquals(0, c.updateTimeoutsAutomatically);
        assertEquals(0, c.recoveryTimeoutsEnabled);
        assertEquals(1, c.restartBttyOnAttach);
        assertEquals(1, c.restartPassCountOnAttach);
        assertEquals(2, c.permitCsIntent);
        assertEquals(10, c.ltmHeartbeat);
        assertEquals(1, c.extendedScreenTimeout);
        assertEquals(0, c.forceDeviceSettingsScreen);
        // product family 1 selects the board type as the charge command parameter
        assertEquals(1, controller.controlMode);
        assertEquals(3, controller.controlParam);
    }

    // SettingsState -> writeConfig -> loadConfig gives the same values back, times included.
    @Test
    public void writtenSettingsLoadBack() throws Exception {
        // Fields not set here keep SettingsState's defaults, and the read-back compares
        // ltmSetupRev against that default.
        SettingsState s = new SettingsState();
        s.upperThreshold = 85;
        s.lowerThreshold = 25;
        s.productFamily = 2;
        s.usbCType = 2;
        s.brightnessLevelOneTime = 2200;
        // 15 stands for 0:15, so the file must hold a time with a zero hour and still read back as
        // 15.
        s.brightnessLevelTwoTime = 15;
        s.hardwareResetFrequency = 60;
        s.hardwareResetTimeOne = 705;
        // -1 is written and read back unchanged for the second reset time.
        s.hardwareResetTimeTwo = -1;
        s.debugLevel = 12;
        s.toastLevel = 0;
        s.stressLevel = 10;
        s.stressActive = true;
        s.fullChargeEnabled = 1;
        // hasPermitFullLevel is set along with fullChargeEnabled; the read-back checks only the
        // value.
        s.hasPermitFullLevel = true;
        s.logFileRate = 1;
        s.logSizeLimit = 50;
        s.ethernetResetMode = 0;
        s.uphExtendedSupport = 5;
        // hasUphPackage3 is set along with the package string, which must come back exactly as
        // written.
        s.hasUphPackage3 = true;
        s.uphPackage3 = "com.example.three";
        ConfigManager writer = new ConfigManager(context);
        // writeConfig is called with "LTM" and the state, and it must report success before the
        // file is inspected.
        assertTrue(writer.writeConfig("LTM", s));

        // The raw text is checked before reloading: the 2200 stored above must appear as 22:00
        // followed by CR LF.
        String text = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "LTM_CFG.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("brightness-level1-time=22:00\r\n"));

        // A new ConfigManager reads the file, so no state kept in the writer can make the
        // comparison pass.
        ConfigManager reader = new ConfigManager(context);
        assertTrue(reader.loadConfig());
        SettingsState r = reader.config;
        assertEquals(85, r.upperThreshold);
        assertEquals(25, r.lowerThreshold);
        assertEquals(2, r.productFamily);
        assertEquals(2, r.usbCType);
        // usbCActive is never set on s, yet it must be true after the load with usbCType 2.
        assertTrue(r.usbCActive);
        assertEquals(2200, r.brightnessLevelOneTime);
        assertEquals(15, r.brightnessLevelTwoTime);
        assertEquals(60, r.hardwareResetFrequency);
        assertEquals(705, r.hardwareResetTimeOne);
        assertEquals(-1, r.hardwareResetTimeTwo);
        assertEquals(12, r.debugLevel);
        assertEquals(0, r.toastLevel);
        assertEquals(10, r.stressLevel);
        assertTrue(r.stressActive);
        assertEquals(1, r.fullChargeEnabled);
        assertEquals(1, r.logFileRate);
        assertEquals(50, r.logSizeLimit);
        assertEquals(0, r.ethernetResetMode);
        // ltmSetupRev was left at its default on s; the reload must return that value and also set
        // hasLtmSetupRev.
        assertEquals(s.ltmSetupRev, r.ltmSetupRev);
        assertTrue(r.hasLtmSetupRev);
        assertEquals(5, r.uphExtendedSupport);
        assertEquals("com.example.three", r.uphPackage3);
    }
}
