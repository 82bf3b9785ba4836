/*
 * Reads and writes a key=value settings file named LTM_CFG.txt in the app's external files
 * directory. loadConfig resets the shared config object to defaults, then scans the file line by
 * line. It range-checks each known value with parseBoundedInt or parseTime, may rewrite the file
 * to add a missing cycle-limit-on-start entry, and finally reconciles related thresholds.
 * writeConfig goes the other way: it stamps a revision time on a SettingsState and writes it
 * between start and end markers through four section helpers, into a temporary file that is then
 * renamed. formatTime produces the H:MM form that parseTime reads back, so times round-trip
 * between the two directions.
 */
package app.config;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The file path is resolved afresh on every call through getConfigDir, so nothing about the file
 * is cached beyond config, loaded and configTime.
 */
public class ConfigManager {

    /**
     * Set true only at the end of a load that found the file and scanned it without an exception;
     * cleared at the start of every loadConfig and by resetLoaded.
     */
    public boolean loaded = false;
    /**
     * Used only to locate the external files directory.
     */
    public Context context;
    /**
     * The one state object that loadConfig fills in place; it is reset to defaults on each load,
     * so references to it stay valid while its contents change.
     */
    public SettingsState config = new SettingsState();

    public ConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Any exception while resolving the directory or checking the file is reported as absent.
     */
    public boolean isConfigPresent() {
        boolean check = false;
        try {
            File dir = getConfigDir();
            File file = new File(dir, "LTM_CFG.txt");
            check = file.exists();
        } catch (Exception ignore) {
        }
        return check;
    }

    /**
     * File.lastModified yields 0 for a missing file, and any exception also leaves 0, so 0 means
     * no usable timestamp.
     */
    public long configLastModified() {
        long modified = 0;
        try {
            File dir = getConfigDir();
            File file = new File(dir, "LTM_CFG.txt");
            modified = file.lastModified();
        } catch (Exception ignore) {
        }
        return modified;
    }

    /**
     * Returns true only when LTM_CFG.txt exists and was read without an exception. Unknown keys
     * are ignored, and later lines for an unguarded key overwrite earlier ones. For keys guarded
     * by a has-flag, the first accepted value stays. The threshold reconciliation at the end runs
     * on every path that returns, including a missing file or a failed read.
     */
    public boolean loadConfig() {

        loaded = false;

        InputStream inputStream = null;
        BufferedReader reader = null;

        try {
            File dir = getConfigDir();

            // Defaults are applied before the existence check, so a missing file leaves config at
            // defaults and loaded false.
            config.resetDefaults();

            File file = new File(dir, "LTM_CFG.txt");

            if (file.exists()) {
                // Bytes are decoded with the platform default charset.
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // Number of lines before the "[LTM-END]" marker
                int count = 0;
                // Counting stops at the marker but parsing does not, so keys after the marker
                // still apply. If the file has no marker, count ends up as the total line count.
                boolean sawLTM = false;
                String line = reader.readLine();

                while (line != null) {
                    // Compared on the raw line, so a marker with surrounding spaces is not
                    // recognised here, though it is still skipped below as a section line.
                    if (line.equals("[LTM-END]")) {
                        sawLTM = true;
                    }
                    if (!sawLTM) {
                        count++;
                    }

                    // All whitespace is removed before parsing, so "btty-upper-threshold = 80"
                    // reads as that key with value 80. Spaces inside string values such as product
                    // names are dropped too.
                    String remove = line.replaceAll("\\s+", "");
                    boolean comment = remove.startsWith(";");
                    boolean sect = remove.startsWith("[");
                    // Skips lines starting with ;, section headers in brackets, blank lines and
                    // lines without =.
                    if (comment || sect || remove.length() < 1 || remove.indexOf("=") == -1) {
                        line = reader.readLine();
                        continue;
                    }
                    Log.d("tag", "sawLine");
                    // Only lines that split into exactly two parts are used. For "a=b=c" and "a="
                    // (split drops the trailing empty part), key stays empty and matches no
                    // branch. Example: "lld-offset=12" gives key lld-offset and value 12.
                    String[] buf = remove.split("=");
                    String key = "";
                    String value = "";
                    if (buf.length == 2) {
                        key = buf[0];
                        value = buf[1];
                    }
                    // Keys compare case-insensitively. Numeric values go through
                    // parseBoundedInt(value, max, min, default), so an out-of-range or unparsable
                    // value falls back to the default rather than being clamped; ltm-debug=20000
                    // becomes 0.
                    if ("ltm-debug".equalsIgnoreCase(key)) {
                        config.debugLevel = parseBoundedInt(value, 10000, 0, 0);
                    } else if ("ltm-debug-toast".equalsIgnoreCase(key)) {
                        config.toastLevel = parseBoundedInt(value, 1, 0, 1);
                    } else if ("user-debug".equalsIgnoreCase(key)) {
                        config.userDebug = parseBoundedInt(value, 3, 0, 1);
                    } else if ("ethernet-debug".equalsIgnoreCase(key)) {
                        config.ethernetToastLevel = parseBoundedInt(value, 3, 0, 1);
                        // The flag is set for any ethernet-debug line, even one whose value fell
                        // back to the default, so writeDebugSettings writes the key back.
                        config.hasEthernetDebug = true;
                    } else if ("ltm-heartbeat".equalsIgnoreCase(key)) {
                        config.ltmHeartbeat = parseBoundedInt(value, 1440, 0, 0);
                    } else if ("ini-file-echo".equalsIgnoreCase(key)) {
                        config.iniFileEcho = parseBoundedInt(value, 1, 0, 0);
                    } else if ("wifi-overrides-ethernet".equalsIgnoreCase(key)) {
                        config.wifiOverridesEthernet = parseBoundedInt(value, 1, 0, 1);
                    } else if ("permit-ethernet".equalsIgnoreCase(key)) {
                        config.ethernetEnabled = parseBoundedInt(value, 1, 0, 1);
                    } else if ("keep-alive-rate".equalsIgnoreCase(key)) {
                        config.keepAliveRate = parseBoundedInt(value, 60, 0, 2);
                    } else if ("ignore-btty-current".equalsIgnoreCase(key)) {
                        // ignore-btty-current and check-btty-current set the same field and flag,
                        // so whichever appears later in the file wins.
                        config.checkBttyCurrent = parseBoundedInt(value, 1, 0, 1);
                        config.hasCheckBttyCurrent = true;
                    } else if ("check-btty-current".equalsIgnoreCase(key)) {
                        config.checkBttyCurrent = parseBoundedInt(value, 1, 0, 1);
                        config.hasCheckBttyCurrent = true;
                    } else if ("log-file-rate".equalsIgnoreCase(key)) {
                        config.logFileRate = parseBoundedInt(value, 1440, 0, 0);
                    } else if ("log-file-limit".equalsIgnoreCase(key)) {
                        config.logSizeLimit = parseBoundedInt(value, 100, 0, 0);
                    } else if ("uph-log-limit".equalsIgnoreCase(key)) {
                        config.uphLogLimit = parseBoundedInt(value, 5, 0, 0);
                    } else if ("btty-cycle-limit".equalsIgnoreCase(key)) {
                        // Range 4 to 9999 with default 50, so btty-cycle-limit=2 becomes 50, not
                        // 4.
                        config.bttyCycleLimit = parseBoundedInt(value, 9999, 4, 50);
                    } else if ("btty-cycle-limit-on-start".equalsIgnoreCase(key)) {
                        int value1 = parseBoundedInt(value, 100, 0, 2);
                        // A parsed 1 is raised to 2; otherwise the value is kept within 0 to 100.
                        // So 0 stays 0, 1 becomes 2, and 150 becomes the default 2.
                        config.bttyCycleLimitOnStart = value1 == 1 ? 2 : value1;
                        config.hasBttyCycleLimitOnStart = true;
                    } else if ("btty-upper-threshold".equalsIgnoreCase(key)) {
                        // userThresholds is raised by the upper threshold line and userConfigured
                        // by the lower one.
                        config.upperThreshold = parseBoundedInt(value, 100, 20, 75);
                        config.userThresholds = true;
                    } else if ("btty-lower-threshold".equalsIgnoreCase(key)) {
                        config.lowerThreshold = parseBoundedInt(value, 100, 1, 45);
                        config.userConfigured = true;
                    } else if ("permit-full-level".equalsIgnoreCase(key)) {
                        config.fullChargeEnabled = parseBoundedInt(value, 1, 0, 0);
                        config.hasPermitFullLevel = true;
                    } else if ("extended-screen-timeout".equalsIgnoreCase(key)) {
                        config.extendedScreenTimeout = parseBoundedInt(value, 1, 0, 0);
                    } else if ("brightness-level1".equalsIgnoreCase(key)) {
                        config.brightnessLevel1 = parseBoundedInt(value, 100, 0, 15);
                    } else if ("brightness-level2".equalsIgnoreCase(key)) {
                        config.brightnessLevel2 = parseBoundedInt(value, 100, 0, 85);
                    } else if ("brightness-level1-time".equalsIgnoreCase(key)) {
                        // parseTime yields an HHMM integer or -1, so brightness-level1-time=7:30
                        // stores 730.
                        config.brightnessLevelOneTime = parseTime(value);
                    } else if ("brightness-level2-time".equalsIgnoreCase(key)) {
                        config.brightnessLevelTwoTime = parseTime(value);
                    } else if ("hardware-reset-frequency".equalsIgnoreCase(key)) {
                        config.hardwareResetFrequency = parseBoundedInt(value, 5000, 0, 0);
                    } else if ("hardware-reset-time-1".equalsIgnoreCase(key)) {
                        config.hardwareResetTimeOne = parseTime(value);
                    } else if ("hardware-reset-time-2".equalsIgnoreCase(key)) {
                        config.hardwareResetTimeTwo = parseTime(value);
                    } else if ("hardware-reset-action".equalsIgnoreCase(key)) {
                        config.hardwareResetAction = parseBoundedInt(value, 3, 0, 1);
                    } else if ("no-btty-modulation".equalsIgnoreCase(key)) {
                        // A chargeSetting of 1 later forces both thresholds to 100 and both cycle
                        // limits to 0 in the reconciliation after the loop.
                        config.chargeSetting = parseBoundedInt(value, 1, 0, 0);
                        config.chargeLimitEnabled = true;
                    } else if ("board-type".equalsIgnoreCase(key)) {
                        config.microBType = parseBoundedInt(value, 3, 1, 1);
                        config.microBActive = true;
                    } else if ("btty-protection-type".equalsIgnoreCase(key)) {
                        config.usbCType = parseBoundedInt(value, 2, 1, 1);
                        config.usbCActive = true;
                    } else if ("product-family".equalsIgnoreCase(key)) {
                        // An invalid family falls back to 2; writeCoreSettings always writes this
                        // key back.
                        config.productFamily = parseBoundedInt(value, 2, 1, 2);
                        config.productTypeSet = true;
                    } else if ("auto-permission".equalsIgnoreCase(key)) {
                        config.autoPermission = parseBoundedInt(value, 9, 0, 1);
                        // autoPermissionSet is an int flag; writeCoreSettings emits
                        // auto-permission only while it is nonzero.
                        config.autoPermissionSet = 1;
                    } else if ("configuration".equalsIgnoreCase(key)) {
                        config.hasConfiguration = true;
                        // Stored as the whitespace-stripped text with no validation.
                        config.configuration = value;
                    } else if ("dhcp-recovery".equalsIgnoreCase(key)) {
                        config.ethernetResetMode = parseBoundedInt(value, 2, 0, 1);
                    } else if ("erc".equalsIgnoreCase(key)) {
                        config.erc = parseBoundedInt(value, 2, 0, 2);
                        config.hasErc = true;
                    } else if ("mode-button".equalsIgnoreCase(key)) {
                        config.modeButton = parseBoundedInt(value, 2, 1, 2);
                        config.hasModeButton = true;
                    } else if ("power-watchdog-action".equalsIgnoreCase(key)) {
                        config.powerWatchdogAction = parseBoundedInt(value, 1, 0, 1);
                        config.hasPowerWatchdogAction = true;
                    } else if ("update-timeouts-automatically".equalsIgnoreCase(key)) {
                        config.updateTimeoutsAutomatically = parseBoundedInt(value, 1, 0, 1);
                        config.hasUpdateTimeoutsAutomatically = true;
                    } else if ("recovery-timeouts-enabled".equalsIgnoreCase(key)) {
                        config.recoveryTimeoutsEnabled = parseBoundedInt(value, 1, 0, 1);
                        config.hasRecoveryTimeoutsEnabled = true;
                    } else if ("restart-btty-on-attach".equalsIgnoreCase(key)) {
                        config.restartBttyOnAttach = parseBoundedInt(value, 1, 0, 0);
                        config.hasRestartBttyOnAttach = true;
                    } else if ("restart-pass-count-on-attach".equalsIgnoreCase(key)) {
                        config.restartPassCountOnAttach = parseBoundedInt(value, 1, 0, 0);
                        config.hasRestartPassCountOnAttach = true;
                    } else if ("lld-permitted".equalsIgnoreCase(key)) {
                        config.lldPermitted = parseBoundedInt(value, 1, 0, 1);
                        config.hasLldPermitted = true;
                    } else if ("lld-threshold".equalsIgnoreCase(key)) {
                        config.lldThreshold = parseBoundedInt(value, 99, 1, 45);
                        config.hasLldThreshold = true;
                    } else if ("lld-offset".equalsIgnoreCase(key)) {
                        config.lldOffset = parseBoundedInt(value, 99, 0, 10);
                    } else if ("lvd-permitted".equalsIgnoreCase(key)) {
                        config.lvdPermitted = parseBoundedInt(value, 1, 0, 1);
                        config.hasLvdPermitted = true;
                    } else if ("lvd-threshold".equalsIgnoreCase(key)) {
                        // Range 3000 to 4000 with default 3700, so lvd-threshold=2900 reverts to
                        // 3700.
                        config.lvdThreshold = parseBoundedInt(value, 4000, 3000, 3700);
                        config.hasLvdThreshold = true;
                    } else if ("lvd-offset".equalsIgnoreCase(key)) {
                        config.lvdOffset = parseBoundedInt(value, 1000, 0, 100);
                    } else if ("sld-permitted".equalsIgnoreCase(key)) {
                        int value1 = parseBoundedInt(value, 360, 0, 0);
                        // Values 1 to 9 collapse to 0 along with 0 itself: 5 gives 0, 30 gives 30,
                        // and 400 gives the default 0.
                        config.sldPermitted = value1 <= 9 ? 0 : value1;
                        config.hasSldPermitted = true;
                    } else if ("uart-product-name".equalsIgnoreCase(key)) {
                        // The first value of at least five characters is kept. While
                        // hasUartProductName is set, later lines and shorter values are ignored.
                        if (!config.hasUartProductName && value.length() >= 5) {
                            config.hasUartProductName = true;
                            config.uartProductName = value;
                        }
                    } else if ("uph-extended-support".equalsIgnoreCase(key)) {
                        config.uphExtendedSupport = parseBoundedInt(value, 99, 0, 0);
                    } else if ("access-level".equalsIgnoreCase(key)) {
                        config.accessLevel = parseBoundedInt(value, 99, 0, 0);
                    } else if ("uph-debug".equalsIgnoreCase(key)) {
                        config.uphDebug = parseBoundedInt(value, 5, 0, 1);
                    } else if ("uph-package-1".equalsIgnoreCase(key)) {
                        if (!config.hasUphPackage1 && value.length() >= 5) {
                            config.hasUphPackage1 = true;
                            config.uphPackage1 = value;
                        }
                    } else if ("uph-vid-1".equalsIgnoreCase(key)) {
                        if (!config.hasUphVid1) {
                            // The default 0 lies below the minimum 1, so an invalid or
                            // out-of-range id stores 0. For vid-1 and every pid, such a 0 still
                            // sets the flag; vid-2 to vid-5 set their flag only for a positive id.
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphVid1 = true;
                            config.uphVid1 = value1;
                        }
                    } else if ("uph-pid-1".equalsIgnoreCase(key)) {
                        if (!config.hasUphPid1) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphPid1 = true;
                            config.uphPid1 = value1;
                        }
                    } else if ("uph-package-2".equalsIgnoreCase(key)) {
                        if (!config.hasUphPackage2 && value.length() >= 5) {
                            config.hasUphPackage2 = true;
                            config.uphPackage2 = value;
                        }
                    } else if ("uph-vid-2".equalsIgnoreCase(key)) {
                        if (!config.hasUphVid2) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            if (value1 > 0) {
                                config.hasUphVid2 = true;
                                config.uphVid2 = value1;
                            }
                        }
                    } else if ("uph-pid-2".equalsIgnoreCase(key)) {
                        if (!config.hasUphPid2) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphPid2 = true;
                            config.uphPid2 = value1;
                        }
                    } else if ("uph-package-3".equalsIgnoreCase(key)) {
                        // Packages 3 to 5 and their ids are taken only when uphExtendedSupport is
                        // already 5 at this point, so an uph-extended-support=5 line (or that
                        // default) must precede them in the file.
                        if (config.uphExtendedSupport == 5 && !config.hasUphPackage3 && value.length() >= 5) {
                            config.hasUphPackage3 = true;
                            config.uphPackage3 = value;
                        }
                    } else if ("uph-vid-3".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphVid3) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            if (value1 > 0) {
                                config.hasUphVid3 = true;
                                config.uphVid3 = value1;
                            }
                        }
                    } else if ("uph-pid-3".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphPid3) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphPid3 = true;
                            config.uphPid3 = value1;
                        }
                    } else if ("uph-package-4".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphPackage4 && value.length() >= 5) {
                            config.hasUphPackage4 = true;
                            config.uphPackage4 = value;
                        }
                    } else if ("uph-vid-4".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphVid4) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            if (value1 > 0) {
                                config.hasUphVid4 = true;
                                config.uphVid4 = value1;
                            }
                        }
                    } else if ("uph-pid-4".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphPid4) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphPid4 = true;
                            config.uphPid4 = value1;
                        }
                    } else if ("uph-package-5".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphPackage5 && value.length() >= 5) {
                            config.hasUphPackage5 = true;
                            config.uphPackage5 = value;
                        }
                    } else if ("uph-vid-5".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphVid5) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            if (value1 > 0) {
                                config.hasUphVid5 = true;
                                config.uphVid5 = value1;
                            }
                        }
                    } else if ("uph-pid-5".equalsIgnoreCase(key)) {
                        if (config.uphExtendedSupport == 5 && !config.hasUphPid5) {
                            int value1 = parseBoundedInt(value, 65535, 1, 0);
                            config.hasUphPid5 = true;
                            config.uphPid5 = value1;
                        }
                    } else if ("permit-ltm-icon".equalsIgnoreCase(key)) {
                        config.permitLtmIcon = parseBoundedInt(value, 1, 0, 1);
                        config.hasPermitLtmIcon = true;
                    } else if ("alt-key-1".equalsIgnoreCase(key)) {
                        // alt-key values are stored as raw strings without a length check; only
                        // the first occurrence is kept.
                        if (!config.hasAltKey1) {
                            config.hasAltKey1 = true;
                            config.altKey1 = value;
                        }
                    } else if ("alt-key-2".equalsIgnoreCase(key)) {
                        if (!config.hasAltKey2) {
                            config.hasAltKey2 = true;
                            config.altKey2 = value;
                        }
                    } else if ("permit-cs-intent".equalsIgnoreCase(key)) {
                        config.permitCsIntent = parseBoundedInt(value, 2, 0, 0);
                        config.hasPermitCsIntent = true;
                    } else if ("permit-wake-lock".equalsIgnoreCase(key)) {
                        config.permitWakeLock = parseBoundedInt(value, 1, 0, 1);
                        config.hasPermitWakeLock = true;
                    } else if ("ltm-stress-test".equalsIgnoreCase(key)) {
                        // Any ltm-stress-test line activates stress mode, even one whose value
                        // fell back to 0.
                        config.stressLevel = parseBoundedInt(value, 60, 0, 0);
                        config.stressActive = true;
                    } else if ("force-device-settings-screen".equalsIgnoreCase(key)) {
                        config.forceDeviceSettingsScreen = parseBoundedInt(value, 1, 0, 1);
                        config.hasForceDeviceSettingsScreen = true;
                    } else if ("ltm-inhibit".equalsIgnoreCase(key)) {
                        config.ltmInhibit = parseBoundedInt(value, 1, 0, 0);
                        config.hasLtmInhibit = true;
                    } else if ("ltm-setup-rev".equalsIgnoreCase(key)) {
                        // writeConfig overwrites this with the time of writing.
                        config.ltmSetupRev = value;
                        config.hasLtmSetupRev = true;
                    }

                    // Advancing here as well as in the skip branch keeps the loop moving for
                    // recognised and unrecognised keys alike.
                    line = reader.readLine();
                }

                // Without a cycle-limit-on-start entry, rewrite the file with the
                // default value inserted just before the "[LTM-END]" marker
                if (!config.hasBttyCycleLimitOnStart) {
                    // The first reader has been consumed, so the file is reopened for copying.
                    // Example: a file holding a start line, three keys and the end marker gives
                    // count 4, so the entry goes between the third key and the marker.
                    reader.close();
                    inputStream.close();
                    inputStream = new FileInputStream(file);
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String buffer = "";
                    for (int i = 0; i < count; i++) {
                        // count never exceeds the number of lines in the file, so readLine does
                        // not return null here.
                        buffer = buffer + reader.readLine() + "\r\n";
                    }
                    if (!config.hasBttyCycleLimitOnStart) {
                        Log.d("monkey", "cycle lim");
                        buffer = buffer + "btty-cycle-limit-on-start" + "=" + config.bttyCycleLimitOnStart + "\r\n";
                    }
                    // Reads the marker line itself and the rest of the file. With no marker, count
                    // already covered every line, so this reads null at once and the entry ends
                    // the file.
                    line = reader.readLine();
                    while (line != null) {
                        buffer = buffer + line + "\r\n";
                        line = reader.readLine();
                    }

                    Log.d("monkey", buffer);
                    reader.close();
                    inputStream.close();

                    try (FileOutputStream outStream = new FileOutputStream(file)) {
                        // getBytes uses the platform default charset, and every line is rewritten
                        // with \r\n endings, whatever the original used. A write failure is only
                        // logged; the load still counts as successful.
                        outStream.write(buffer.getBytes());
                    } catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }

                }

                // Read after any rewrite, so configTime matches the file as it now stands.
                config.configTime = configLastModified();
                loaded = true;
            }
        } catch (Exception ignore) {
            // A failure anywhere mid-parse discards partial values by resetting to defaults again,
            // leaving loaded false.
            resetLoaded();
        } finally {
            // Closes whichever reader and stream are current, including the pair reopened for the
            // rewrite; closing an already closed stream has no effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Order matters here: equality is tested before the swap, and the swap before the
        // chargeSetting override. Example: upper 60 and lower 60 set chargeSetting to 1, which
        // then makes both thresholds 100 and zeroes both cycle limits.
        if (config.upperThreshold == config.lowerThreshold) {
            config.chargeSetting = 1;
        }
        // Reversed thresholds are put back in order: upper 40 with lower 70 becomes upper 70 with
        // lower 40.
        if (config.upperThreshold < config.lowerThreshold) {
            int t = config.upperThreshold;
            config.upperThreshold = config.lowerThreshold;
            config.lowerThreshold = t;
        }
        if (config.chargeSetting == 1) {
            config.upperThreshold = 100;
            config.lowerThreshold = 100;
            config.bttyCycleLimitOnStart = 0;
            config.bttyCycleLimit = 0;
        }
        // Without a file value, the lld threshold follows the lower threshold. With one, it is
        // still capped at the lower threshold, so lld 60 with lower 45 gives 45.
        if (!config.hasLldThreshold) {
            config.lldThreshold = config.lowerThreshold;
            config.hasLldThreshold = true;
        }

        if (config.lldThreshold > config.lowerThreshold) {
            config.lldThreshold = config.lowerThreshold;
        }

        // Each offset is capped at its threshold, so lld threshold 30 with offset 40 leaves an
        // offset of 30.
        if (config.lldOffset > config.lldThreshold) {
            config.lldOffset = config.lldThreshold;
        }

        if (config.lvdOffset > config.lvdThreshold) {
            config.lvdOffset = config.lvdThreshold;
        }

        return loaded;
    }


    /**
     * Returns def when str is null or not a base-10 integer, or when the value lies outside
     * min..max inclusive. def itself is not range-checked, so callers may pass a default outside
     * the range to mean not set. Examples: ("80", 100, 20, 75) gives 80, ("10", 100, 20, 75) gives
     * 75, and ("x", 100, 20, 75) gives 75.
     */
    public final int parseBoundedInt(String str, int max, int min, int def) {

        int num;
        num = def;
        try {
            num = Integer.valueOf(str);
            if (num > max || num < min) {
                num = def;
            }
        } catch (Exception ignored) {
        }

        return num;
    }

    // Parses "H" or "H:M" into H * 100 + M; -1 when invalid
    public final int parseTime(String t) {

        // Examples: "7" gives 700, "7:05" and "7:5" both give 705, and "24" and "7:60" give -1.
        // "7:05:00" splits into three parts, so tVal stays -1. Null or non-numeric parts throw
        // inside the try and also yield -1.
        int tVal = -1;

        try {
            if (t.indexOf(":") == -1) {
                tVal = Integer.valueOf(t);
                if (tVal < 0 || tVal > 23) {
                    tVal = -1;
                } else {
                    tVal = tVal * 100;
                }
            } else {
                String[] dt = t.split(":");
                if (dt.length == 2) {
                    int h = Integer.valueOf(dt[0]);
                    int m = Integer.valueOf(dt[1]);
                    if (h < 0 || h > 23 || m < 0 || m > 59) {
                        tVal = -1;
                    } else {
                        tVal = h * 100 + m;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return tVal;
    }

    // Formats an HHMM time as "H:MM", the form parseTime reads back; a negative (unset) time as -1
    public final String formatTime(int t) {
        // Example: 730 gives "7:30", 5 gives "0:05", and -1 gives "-1", which parseTime turns back
        // into -1 because the negative hour fails its range check.
        return t < 0 ? "-1" : t / 100 + ":" + String.format("%02d", t % 100);
    }

    /**
     * Clears the loaded flag and restores defaults in config; loadConfig calls it when parsing
     * throws.
     */
    public final void resetLoaded() {

        loaded = false;
        config.resetDefaults();

    }


    /**
     * Writes one key=value line per setting, each prefixed with setting and ended with \r\n, to
     * the caller's open writer; writeConfig passes an empty prefix. Optional keys appear only when
     * their flag is set, mirroring the flags loadConfig raises, so keys absent from the loaded
     * file stay absent after a write. A write error silently ends this section and the caller
     * carries on.
     */
    public void writeCoreSettings(FileWriter fileWriter, String setting, SettingsState settings) {
        try {
            if (settings.hasConfiguration) {
                fileWriter.write(setting + "configuration" + "=" + settings.configuration + "\r\n");
            }

            fileWriter.write(setting + "product-family" + "=" + settings.productFamily + "\r\n");

            // product-family picks which hardware type key follows: 1 writes board-type and 2
            // writes btty-protection-type; loadConfig limits the family to 1 or 2.
            if (settings.productFamily == 1) {
                fileWriter.write(setting + "board-type" + "=" + settings.microBType + "\r\n");
            }
            if (settings.productFamily == 2) {
                fileWriter.write(setting + "btty-protection-type" + "=" + settings.usbCType + "\r\n");
            }
            if (settings.hasLtmInhibit) {
                fileWriter.write(setting + "ltm-inhibit" + "=" + settings.ltmInhibit + "\r\n");
            }
            if (settings.autoPermissionSet != 0) {
                fileWriter.write(setting + "auto-permission" + "=" + settings.autoPermission + "\r\n");
            }
            if (settings.hasModeButton) {
                fileWriter.write(setting + "mode-button" + "=" + settings.modeButton + "\r\n");
            }
            if (settings.hasCradleMode) {
                fileWriter.write(setting + "cradle-mode" + "=" + settings.cradleMode + "\r\n");
            }
            if (settings.hasErc) {
                fileWriter.write(setting + "erc" + "=" + settings.erc + "\r\n");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * btty-cycle-limit-on-start is written here on every call, so a file produced through
     * writeConfig never triggers the insertion rewrite in loadConfig.
     */
    public void writeThresholdSettings(FileWriter fileWriter, String string, SettingsState settings) {
        try {
            fileWriter.write(string + "btty-upper-threshold" + "=" + settings.upperThreshold + "\r\n");
            fileWriter.write(string + "btty-lower-threshold" + "=" + settings.lowerThreshold + "\r\n");

            if (settings.hasPermitFullLevel) {
                fileWriter.write(string + "permit-full-level" + "=" + settings.fullChargeEnabled + "\r\n");
            }

            fileWriter.write(string + "btty-cycle-limit-on-start" + "=" + settings.bttyCycleLimitOnStart + "\r\n");
            fileWriter.write(string + "btty-cycle-limit" + "=" + settings.bttyCycleLimit + "\r\n");

            if (settings.hasCheckBttyCurrent) {
                fileWriter.write(string + "check-btty-current" + "=" + settings.checkBttyCurrent + "\r\n");
            }
            if (settings.chargeLimitEnabled) {
                fileWriter.write(string + "no-btty-modulation" + "=" + settings.chargeSetting + "\r\n");
            }
            if (settings.hasRestartBttyOnAttach) {
                fileWriter.write(string + "restart-btty-on-attach" + "=" + settings.restartBttyOnAttach + "\r\n");
            }
            if (settings.hasRestartPassCountOnAttach) {
                fileWriter.write(string + "restart-pass-count-on-attach" + "=" + settings.restartPassCountOnAttach + "\r\n");
            }

            fileWriter.write(string + "permit-ethernet" + "=" + settings.ethernetEnabled + "\r\n");
            // The two ethernet sub-settings are written only while ethernet is permitted;
            // otherwise a later load leaves them at their defaults.
            if (settings.ethernetEnabled == 1) {
                fileWriter.write(string + "wifi-overrides-ethernet" + "=" + settings.wifiOverridesEthernet + "\r\n");
                fileWriter.write(string + "dhcp-recovery" + "=" + settings.ethernetResetMode + "\r\n");
            }


            fileWriter.write(string + "keep-alive-rate" + "=" + settings.keepAliveRate + "\r\n");
            if (settings.hasPowerWatchdogAction) {
                fileWriter.write(string + "power-watchdog-action" + "=" + settings.powerWatchdogAction + "\r\n");
            }
            // The space after = does no harm, because loadConfig strips all whitespace before
            // splitting.
            fileWriter.write(string + "update-timeouts-automatically" + "= " + settings.updateTimeoutsAutomatically + "\r\n");
            fileWriter.write(string + "recovery-timeouts-enabled" + "=" + settings.recoveryTimeoutsEnabled + "\r\n");

            // Times go through formatTime so that parseTime reads them back; an unset -1 is
            // written as -1.
            fileWriter.write(string + "brightness-level1-time" + "=" + formatTime(settings.brightnessLevelOneTime) + "\r\n");
            fileWriter.write(string + "brightness-level2-time" + "=" + formatTime(settings.brightnessLevelTwoTime) + "\r\n");
            fileWriter.write(string + "brightness-level1" + "=" + settings.brightnessLevel1 + "\r\n");
            fileWriter.write(string + "brightness-level2" + "=" + settings.brightnessLevel2 + "\r\n");
            if (settings.extendedScreenTimeout != 0) {
                fileWriter.write(string + "extended-screen-timeout" + "=" + settings.extendedScreenTimeout + "\r\n");
            }

            if (settings.hasPermitLtmIcon) {
                fileWriter.write(string + "permit-ltm-icon" + "=" + settings.permitLtmIcon + "\r\n");
            }

            // The reset time and action keys are written only when a frequency above 0 is set.
            if (settings.hardwareResetFrequency > 0) {
                fileWriter.write(string + "hardware-reset-frequency" + "=" + settings.hardwareResetFrequency + "\r\n");
                fileWriter.write(string + "hardware-reset-time-1" + "=" + formatTime(settings.hardwareResetTimeOne) + "\r\n");
                fileWriter.write(string + "hardware-reset-time-2" + "=" + formatTime(settings.hardwareResetTimeTwo) + "\r\n");
                fileWriter.write(string + "hardware-reset-action" + "=" + settings.hardwareResetAction + "\r\n");
            }

            fileWriter.write(string + "lld-permitted" + "=" + settings.lldPermitted + "\r\n");
            fileWriter.write(string + "lld-threshold" + "=" + settings.lldThreshold + "\r\n");
            fileWriter.write(string + "lld-offset" + "=" + settings.lldOffset + "\r\n");

            fileWriter.write(string + "lvd-permitted" + "=" + settings.lvdPermitted + "\r\n");
            fileWriter.write(string + "lvd-threshold" + "=" + settings.lvdThreshold + "\r\n");
            fileWriter.write(string + "lvd-offset" + "=" + settings.lvdOffset + "\r\n");
            fileWriter.write(string + "sld-permitted" + "=" + settings.sldPermitted + "\r\n");

            if (settings.hasForceDeviceSettingsScreen) {
                fileWriter.write(string + "force-device-settings-screen" + "=" + settings.forceDeviceSettingsScreen + "\r\n");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each id is written only inside its package block, so a vid or pid whose package flag is not
     * set is dropped on write.
     */
    public void writeUphSettings(FileWriter fileWriter, String string, SettingsState settings) {
        try {
            if (settings.hasUartProductName) {
                fileWriter.write(string + "uart-product-name" + "=" + settings.uartProductName + "\r\n");
            }

            if (settings.hasUphPackage1) {
                fileWriter.write(string + "uph-package-1" + "=" + settings.uphPackage1 + "\r\n");
                if (settings.hasUphVid1) {
                    fileWriter.write(string + "uph-vid-1" + "=" + settings.uphVid1 + "\r\n");
                }
                if (settings.hasUphPid1) {
                    fileWriter.write(string + "uph-pid-1" + "=" + settings.uphPid1 + "\r\n");
                }
            }

            if (settings.hasUphPackage2) {
                fileWriter.write(string + "uph-package-2" + "=" + settings.uphPackage2 + "\r\n");
                if (settings.hasUphVid2) {
                    fileWriter.write(string + "uph-vid-2" + "=" + settings.uphVid2 + "\r\n");
                }
                if (settings.hasUphPid2) {
                    fileWriter.write(string + "uph-pid-2" + "=" + settings.uphPid2 + "\r\n");
                }
            }

            if (settings.uphExtendedSupport == 5) {
                // Written ahead of packages 3 to 5, which loadConfig reads only after this line.
                fileWriter.write(string + "uph-extended-support" + "=" + settings.uphExtendedSupport + "\r\n");
                if (settings.hasUphPackage3) {
                    fileWriter.write(string + "uph-package-3" + "=" + settings.uphPackage3 + "\r\n");
                    if (settings.hasUphVid3) {
                        fileWriter.write(string + "uph-vid-3" + "=" + settings.uphVid3 + "\r\n");
                    }
                    if (settings.hasUphPid3) {
                        fileWriter.write(string + "uph-pid-3" + "=" + settings.uphPid3 + "\r\n");
                    }
                }

                if (settings.hasUphPackage4) {
                    fileWriter.write(string + "uph-package-4" + "=" + settings.uphPackage4 + "\r\n");
                    if (settings.hasUphVid4) {
                        fileWriter.write(string + "uph-vid-4" + "=" + settings.uphVid4 + "\r\n");
                    }
                    if (settings.hasUphPid4) {
                        fileWriter.write(string + "uph-pid-4" + "=" + settings.uphPid4 + "\r\n");
                    }
                }

                if (settings.hasUphPackage5) {
                    fileWriter.write(string + "uph-package-5" + "=" + settings.uphPackage5 + "\r\n");
                    if (settings.hasUphVid5) {
                        fileWriter.write(string + "uph-vid-5" + "=" + settings.uphVid5 + "\r\n");
                    }
                    if (settings.hasUphPid5) {
                        fileWriter.write(string + "uph-pid-5" + "=" + settings.uphPid5 + "\r\n");
                    }
                }
            }

            // access-level is omitted at 0.
            if (settings.accessLevel != 0) {
                fileWriter.write(string + "access-level" + "=" + settings.accessLevel + "\r\n");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Most debug keys are written only when nonzero or flagged, so a default state adds few debug
     * entries. log-file-rate, log-file-limit and user-debug are written on every call.
     */
    public void writeDebugSettings(FileWriter fileWriter, String string, SettingsState settings) {
        try {
            if (settings.hasPermitCsIntent) {
                fileWriter.write(string + "permit-cs-intent" + "=" + settings.permitCsIntent + "\r\n");
            }

            fileWriter.write(string + "log-file-rate" + "=" + settings.logFileRate + "\r\n");
            fileWriter.write(string + "log-file-limit" + "=" + settings.logSizeLimit + "\r\n");

            fileWriter.write(string + "user-debug" + "=" + settings.userDebug + "\r\n");
            // ethernet-debug is kept when the file had it or when its level is at least 1.
            if (settings.hasEthernetDebug || settings.ethernetToastLevel >= 1) {
                fileWriter.write(string + "ethernet-debug" + "=" + settings.ethernetToastLevel + "\r\n");
            }
            // ltm-debug-toast is tied to ltm-debug: both are written only while the debug level is
            // nonzero.
            if (settings.debugLevel != 0) {
                fileWriter.write(string + "ltm-debug" + "=" + settings.debugLevel + "\r\n");
                fileWriter.write(string + "ltm-debug-toast" + "=" + settings.toastLevel + "\r\n");
            }
            if (settings.iniFileEcho != 0) {
                fileWriter.write(string + "ini-file-echo" + "=" + settings.iniFileEcho + "\r\n");
            }
            if (settings.ltmHeartbeat != 0) {
                fileWriter.write(string + "ltm-heartbeat" + "=" + settings.ltmHeartbeat + "\r\n");
            }

            if (settings.hasPermitWakeLock) {
                fileWriter.write(string + "permit-wake-lock" + "=" + settings.permitWakeLock + "\r\n");
            }

            if (settings.stressActive) {
                fileWriter.write(string + "ltm-stress-test" + "=" + settings.stressLevel + "\r\n");
            }

            if (settings.hasAltKey1) {
                fileWriter.write(string + "alt-key-1" + "=" + settings.altKey1 + "\r\n");
            }

            if (settings.hasAltKey2) {
                fileWriter.write(string + "alt-key-2" + "=" + settings.altKey2 + "\r\n");
            }

            // writeConfig sets hasLtmSetupRev before calling this, so a file written through
            // writeConfig carries the revision stamp.
            if (settings.hasLtmSetupRev) {
                fileWriter.write(string + "ltm-setup-rev" + "=" + settings.ltmSetupRev + "\r\n");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The settings go to a temporary file that replaces LTM_CFG.txt only once it is complete, so
     * a failed write leaves the old file in place. Returns false when the file was not replaced.
     */
    public boolean writeConfig(String string, SettingsState settings) {
        // Get configuration directory
        File dir = getConfigDir();
        // Configuration file
        File file = new File(dir, "LTM_CFG.txt");
        // string names the section markers: "LTM" gives [LTM-START] and [LTM-END], the latter
        // being the marker loadConfig counts lines against.
        File temp = new File(dir, "LTM_CFG.tmp");
        try (FileWriter fileWriter = new FileWriter(temp)) {
            // Stamps the caller's settings object itself, so the new revision is visible to the
            // caller after the call. The stamp has a comma and colons but no whitespace, so it
            // survives loadConfig's whitespace stripping unchanged.
            settings.ltmSetupRev = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss"));
            settings.hasLtmSetupRev = true;

            fileWriter.write("[" + string + "-START]" + "\r\n");

            // The four helpers catch their own exceptions, so only failures in opening the temp
            // file, writing the markers, flushing or closing reach the catch below.
            writeCoreSettings(fileWriter, "", settings);
            writeThresholdSettings(fileWriter, "", settings);
            writeUphSettings(fileWriter, "", settings);
            writeDebugSettings(fileWriter, "", settings);

            fileWriter.write("[" + string + "-END]" + "\r\n");

            fileWriter.flush();
        } catch (Exception ignore) {
            // Removes the partial temp file so that a later write starts fresh.
            temp.delete();
            return false;
        }
        // File.renameTo reports failure by returning false rather than throwing, and that result
        // is returned as is.
        return temp.renameTo(file);
    }

    // The app's external files directory, which holds the configuration file
    public File getConfigDir() {
        // Context.getExternalFilesDir may return null when shared storage is unavailable; every
        // method here builds its File objects on whatever this returns.
        return context.getExternalFilesDir(null);
    }
}
