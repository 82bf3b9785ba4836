/*
 * Runs one controller pass for a tablet attached to a charge-control board. runPass reloads
 * settings, checks wifi and the eth0 adapter, and on an active pass hands off to processPass.
 * processPass sets the charge limits, reads the battery, applies the brightness and screen-timeout
 * settings, and starts or stops charging through the board link. It then runs the low-level,
 * low-voltage and slow-charge detectors, ethernet and scheduled resets, the CSV log, the
 * charge-state and heartbeat broadcasts, and the board settings push. Persistent counters live in
 * a serializable BackoffTimer that is written to a file after each processed pass and read back on
 * the first pass. Toasts raised during a pass are buffered and sent as one message when runPass
 * ends.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velvanix.android.ltm_app5xx.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Runs the periodic controller pass: charge cycling, brightness schedule,
 * ethernet monitoring, state backup and logging.
 */
public class LtmController
{
    /**
     * Written to the log's URT column only while updateRequestTimeValid is set; writeLog clears
     * that flag, so each value appears in at most one row.
     */
    public long updateRequestTime;
    /**
     * Per-pass copy of state.passCount, used in the pass toast, the log's AC column, the
     * stress-mode phase and the heartbeat's AC extra.
     */
    public long passCount;
    /**
     * Set during processPass to pick whether a log row is written and its L<n> ID: 1 timed, 2
     * charge toggle, 4 first pass, 8 scheduled reset, 9, 10 and 11 for the level, voltage and
     * slow-charge detectors. Zero means no row unless the timed log is due.
     */
    public int logReason;
    public int updateRequest;
    /**
     * Gates the backup and restore file, the CSV log, config reading and the debug log file; when
     * false, restoreState clears the state and readConfig reports no config.
     */
    public boolean fileAccessEnabled = true;
    /**
     * Percent charge limits set by updateThresholds. When both are 100, processPass skips limit
     * control and simply keeps charging.
     */
    public int upperLimit = 100;
    public int lowerLimit = 100;
    /**
     * Integer.MIN_VALUE marks an unknown current; readBatteryCurrent and the error path of
     * readBatteryStatus both use it.
     */
    public long batteryCurrent = Integer.MIN_VALUE;
    /**
     * The battery readings stay -1 until the first readBatteryStatus. After a failed or empty
     * read, level and health become 1 and the others -1.
     */
    public long batteryHealth = -1L;
    public long batteryLevel = -1L;
    public long batteryTemperature = -1L;
    public long batteryVoltage = -1L;
    /**
     * 0 when no brightness schedule is set, 1 inside the level-one window, 2 outside it; -2 after
     * an adjustBrightness error and -3 after an error in processPass's settings block. Logged in
     * the BN column.
     */
    public int brightnessMode = 0;
    /**
     * Minutes until the level-one window ends, set only while inside it; -1 otherwise, -2 or -3
     * after errors as for brightnessMode.
     */
    public int brightnessMinutesRemaining = -1;
    /**
     * Result of the previous pass's ethernet check, used to choose between the "connected",
     * "remains connected" and "not connected" messages and sent in the heartbeat.
     */
    public boolean ethernetConnected = false;
    /**
     * Set true only when wifi is on and wifiOverridesEthernet is 1, i.e. when ethernet monitoring
     * is suppressed by wifi.
     */
    public boolean wifiEnabled = false;
    /**
     * Cleared at the start of each processPass; the level, voltage and slow-charge detectors add
     * 1, 2 and 4, so 6 means both voltage and slow-charge fired in one pass.
     */
    public int lowDetectFlags = 0;
    /**
     * While toastBuffering is true, writeUserToast appends to toastBuffer and counts in toastCount
     * instead of sending; runPass turns buffering on at the start and flushes at the end.
     */
    public boolean toastBuffering = false;
    public int toastCount = 0;
    public String toastBuffer = "";
    /**
     * Nonzero forces a charge-state broadcast on the next processPass even without a charge
     * toggle. restoreState sets -2 and runPass sets -1 when the backup is over 30 s old;
     * processPass clears it after each broadcast attempt.
     */
    public int recoveryState = 0;
    public long switchTime = 0L;
    public int switchCount = 0;
    /**
     * switchCount and switchTime go into the log only while this is set, and writeLog clears it
     * after one row.
     */
    public boolean switchInfoValid = false;
    public boolean updateRequestTimeValid = false;
    /**
     * controlMode and controlParam are derived in readConfig from the product family and passed to
     * every startCharging and stopCharging call.
     */
    public int controlParam = 0;
    public int controlMode = 0;
    public String apkVersion = "";
    /**
     * Sent as the LBD extra of the heartbeat broadcast.
     */
    public boolean lowBatteryDetected = false;
    /**
     * Set when the config file changes and on each first pass; processPass then queues board
     * settings and clears the flag only after board.sendConfig succeeds.
     */
    public boolean boardConfigPending = false;
    /**
     * Counts passes where board.sendConfig returned false.
     */
    public long boardUpdateMisses = 0L;
    public int deviceHandle = 0;
    public String deviceSerial = "";
    /**
     * Throttles the "skipped" debug entries for inactive passes: writing at 0 reloads it to 60, so
     * one entry appears per 61 inactive passes.
     */
    public int skipCounter = 0;
    public Context context;
    public Handler handler;
    public UsbManager usbManager;
    public LogWriter debugLog;
    public BoardLink board;
    /**
     * Persistent counters (pass count, cycle index, detectors, ethernet resets, backup time) that
     * backupState serializes after each processed pass.
     */
    public BackoffTimer state;
    public SettingsState config;
    /**
     * Left null if NetworkInfo construction fails; runPass's pre-Q connectivity check then throws
     * inside its try and falls back to status 9 when an IP is present.
     */
    public NetworkInfo networkInfo;

    public String getBoardName() {
        return this.board.portName;
    }

    /**
     * A positive handle creates the board's protocol instance once, if the board has none, and
     * switches the board to the named port with this index and name. A handle of 0 or less only
     * records the serial and handle. Any exception in the board setup is swallowed, but the fields
     * below are still stored.
     */
    public void setStatus(final String serial, final int handle) {
        if (handle > 0) {
            try {
                final BoardLink board = this.board;
                if (handle > 0 && board.uartBus == null) {
                    try {
                        (board.uartBus = app.usb.BoardProtocol.getInstance(board.appContext)).addDeviceId(2723, 24577);
                        app.usb.BoardProtocol.verbose = false;
                    }
                    catch (Exception ex) {
                        // Leaving uartBus null means the next call with a positive handle tries to
                        // create it again.
                        board.uartBus = null;
                    }
                }
                board.useNamedPort = true;
                board.portIndex = handle;
                board.portName = serial;
            }
            catch (Exception ex) {}
        }
        this.deviceHandle = handle;
        this.deviceSerial = serial;
    }

    /**
     * Reads the state that backupState wrote, accepts it only if its version matches, then deletes
     * the file so a backup is used at most once. Returns true only when a backup was accepted. A
     * missing file leaves the state untouched; a version mismatch, disabled file access or any
     * exception clears it.
     */
    public boolean restoreState(final Context context) {
        boolean restored = false;
        try {
            if (this.fileAccessEnabled) {
                // Same file name backupState writes, inside the app's private files directory.
                final File file = new File(context.getFilesDir(), "/ltm_backup.bin");
                if (file.exists()) {
                    final BackoffTimer saved;
                    try (final ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file))) {
                        // A file holding anything other than a BackoffTimer makes this cast throw;
                        // the catch below then clears the state.
                        saved = (BackoffTimer) stream.readObject();
                    }
                    // only backups written by this state format version are accepted
                    if (saved.version == 20210401L) {
                        // The restored copy is followed by touch and an ethernet check primed with
                        // a connected result, so monitoring restarts from the restored counters.
                        this.state.copyFrom(saved);
                        this.state.touch();
                        this.state.checkEthernet(true, this.config.ethernetResetMode);
                        this.state.isHeartbeatDue(0);
                        if (this.config.debugLevel >= 10) {
                            this.writeDebug("LTM - APP STATE RESTORE, T=" + this.state.backupTime / 1000L + "." + this.state.backupTime % 1000L);
                        }
                        restored = true;
                        if (this.config.permitCsIntent >= 2) {
                            // With permitCsIntent 2 or more, the next processPass broadcasts the
                            // charge state because recoveryState is nonzero.
                            this.recoveryState = -2;
                        }
                    }
                    else {
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM - APP STATE BACKUP INVALID");
                        }
                        this.state.clear();
                    }
                    file.delete();
                }
            }
            else {
                if (this.config.debugLevel >= 10) {
                    this.logMessage("LTM - APP STATE BACKUP - NO ACCESS");
                }
                this.state.clear();
            }
        }
        catch (Exception ex) {
            if (this.config.debugLevel >= 10) {
                this.logMessage("LTM - APP STATE RESTORE - ERR=" + ex);
            }
            this.state.clear();
        }
        return restored;
    }

    /**
     * Returns the updated first-pass flag: false once processPass has run, otherwise unchanged.
     * The caller can therefore pass it back, and restore and attach resets repeat on each active
     * pass until one is processed. An active value of 0 only writes the throttled "skipped" debug
     * entry.
     */
    public boolean runPass(final int active, boolean firstPass) {
        // Starts buffering so every toast from this pass, including those from processPass, is
        // joined into one message at the end.
        this.toastBuffering = true;
        this.toastCount = 0;
        this.toastBuffer = "";
        boolean configured = false;
        try {
            // An exception while reading config is ignored and leaves configured false, which
            // blocks processing when configRequired is set.
            configured = this.readConfig();
        }
        catch (Exception ex) {}
        final BoardLink board = this.board;
        board.debugLevel = this.config.debugLevel;
        // Runs on every pass, active or not, before any charge command is issued.
        board.clearAllPending();
        if (active != 0) {
            this.skipCounter = 0;
            if (this.config.debugLevel >= 1) {
                this.writeDebug("");
            }
            boolean canProcess;
            try {
                if (this.config.debugLevel >= 1 && this.config.toastLevel >= 1) {
                    this.writeDebug("LTM - BPH run [fp=" + firstPass + "]");
                }
                // Without a config file and with configRequired set, processing is disabled and
                // ethernetResetMode is zeroed, so no ethernet reset can happen. The pass count
                // still advances below.
                if (!configured && this.config.configRequired != 0) {
                    this.config.ethernetResetMode = 0;
                    this.writeUserToast("LTM - controller has not been configured");
                    canProcess = false;
                }
                else {
                    if (this.config.debugLevel >= 1) {
                        this.writeDebug("LTM - sn=" + this.deviceSerial + " hc=" + this.deviceHandle);
                    }
                    canProcess = true;
                }
            }
            catch (Exception ex) {
                this.config.ethernetResetMode = 0;
                this.logMessage("LTM - error 1a=" + ex);
                canProcess = false;
            }
            // -1 means no connection; processPass treats every value below 7 as disconnected.
            int ethernetStatus = -1;
            if (firstPass) {
                try {
                    if (this.config.userDebug >= 1) {
                        this.writeUserToast("LTM - controller running");
                    }
                    // Restore runs only while firstPass is set; its result feeds only the debug
                    // line.
                    final boolean notRestored = !this.restoreState(this.context);
                    if (this.config.debugLevel >= 10) {
                        this.logMessage("LTM - APP STATE RESTORE, status = " + notRestored);
                    }
                    // Example: a backup 1500 ms ago gives elapsed 1500 and sign 1, so (1500 + 999)
                    // / 1000 = 2 s. A backup time 2500 ms in the future gives elapsed 2500 and
                    // sign -1, so -3 s.
                    final long backupTime = this.state.backupTime;
                    long elapsed = System.currentTimeMillis() - backupTime;
                    long sign = -1L;
                    if (elapsed < 0L) {
                        elapsed *= -1L;
                    }
                    else {
                        sign = 1L;
                    }
                    // seconds since the backup, rounded up, keeping the sign
                    final long elapsedSeconds = (elapsed + 999L) / 1000L * sign;
                    // Zeroed in memory here; backupState stamps a fresh time before each write.
                    this.state.backupTime = 0L;
                    if (this.config.debugLevel >= 10) {
                        this.logMessage("LTM - ESSB=" + elapsedSeconds);
                    }
                    // A gap over 30 s flags recovery, so the next processPass sends a charge-state
                    // broadcast.
                    if (elapsedSeconds > 30L) {
                        this.recoveryState = -1;
                    }
                    // The branches run in order: a gap of 480 s or more, a negative gap from a
                    // backup time in the future, or a zero backup time each discard the restored
                    // state. Only a gap from 0 to 479 s keeps it. A zero backup time also gives a
                    // huge gap, so it normally already matches the first branch.
                    if (elapsedSeconds >= 480L) {
                        this.state.clear();
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM - ASR, T=" + elapsedSeconds);
                        }
                    }
                    else if (elapsedSeconds < 0L) {
                        this.state.clear();
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM - ASR, t=" + elapsedSeconds);
                        }
                    }
                    else if (backupTime == 0L) {
                        this.state.clear();
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM - ASR, tob=" + backupTime / 1000L);
                        }
                    }
                    // A non-positive uptime from the state restarts its start mark, so the reset
                    // period in checkReset counts from now.
                    if (this.state.getUptimeSeconds() <= 0L) {
                        final long uptime = this.state.getUptimeSeconds();
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM - ASR, sut <= 0 (" + uptime + ")");
                        }
                        this.state.markStart();
                    }
                    // Each attach option resets its counters on every first pass. A cycle index of
                    // -1 is later turned into 0 by processPass or isCharging, which starts a new
                    // charge phase.
                    if (this.config.restartPassCountOnAttach != 0) {
                        this.state.passCount = 0L;
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM -  PASS # RESET");
                        }
                    }
                    if (this.config.restartBttyOnAttach != 0) {
                        this.state.cycleIndex = -1;
                        this.state.fullCycleCount = 0;
                        if (this.config.debugLevel >= 10) {
                            this.logMessage("LTM -  BCI RESET");
                        }
                    }
                }
                catch (Exception ex) {
                    this.logMessage("LTM - error 1e=" + ex);
                }
            }
            try {
                // Counts every active pass, including those where canProcess is false.
                this.state.passCount += 1L;
                this.passCount = this.state.passCount;
                try {
                    if (this.config.userDebug >= 3 || this.config.debugLevel != 0 && this.config.toastLevel >= 1) {
                        String message = "LTM - ";
                        // lastRunTime 0, set by resetRanTime, leaves out the "Ran @" part of the
                        // message.
                        if (this.board.lastRunTime != 0L) {
                            message = "LTM - Ran @" + this.formatTime(this.board.lastRunTime) + ", ";
                        }
                        message = message + "Pass #" + this.passCount;
                        if (this.config.debugLevel > 10) {
                            message = message + ", bci=" + this.state.cycleIndex;
                            message = message + ", sut=" + this.state.getUptimeSeconds();
                        }
                        this.writeUserToast(message);
                    }
                    // Both come from eth0; an empty IP string means the adapter has no address,
                    // which drives the connection status below.
                    final String macPrefix = NetworkInfo.getMacPrefix("eth0");
                    final String ipAddress = NetworkInfo.getIpAddress("eth0");
                    boolean wifiOn = false;
                    try {
                        // A failure here leaves wifiOn false, so ethernet monitoring follows the
                        // ethernetEnabled setting.
                        wifiOn = ((WifiManager) this.context.getSystemService("wifi")).isWifiEnabled();
                    }
                    catch (Exception ex) {}
                    // 8 stands for "internet capability present" and is lowered to 0 only when the
                    // active network lacks it.
                    int connectivity = 8;
                    boolean ethernetExpected;
                    // Ethernet is never expected while wifi is on and wifiOverridesEthernet is 1. Otherwise a
                    // MAC prefix equal to the listed one follows ethernetEnabled. Any other
                    // 8-character prefix is never monitored. A missing or malformed prefix follows
                    // ethernetEnabled and flags the board.
                    if (!wifiOn || this.config.wifiOverridesEthernet != 1) {
                        this.wifiEnabled = false;
                        if (this.config.ethernetEnabled == 1) {
                            ethernetExpected = true;
                        }
                        else {
                            ethernetExpected = false;
                        }
                        if (macPrefix.length() == 8) {
                            if (!"00:04:3B".equals(macPrefix)) {
                                if (this.config.debugLevel >= 1) {
                                    this.logMessage("LTM - entry msg #11");
                                }
                                ethernetExpected = false;
                            }
                            else if (!ethernetExpected) {
                                // The listed adapter is present while ethernet is disabled in
                                // config; the board is flagged and no monitoring takes place.
                                this.board.knownAdapterIgnored = true;
                                if (this.config.debugLevel >= 1) {
                                    this.logMessage("LTM - entry msg #10");
                                }
                            }
                        }
                        else {
                            if (ethernetExpected) {
                                // With no readable 8-character prefix, monitoring still follows
                                // ethernetEnabled and the board is flagged when it is on.
                                this.board.unknownAdapterMonitored = true;
                            }
                            if (this.config.debugLevel >= 1) {
                                this.logMessage("LTM - entry msg #12, pe=" + ethernetExpected);
                            }
                        }
                    }
                    else {
                        this.wifiEnabled = true;
                        // Wifi overrides ethernet here: the listed adapter is flagged as ignored
                        // when ethernet is enabled, and ethernet is never expected.
                        if (macPrefix.length() == 8 && "00:04:3B".equals(macPrefix)) {
                            if (this.config.debugLevel >= 1) {
                                this.logMessage("LTM - entry msg #1, " + macPrefix);
                            }
                            if (this.config.ethernetEnabled == 1) {
                                this.board.knownAdapterIgnored = true;
                            }
                        }
                        ethernetExpected = false;
                    }
                    try {
                        // On Android 10 and later, status is 10 whenever eth0 has an IP and stays
                        // -1 otherwise. Before that, a network without internet capability gives
                        // 0, even without an IP. Internet plus an IP gives 8, internet without an
                        // IP stays -1, and an exception with an IP gives 9. processPass treats 7
                        // and above as connected.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (ipAddress.length() != 0) {
                                ethernetStatus = 10;
                            }
                        }
                        else {
                            try {
                                final ConnectivityManager connectivityManager = (ConnectivityManager) this.networkInfo.context.getSystemService("connectivity");
                                final Network activeNetwork = connectivityManager.getActiveNetwork();
                                NetworkCapabilities networkCapabilities;
                                boolean hasInternet;
                                if (activeNetwork != null
                                        && (networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)) != null) {
                                    hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                }
                                else {
                                    hasInternet = false;
                                }
                                if (!hasInternet) {
                                    connectivity = 0;
                                }
                                if (connectivity < 7 || ipAddress.length() != 0) {
                                    ethernetStatus = connectivity;
                                }
                            }
                            catch (Exception ex) {
                                if (ipAddress.length() != 0) {
                                    ethernetStatus = 9;
                                }
                            }
                        }
                        // Status is only reported when ethernet is expected. With resets enabled,
                        // the toast adds the consecutive reset count.
                        if (ethernetExpected) {
                            if (this.config.userDebug >= 3) {
                                final String message = "LTM - ip address=" + ipAddress;
                                this.writeUserToast(this.config.ethernetResetMode != 0 ? message + " (nrr=" + this.state.consecutiveEthernetResets + ")" : message);
                            }
                            if (this.config.debugLevel >= 1) {
                                this.logMessage("LTM - ethernet status = " + ethernetStatus + ", ip = " + ipAddress);
                            }
                        }
                        // firstPass is cleared only when processPass actually ran, so a blocked
                        // pass keeps first-pass handling for the next one.
                        if (canProcess) {
                            this.processPass(ethernetStatus, ethernetExpected, firstPass);
                            firstPass = false;
                        }
                    }
                    catch (Exception ex) {
                        this.logMessage("LTM - error 2=" + ex);
                    }
                }
                catch (Exception ex) {
                    this.logMessage("LTM - error 3=" + ex);
                }
            }
            catch (Exception ex) {
                this.logMessage("LTM - error 4=" + ex);
            }
        }
        else if (this.config.debugLevel >= 1) {
            final int counter = this.skipCounter;
            int next;
            if (counter == 0) {
                this.writeDebug("");
                this.writeDebug("LTM - BPH skipped");
                next = 60;
            }
            else {
                next = counter - 1;
            }
            this.skipCounter = next;
        }
        try {
            // Buffering must be turned off before the flush; otherwise writeUserToast would append
            // the buffer to itself instead of sending it to the handler.
            this.toastBuffering = false;
            if (this.toastCount > 0) {
                this.writeUserToast(this.toastBuffer);
            }
            this.toastCount = 0;
            this.toastBuffer = "";
        }
        catch (Exception ex) {}
        return firstPass;
    }

    /**
     * Stamps backupTime and serializes the whole state to the private backup file. On the next
     * first pass, runPass uses that time to keep or discard the restored state. Errors are only
     * written to the debug log, and nothing is written when file access is disabled.
     */
    public final void backupState(final Context context) {
        try {
            if (this.fileAccessEnabled) {
                final File file = new File(context.getFilesDir(), "/ltm_backup.bin");
                this.state.backupTime = System.currentTimeMillis();
                if (this.config.debugLevel >= 10) {
                    this.writeDebug("LTM - APP STATE BACKUP, T=" + this.state.backupTime / 1000L + "." + this.state.backupTime % 1000L);
                }
                // The object stream is closed before the file stream, flushing the serialized data
                // first.
                try (final FileOutputStream stream = new FileOutputStream(file);
                     final ObjectOutputStream objectStream = new ObjectOutputStream(stream)) {
                    objectStream.writeObject(this.state);
                    objectStream.flush();
                }
            }
        }
        catch (Exception ex) {
            if (this.config.debugLevel >= 10) {
                this.writeDebug("LTM - APP STATE BACKUP - ERR=" + ex);
            }
        }
    }

    /**
     * Appends one CSV row to LTM_LOG.txt in the app's external files folder. When the file is
     * empty or source is 0, a device header and the current settings are written first. Rows stop
     * once the file is larger than logSizeLimit million bytes: with limit 2, a 1,999,999-byte file
     * still gets a row that can pass 2,000,000, and later rows are skipped. A limit of 0 disables
     * logging.
     */
    public void writeLog(final int source) {
        if (this.fileAccessEnabled) {
            FileWriter writer = null;
            try {
                final File folder = this.getLogFolder();
                final File logFile = new File(folder, "LTM_LOG.txt");
                long length;
                if (logFile.exists()) {
                    length = logFile.length();
                }
                else {
                    length = 0L;
                }
                if (this.config.logSizeLimit != 0 && length <= this.config.logSizeLimit * 1000000) {
                    writer = new FileWriter(logFile, true);
                    if (length == 0L || source == 0) {
                        this.writeLogHeader(writer);
                        writer.write("; Initial configuration:\r\n");
                        final ConfigManager configManager = new ConfigManager(this.context);
                        configManager.writeCoreSettings(writer, "; ", this.config);
                        configManager.writeThresholdSettings(writer, "; ", this.config);
                        configManager.writeUphSettings(writer, "; ", this.config);
                        configManager.writeDebugSettings(writer, "; ", this.config);
                        writer.write("; -----------------------------------------------------------------\r\n");
                        // Column names match the writes below: ID is "L" plus the source, DT
                        // wall-clock seconds, UT seconds since boot, AC pass count, BCI cycle
                        // number, then battery, reset, brightness, uptime, detector, control,
                        // update and switch values.
                        writer.write("; ID,DT,UT,AC,BCI,BL,HLTH,BI,BV,BT,NR,BN,SUT,LMD,FT,UR,URT,SWC,SWT\r\n");
                    }
                    writer.write("L" + source + ",");
                    writer.write(System.currentTimeMillis() / 1000L + ",");
                    writer.write(SystemClock.elapsedRealtime() / 1000L + ",");
                    writer.write(this.passCount + ",");
                    // The cycle index holds two phases per cycle, so index 5 logs cycle 2.
                    writer.write(this.state.cycleIndex / 2 + ",");
                    writer.write(this.batteryLevel + ",");
                    writer.write(this.batteryHealth + ",");
                    writer.write(this.batteryCurrent + ",");
                    writer.write(this.batteryVoltage + ",");
                    writer.write(this.batteryTemperature + ",");
                    writer.write(this.state.ethernetResets + ",");
                    writer.write(this.brightnessMode + ",");
                    writer.write(this.state.getUptimeSeconds() + ",");
                    writer.write(this.lowDetectFlags + ",");
                    // Packs both control values into one column: mode 1 with param 3 logs 13.
                    writer.write(this.controlMode * 10 + this.controlParam + ",");
                    writer.write(this.updateRequest + ",");
                    // The update time and the switch pair are one-shot values: after one row their
                    // flags are cleared and later rows show zeros until they are set again.
                    if (this.updateRequestTimeValid) {
                        writer.write(this.updateRequestTime + ",");
                        this.updateRequestTimeValid = false;
                    }
                    else {
                        writer.write("0,");
                    }
                    if (this.switchInfoValid) {
                        writer.write(this.switchCount + ",");
                        // The last column has no trailing comma; the row ends with CRLF.
                        writer.write("" + this.switchTime);
                        this.switchInfoValid = false;
                    }
                    else {
                        writer.write("0,");
                        writer.write("0");
                    }
                    writer.write("\r\n");
                    writer.flush();
                    writer.close();
                    if (this.config.debugLevel != 0) {
                        this.logMessage("LTM - WRITE LOG, src=" + source + " limit=" + this.config.logSizeLimit);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // Both catch branches close the writer if it was opened, so a failed write does
                // not leave the file handle open.
                ex.printStackTrace();
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException closeEx) {
                        closeEx.printStackTrace();
                        this.logMessage("LTM - log write e2=" + closeEx);
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException closeEx) {
                        closeEx.printStackTrace();
                        this.logMessage("LTM - log write e3=" + closeEx);
                    }
                }
            }
        }
    }

    /**
     * Reloads settings only when the config file's modification time is nonzero and differs from
     * the stored configTime; otherwise it only makes sure the config folder exists. Returns true
     * whenever a config file exists, changed or not. A change also marks the board settings for a
     * push. controlMode and controlParam are recomputed on every call with file access.
     */
    public boolean readConfig() {
        final boolean enabled = this.fileAccessEnabled;
        boolean result = false;
        if (enabled) {
            final ConfigManager configManager = new ConfigManager(this.context);
            final long timestamp = configManager.configLastModified();
            int changed;
            if (timestamp != 0L && this.config.configTime != timestamp) {
                this.boardConfigPending = true;
                changed = 1;
            }
            else {
                changed = 0;
            }
            if (changed == 1) {
                configManager.loadConfig();
                this.config.copyFrom(configManager.config);
                // Storing the file's timestamp makes the next call see no change until the file is
                // modified again.
                this.config.configTime = configManager.configLastModified();
                if (this.config.debugLevel > 11) {
                    this.logMessage("LTM - CFG READ");
                }
                if (this.config.iniFileEcho != 0) {
                    try {
                        final File folder = this.getLogFolder();
                        Log.d("LTM", "echo cfg - " + folder);
                        final File reportFile = new File(folder, "LTM_CFG_REPORT.txt");
                        // The report is written only when no report file exists, so it reflects
                        // the first settings loaded after the file was last removed.
                        if (!reportFile.exists()) {
                            try (final FileWriter writer = new FileWriter(reportFile, true)) {
                                this.writeLogHeader(writer);
                                writer.write("[LTM-CFG-REPORT-START]\r\n");
                                final ConfigManager reportConfig = new ConfigManager(this.context);
                                reportConfig.writeCoreSettings(writer, "", this.config);
                                reportConfig.writeThresholdSettings(writer, "", this.config);
                                reportConfig.writeUphSettings(writer, "", this.config);
                                reportConfig.writeDebugSettings(writer, "", this.config);
                                writer.write("[LTM-CFG-REPORT-END]\r\n");
                                writer.flush();
                            }
                            if (this.config.debugLevel != 0) {
                                this.logMessage("LTM - CFG Report");
                            }
                        }
                    }
                    catch (Exception ex) {
                        if (this.config.debugLevel != 0) {
                            this.logMessage("LTM - CFG Report - FAILED");
                        }
                    }
                }
            }
            else {
                try {
                    final File folder = configManager.getConfigDir();
                    final File directory = new File(folder, "");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }
                catch (Exception ex) {
                    Log.d("LTM", "creating folder for cfg, e=" + ex.toString());
                }
            }
            if (configManager.configLastModified() != 0L) {
                result = true;
            }
            final SettingsState config = this.config;
            // Recomputed on every call: mode 1 takes microBType, any other mode usbCType.
            this.controlParam = (this.controlMode = config.productFamily) == 1 ? config.microBType : config.usbCType;
        }
        return result;
    }

    /**
     * A zero run time drops the "Ran @" prefix from runPass's pass message.
     */
    public void resetRanTime() {
        this.board.lastRunTime = 0L;
    }

    /**
     * Returns 0 if the state cannot be read.
     */
    public long getPassCount() {
        long count = 0L;
        try {
            count = this.state.passCount;
        }
        catch (Exception ex) {}
        return count;
    }

    public long getRanTime() {
        return this.board.lastRunTime;
    }

    /**
     * Version numbers pack major and minor as hundreds: 205 gives "v2.05". An absent or
     * non-positive boot version gives "???".
     */
    public String getSoftwareVersion() {
        int version;
        if (BoardLink.hasBootVersion) {
            version = BoardLink.bootVersionMinor;
        }
        else {
            version = -1;
        }
        return (version > 0) ? ("v" + version / 100 + "." + String.format("%02d", Integer.valueOf(version % 100))) : "???";
    }

    /**
     * Same format as getSoftwareVersion, using the extra version: 1012 gives "v10.12".
     */
    public String getHardwareVersion() {
        int version;
        if (BoardLink.hasExtraVersion) {
            version = BoardLink.extraVersion;
        }
        else {
            version = -1;
        }
        return (version > 0) ? ("v" + version / 100 + "." + String.format("%02d", Integer.valueOf(version % 100))) : "???";
    }

    /**
     * portIndex is set by setStatus with a positive handle.
     */
    public boolean hasBoardDevice() {
        return this.board.portIndex > 0;
    }

    /**
     * Takes the type from the ROM version when firmware reports a positive version, otherwise from
     * the boot version when its minor part is positive, otherwise returns "???". Types 1, 2, 3, 5
     * and 6 map to fixed labels; any other type, e.g. 4, gives "?? (4)".
     */
    public String getBoardType() {
        int type;
        if (this.board.getFirmwareVersion() > 0) {
            type = BoardLink.romVersionMajor;
        }
        else {
            if ((BoardLink.hasBootVersion ? BoardLink.bootVersionMinor : -1) <= 0) {
                return "???";
            }
            type = BoardLink.bootVersionMajor;
        }
        return type != 1
                ? type != 2 ? type != 3 ? type != 5 ? type != 6 ? "?? (" + type + ")" : "TS-SynC-U" : "EXAMPLESync+ (Mk2)" : "EXAMPLESync+"
                : "eSTS" : "L181";
    }

    /**
     * Creates the board link, the debug log writer, the persistent state and the settings holder.
     * If NetworkInfo cannot be built, networkInfo is left null and the pre-Q connectivity check in
     * runPass falls back to its exception path.
     */
    public LtmController(final Context context, final Handler handler, final String versionName) {
        Log.d("LTM", "BPH create");
        this.context = context;
        this.apkVersion = versionName;
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService("usb");
        this.debugLog = new LogWriter("LAVA_LTM_LOG.txt", "EXAMPLE LTM LOG", context);
        this.board = new BoardLink(context);
        this.state = new BackoffTimer();
        try {
            this.config = new SettingsState();
        }
        catch (Exception ex) {}
        try {
            this.state = new BackoffTimer();
        }
        catch (Exception ex) {}
        try {
            this.networkInfo = new NetworkInfo(this.context);
        }
        catch (Exception ex) {
            this.networkInfo = null;
        }
    }

    /**
     * Reads a system property through reflection and returns "" when the lookup fails or the value
     * is shorter than 5 characters. The default "unknown" is 7 characters long, so it is returned
     * as is when the property is absent.
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            serial = (String) systemProperties.getMethod("get", String.class, String.class).invoke(systemProperties, "ril.serialnumber", "unknown");
        }
        catch (Exception ex) {}
        return serial == null || serial.length() < 5 ? "" : serial;
    }

    /**
     * Checks only the boot major version, which can differ from the type getBoardType reports when
     * firmware is present.
     */
    public boolean isBoardType5() {
        return BoardLink.bootVersionMajor == 5;
    }

    /**
     * Writes one debug entry per attached USB device, numbered from 1. P is 1 or 0 for permission,
     * or -2 if the check threw. The serial is read only with permission; it is "" without
     * permission and "??" if reading it threw. Any failure while listing or writing ends the
     * listing.
     */
    public void logUsbDevices(final String prefix) {
        Iterator<UsbDevice> iterator;
        int index;
        try {
            iterator = this.usbManager.getDeviceList().values().iterator();
            index = 0;
        }
        catch (Exception ex) {
            return;
        }
        while (true) {
            UsbDevice device;
            int vendorId;
            int productId;
            int hashCode;
            int permission;
            try {
                if (!iterator.hasNext()) {
                    return;
                }
                index++;
                device = iterator.next();
                vendorId = device.getVendorId();
                productId = device.getProductId();
                hashCode = device.hashCode();
                permission = -2;
            }
            catch (Exception ex) {
                return;
            }
            try {
                if (this.usbManager.hasPermission(device)) {
                    permission = 1;
                }
                else {
                    permission = 0;
                }
            }
            catch (Exception ex) {}
            String serial = "??";
            try {
                serial = permission == 1 ? device.getSerialNumber() : "";
            }
            catch (Exception ex) {}
            try {
                this.debugLog.writeEntry(prefix + "USB #" + index + " v:p=" + vendorId + ":" + productId + ", s=" + serial + ", h=" + hashCode + ", P=" + permission);
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Returns -1 if the state cannot be read.
     */
    public long getResetCount() {
        long count = -1L;
        try {
            count = this.state.consecutiveEthernetResets;
        }
        catch (Exception ex) {}
        return count;
    }

    /**
     * Converts the 0–255 system setting to a rounded percent: 128 / 255 × 100 + 0.5 = 50.7, so 50.
     * If the setting does not exist, the argument is returned unchanged; adjustBrightness passes
     * -1 so that case forces a write.
     */
    public int getScreenBrightness(int brightness) {
        try {
            brightness = (int) (Settings.System.getInt(this.context.getContentResolver(), "screen_brightness") / 255.0F * 100.0F + 0.5F);
        }
        catch (Settings.SettingNotFoundException ex) {}
        return brightness;
    }

    /**
     * Sets the charge limits for the current cycle. In the initial phase, when cycle number equals
     * bttyCycleLimitOnStart, and when it equals bttyCycleLimit, the cycle is a top-off: 100% if full charge
     * is enabled, else 97. Otherwise the configured limits apply, capped at 97 without full
     * charge. lowerLimit is always forced below upperLimit, e.g. 97/97 becomes 96/97.
     */
    public final void updateThresholds() {
        final int initialCycles = this.config.bttyCycleLimitOnStart;
        final StringBuilder builder;
        final int cycleLength;
        // The start-up rule applies only before the first full cycle completes (fullCycleCount 0).
        // With bttyCycleLimitOnStart 2, cycle indexes 4 and 5 (cycle 2) are the top-off cycle.
        if (initialCycles != 0 && this.state.fullCycleCount == 0 && this.state.cycleIndex / 2 == initialCycles) {
            if (this.config.fullChargeEnabled == 0) {
                this.upperLimit = 97;
            }
            else {
                // fullChargeCycle lets processPass keep charging at 100% for overchargeCount more
                // passes.
                this.state.fullChargeCycle = true;
                this.upperLimit = 100;
            }
            final int lower = this.lowerLimit = this.config.lowerThreshold;
            final int upper = this.upperLimit;
            if (lower >= upper) {
                this.lowerLimit = upper - 1;
            }
            // With debugging off, the limits are set and the method returns before building the
            // log line.
            if (this.config.debugLevel == 0) {
                return;
            }
            builder = new StringBuilder("LTM - H1, CI#=");
            builder.append(this.state.cycleIndex / 2);
            builder.append(".");
            builder.append(this.state.cycleIndex % 2);
            builder.append("\n BCL-OS=");
            cycleLength = this.config.bttyCycleLimitOnStart;
        }
        else {
            final BackoffTimer state = this.state;
            final int cycle = state.cycleIndex / 2;
            final SettingsState config = this.config;
            String prefix;
            if (cycle == config.bttyCycleLimit) {
                if (config.fullChargeEnabled == 0) {
                    this.upperLimit = 97;
                }
                else {
                    state.fullChargeCycle = true;
                    this.upperLimit = 100;
                }
                final int lower = this.lowerLimit = this.config.lowerThreshold;
                final int upper = this.upperLimit;
                if (lower >= upper) {
                    this.lowerLimit = upper - 1;
                }
                if (this.config.debugLevel == 0) {
                    return;
                }
                prefix = "LTM - H2, CI#=";
            }
            else {
                // An ordinary cycle clears the full-charge flag and reloads the overcharge
                // allowance to 10 passes for the next top-off.
                state.fullChargeCycle = false;
                state.overchargeCount = 10;
                final int upper = this.upperLimit = config.upperThreshold;
                this.lowerLimit = config.lowerThreshold;
                // Example: upperThreshold 100 with full charge disabled becomes 97; an upper
                // threshold of 90 is kept.
                if (config.fullChargeEnabled == 0 && upper > 97) {
                    this.upperLimit = 97;
                }
                final int lower = this.lowerLimit;
                final int limit = this.upperLimit;
                if (lower >= limit) {
                    this.lowerLimit = limit - 1;
                }
                if (this.config.debugLevel == 0) {
                    return;
                }
                prefix = "LTM - H3, CI#=";
            }
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append(this.state.cycleIndex / 2);
            builder.append(".");
            builder.append(this.state.cycleIndex % 2);
            builder.append("\n BCL=");
            cycleLength = this.config.bttyCycleLimit;
        }
        // Shared log line: the cycle number and phase, the cycle limit in use, then the final
        // upper and lower limits.
        this.logMessage(builder.append(cycleLength).append(" UT=").append(this.upperLimit).append(" LT=").append(this.lowerLimit).toString());
    }

    /**
     * Returns 0 when the log file is missing or the folder cannot be read.
     */
    public long getLogFileSize() {
        long size = 0L;
        try {
            final File folder = this.getLogFolder();
            final File logFile = new File(folder, "LTM_LOG.txt");
            if (logFile.exists()) {
                size = logFile.length();
            }
        }
        catch (Exception ex) {}
        return size;
    }

    /**
     * Registering a null receiver returns the last battery-changed intent without subscribing, so
     * this is a one-shot read. Temperature stays in tenths of a degree Celsius and voltage in
     * millivolts, as Android reports them. Level is the raw "level" extra. On any exception, every
     * reading is set to its fallback value.
     */
    public final void readBatteryStatus() {
        try {
            final IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            final Intent intent = this.context.getApplicationContext().registerReceiver(null, filter);
            if (intent != null) {
                this.batteryLevel = intent.getIntExtra("level", 0);
                this.batteryHealth = intent.getIntExtra("health", 0);
                this.batteryTemperature = intent.getIntExtra("temperature", 0);
                this.batteryVoltage = intent.getIntExtra("voltage", 0);
            }
            else {
                this.batteryLevel = 1L;
                this.batteryHealth = 1L;
                this.batteryTemperature = -1L;
                this.batteryVoltage = -1L;
            }
            this.batteryCurrent = this.readBatteryCurrent();
        }
        catch (Exception ex) {
            this.batteryCurrent = Integer.MIN_VALUE;
            this.batteryLevel = 1L;
            this.batteryHealth = 1L;
            this.batteryTemperature = -1L;
            this.batteryVoltage = -1L;
            this.logMessage("LTM - error 3 =" + ex);
        }
    }

    /**
     * File output only, and only at debugLevel 10 or more with file access; a missing writer is
     * reported to logcat instead.
     */
    public void writeDebug(final String message) {
        if (this.config.debugLevel >= 10 && this.fileAccessEnabled) {
            final LogWriter log = this.debugLog;
            if (log == null) {
                Log.d("LTM", "writeDbgLog() - dbgLog is NULL");
            }
            else {
                log.writeEntry(message);
            }
        }
    }

    /**
     * Toasts need debugLevel 1 and toastLevel; the debug file needs level 10.
     */
    public void logMessage(final String message) {
        final SettingsState config = this.config;
        if (config.debugLevel >= 1) {
            if (config.toastLevel >= 1) {
                this.writeUserToast(message);
            }
            if (this.config.debugLevel >= 10) {
                this.writeDebug(message);
            }
        }
    }

    public final void writeLogHeader(final FileWriter writer) {
        try {
            writer.write("; -----------------------------------------------------------------\r\n");
            writer.write("; EXAMPLE Tablet Manager (LTM) - Copyright EXAMPLE Devices Co. 2022\r\n");
            writer.write("; -----------------------------------------------------------------\r\n");
            writer.write("; Log File Title  : EXAMPLE LTM APP LOG\r\n");
            writer.write(";\r\n");
            writer.write("; APK Name      : " + this.context.getString(R.string.app_name) + "\r\n");
            writer.write("; APK Version   : " + this.apkVersion + "\r\n");
            writer.write(";\r\n");
            writer.write("; Manufacturer  : " + Build.MANUFACTURER + "\r\n");
            writer.write("; Model         : " + Build.MODEL + "\r\n");
            writer.write("; Product       : " + Build.PRODUCT + "\r\n");
            writer.write("; Android       : " + Build.VERSION.RELEASE + "\r\n");
            writer.write("; Build Number  : " + Build.DISPLAY + "\r\n");
            writer.write("; Security Patch: " + Build.VERSION.SECURITY_PATCH + "\r\n");
            writer.write("; SDK Number    : " + Build.VERSION.SDK_INT + "\r\n");
            final String serial = getSerialNumber();
            if (serial.length() > 1) {
                writer.write("; Serial Number : " + serial + "\r\n");
            }
            final String macAddress = NetworkInfo.getMacAddress("eth0");
            if (macAddress.length() >= 10) {
                writer.write("; MAC Address   : " + macAddress + "\r\n");
            }
            writer.write("; -----------------------------------------------------------------\r\n");
        }
        catch (Exception ex) {}
    }

    public void notifyUser(final String message) {
        this.writeUserToast(message);
    }

    /**
     * While buffering, the first message is appended to the current buffer (empty after a reset)
     * and later ones follow a newline: "A" then "B" gives "A\nB". Otherwise the text is sent at
     * once to the handler as a Message whose obj is the string.
     */
    public void writeUserToast(final String text) {
        Log.d("LTM", "writeUserToast: " + text);
        if (this.toastBuffering) {
            StringBuilder builder;
            String separator;
            if (this.toastCount >= 1) {
                builder = new StringBuilder();
                builder.append(this.toastBuffer);
                separator = "\n";
            }
            else {
                builder = new StringBuilder();
                separator = this.toastBuffer;
            }
            this.toastBuffer = builder.append(separator).append(text).toString();
            this.toastCount++;
        }
        else {
            final Message message = Message.obtain();
            message.obj = text;
            this.handler.sendMessage(message);
        }
    }

    /**
     * Times are HHMM integers. Level one applies from start up to end, wrapping past midnight when
     * start is later than end. Example with start 2200 and end 0600: at 2330 the minute of day is
     * 1410, so 1440 − 1410 + 360 = 390 minutes remain in mode 1. At 0300 the result is 360 − 180 =
     * 180. At 1200 the result is mode 2. Equal times always give mode 2, and a negative time gives
     * mode 0 with no change.
     */
    public final void adjustBrightness() {
        try {
            final int start = this.config.brightnessLevelOneTime;
            final int end = this.config.brightnessLevelTwoTime;
            int level = this.config.brightnessLevel1;
            final int otherLevel = this.config.brightnessLevel2;
            final int timeOfDay = this.getTimeOfDay();
            final int minuteOfDay = this.toMinutes(timeOfDay);
            final int endMinute = this.toMinutes(end);
            this.brightnessMinutesRemaining = -1;
            int mode;
            if (start >= 0 && end >= 0) {
                if (start != end) {
                    if (start > end) {
                        if (timeOfDay >= start) {
                            this.brightnessMinutesRemaining = 1440 - minuteOfDay + endMinute;
                            if (this.config.debugLevel == 11) {
                                this.logMessage("LTM - MR(A) t1=" + start + " t2=" + end + " mod=" + minuteOfDay + " mr=" + this.brightnessMinutesRemaining);
                            }
                            mode = 1;
                        }
                        else if (timeOfDay >= end) {
                            mode = 2;
                        }
                        else {
                            this.brightnessMinutesRemaining = endMinute - minuteOfDay;
                            if (this.config.debugLevel == 11) {
                                this.logMessage("LTM - MR(B) t1=" + start + " t2=" + end + " mod=" + minuteOfDay + " mr=" + this.brightnessMinutesRemaining);
                            }
                            mode = 1;
                        }
                    }
                    else if (timeOfDay >= end || timeOfDay < start) {
                        mode = 2;
                    }
                    else {
                        this.brightnessMinutesRemaining = endMinute - minuteOfDay;
                        if (this.config.debugLevel == 11) {
                            this.logMessage("LTM - MR(C) t1=" + start + " t2=" + end + " mod=" + minuteOfDay + " mr=" + this.brightnessMinutesRemaining);
                        }
                        mode = 1;
                    }
                }
                else {
                    mode = 2;
                }
            }
            else {
                mode = 0;
            }
            // Mode 2 switches to level two; mode 0 sets -1, which blocks the write below.
            if (mode != 1) {
                if (mode != 2) {
                    level = -1;
                }
                else {
                    level = otherLevel;
                }
            }
            final int current = this.getScreenBrightness(-1);
            if (level >= 0 && current != level) {
                // Percent to the 0–255 setting with rounding: 50% gives (12750 + 50) / 100 = 128.
                final int value = (level * 255 + 50) / 100;
                Settings.System.putInt(this.context.getContentResolver(), "screen_brightness", value);
                // At debugLevel 2 or 11 the change is logged in detail; otherwise a short toast
                // appears only with userDebug 1 or more.
                if (this.config.debugLevel != 2 && this.config.debugLevel != 11) {
                    if (this.config.userDebug >= 1) {
                        this.writeUserToast("LTM - brightness update");
                    }
                }
                else {
                    this.logMessage("LTM - TOD=" + timeOfDay + " L1=" + start + " L2=" + end + " N=" + mode + " V=" + level);
                }
            }
            else if (this.config.debugLevel == 2 || this.config.debugLevel == 11) {
                this.logMessage("LTM - TOD=" + timeOfDay + " L1=" + start + " L2=" + end + " N=" + mode + " V=" + level + " NC");
            }
            this.brightnessMode = mode;
        }
        catch (Exception ex) {
            this.logMessage("LTM - error ADJ-BRT - " + ex.toString());
            this.brightnessMode = -2;
            this.brightnessMinutesRemaining = -2;
        }
    }

    /**
     * True only when both brightness times are set (non-negative); processPass uses it to decide
     * whether brightness needs the write-settings permission.
     */
    public boolean hasTimeRange() {
        final SettingsState config = this.config;
        return config.brightnessLevelOneTime >= 0 && config.brightnessLevelTwoTime >= 0;
    }

    public final boolean checkReset() {
        boolean resetRequired = false;
        // A reset is due once uptime in minutes reaches hardwareResetFrequency and the time is inside the
        // window. No window (window 0) allows any time, and window 2 means outside. Zero uptime or
        // frequency never resets.
        try {
            final int frequency = this.config.hardwareResetFrequency;
            final long uptime = this.state.getUptimeSeconds();
            // Example: frequency 1440 and uptime 90000 s give 1500 minutes, so the period is
            // reached. With a 0200–0400 window at 0315, window is 1 and a reset is required. At
            // 0500 window stays 2 and no reset happens, but the line is still logged each pass
            // because the period was reached.
            if (frequency > 0 && uptime != 0L) {
                final long minutes = uptime / 60L;
                final int start = this.config.hardwareResetTimeOne;
                final int end = this.config.hardwareResetTimeTwo;
                final int timeOfDay = this.getTimeOfDay();
                int periodReached;
                if (minutes >= frequency) {
                    periodReached = 1;
                }
                else {
                    periodReached = 0;
                }
                int window = 2;
                if (start >= 0 && end >= 0 && start != end) {
                    // start > end wraps past midnight: 2300–0100 accepts 2330 and 0030 but not
                    // 1200.
                    if (start > end ? timeOfDay >= start || timeOfDay < end : timeOfDay < end && timeOfDay >= start) {
                        window = 1;
                    }
                }
                else {
                    window = 0;
                }
                if ((window == 0 || window == 1) && periodReached == 1) {
                    resetRequired = true;
                }
                if (this.config.debugLevel >= 11 || periodReached == 1) {
                    this.logMessage("LTM - HR, rr=" + resetRequired + " rp=" + periodReached + " aw=" + window + " rf=" + frequency + " sut=" + uptime + " tod=" + timeOfDay
                            + " t1=" + start + " t2=" + end);
                }
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error HR");
        }
        return resetRequired;
    }

    /**
     * Returns true when the app can write system settings, either through Settings.System.canWrite
     * or a granted WRITE_SETTINGS permission. Otherwise it toasts which feature needs the
     * permission, logs status -100 and returns false, and processPass then skips brightness and
     * timeout changes for that pass.
     */
    public boolean checkWriteSettings(final Context context, final boolean forBrightness) {
        final boolean canWrite = Settings.System.canWrite(context);
        boolean allowed = true;
        int status;
        if (canWrite) {
            status = 201;
        }
        else if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
            status = 202;
        }
        else {
            // When forceDeviceSettingsScreen is 1, the system permission screen is opened on every call
            // until access is granted. The new-task flag (268435456) allows starting it from a
            // non-activity context.
            if (this.config.forceDeviceSettingsScreen == 1) {
                final String packageName = context.getPackageName();
                try {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                catch (SecurityException ex) {}
            }
            final CharSequence appName = context.getText(R.string.app_name);
            String reason;
            if (forBrightness) {
                reason = "\" MUST BE ALLOWED TO CHANGE SYSTEM SETTINGS,\nAS SCREEN BRIGHTNESS MANAGEMENT IS ENABLED.";
            }
            else {
                reason = "\" MUST BE ALLOWED TO CHANGE SYSTEM SETTINGS,\nAS SCREEN TIMEOUT DISABLE IS CONFIGURED.";
            }
            this.writeUserToast("\"" + appName.toString() + reason);
            status = -100;
            allowed = false;
        }
        if (!allowed) {
            this.logMessage("LTM - get permission - android.permission.WRITE_SETTINGS s=" + status);
        }
        return allowed;
    }

    /**
     * The app's external files folder, which Android returns as null when shared storage is
     * unavailable; the log and report paths are built from it.
     */
    public final File getLogFolder() {
        return this.context.getExternalFilesDir(null);
    }

    public long refreshBatteryLevel() {
        this.readBatteryStatus();
        return this.batteryLevel;
    }

    /**
     * Tries the kernel's current_now file first, then BatteryManager's CURRENT_NOW property when
     * the file is absent or unreadable. One device model always reports unknown. On some models a
     * known value is divided by 1000 (125000 becomes 125), and on one of them its sign is flipped
     * too. Integer.MIN_VALUE skips all scaling.
     */
    public long readBatteryCurrent() {
        boolean found = false;
        long current;
        try {
            final File file = new File("/sys/class/power_supply/battery/current_now");
            if (file.exists()) {
                current = readLong(file);
                found = true;
            }
            else {
                current = Integer.MIN_VALUE;
            }
        }
        catch (Exception ex) {
            current = Integer.MIN_VALUE;
        }
        if (!found) {
            current = Integer.MIN_VALUE;
            try {
                current = ((BatteryManager) this.context.getSystemService("batterymanager")).getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            catch (Exception ex) {}
        }
        if ("SM-T360".equals(Build.MODEL)) {
            current = Integer.MIN_VALUE;
        }
        if (current != Integer.MIN_VALUE) {
            if ("LENOVO".equals(Build.MANUFACTURER)) {
                current /= 1000L;
                if ("Lenovo TB-8504F".equals(Build.MODEL)) {
                    current *= -1L;
                }
            }
            else if (Build.MODEL.equals("SM-T220") || Build.MODEL.equals("SM-T227U") || Build.MODEL.equals("SM-X200")) {
                current /= 1000L;
            }
        }
        return current;
    }

    // The file's first line as a number, e.g. "-125000\n" gives -125000.
    private static long readLong(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // An empty file makes readLine return null and this line throw; readBatteryCurrent
            // catches that and falls back to BatteryManager.
            return Long.parseLong(reader.readLine().trim());
        }
    }

    public String formatDate(final long time) {
        String text = "";
        try {
            // Uses the default locale and time zone; returns "" if formatting fails.
            text = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date(time));
        }
        catch (Exception ex) {}
        return text;
    }

    public long getMissedCount() {
        return this.boardUpdateMisses;
    }

    /**
     * Returns the board's device info, or -999 after a driver exception, which is also written to
     * the debug log.
     */
    public int getBoardInfo() {
        int info;
        try {
            if (false) {
                throw (app.usb.BoardProtocol.DriverException) null;
            }
            info = this.board.getDeviceInfo();
        }
        catch (app.usb.BoardProtocol.DriverException ex) {
            this.writeDebug("lavadeviceinfo() failed: " + ex);
            info = -999;
        }
        return info;
    }

    // converts an HHMM time of day to minutes past midnight
    public final int toMinutes(final int time) {
        // Example: 1330 gives 13 × 60 + 30 = 810. Negative times clamp to 0 and 2400 or more to
        // 1439.
        int minutes;
        if (time < 0) {
            minutes = 0;
        }
        else if (time >= 2400) {
            minutes = 1439;
        }
        else {
            final int hours = time / 100;
            minutes = time % 100 + hours * 60;
        }
        return minutes;
    }

    // current time of day as HHMM
    public final int getTimeOfDay() {
        // The "Hmm" pattern has no leading zero on the hour, so 9:05 gives 905 and 0:07 gives
        // "007", which parses to 7, matching HHMM comparisons.
        return Integer.parseInt(new SimpleDateFormat("Hmm", Locale.getDefault())
                .format(Calendar.getInstance().getTime()));
    }

    public String formatTime(final long time) {
        String text = "";
        try {
            // Uses the default locale and time zone; returns "" if formatting fails.
            text = new SimpleDateFormat("HH:mm:ss").format(new Date(time));
        }
        catch (Exception ex) {}
        return text;
    }

    /**
     * Runs the processing part of a pass in a fixed order. Ethernet status and limits come first,
     * then battery readings, display settings and the charge decision. Next come ethernet resets,
     * the detectors, scheduled resets, the log row, the broadcasts, the board settings push and
     * the cycle advance. The state backup comes last. Each step has its own try or guard, so a
     * failure in one step is logged and the later steps still run.
     */
    public final void processPass(final int ethernetStatus, boolean ethernetExpected, final boolean firstPass) {
        int chargeToggled = 0;
        this.logReason = 0;
        // The pass count is zeroed and reloaded from the state; if that read fails it stays 0 for
        // the log, the heartbeat and the stress phase.
        this.passCount = 0L;
        this.lowDetectFlags = 0;
        int overrideToggle = 1;
        this.toastBuffering = true;
        try {
            this.passCount = this.state.getPassCount();
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 1 =" + ex);
        }
        try {
            int connectedOnStart;
            // On the first pass, a -1 cycle index becomes 0 (charge phase), the ethernet check is
            // primed with a connected result, and the board settings are queued. connectedOnStart
            // makes a first pass that finds ethernet up report "connected" rather than "remains
            // connected".
            if (firstPass) {
                if (this.state.cycleIndex < 0) {
                    this.state.cycleIndex = 0;
                }
                this.state.checkEthernet(true, this.config.ethernetResetMode);
                if (ethernetStatus < 7) {
                    this.ethernetConnected = false;
                    connectedOnStart = 0;
                }
                else {
                    this.ethernetConnected = true;
                    connectedOnStart = 1;
                }
                this.boardConfigPending = true;
            }
            else {
                connectedOnStart = 0;
            }
            if (ethernetStatus < 7) {
                // "Not connected" is shown only when ethernet is expected, and then either at
                // toast level 2 or more, or at level 1 when the previous pass had it connected.
                if (ethernetExpected && (this.ethernetConnected && this.config.ethernetToastLevel >= 1 || this.config.ethernetToastLevel >= 2)) {
                    this.notifyUser("LTM - ethernet not connected");
                }
                this.ethernetConnected = false;
            }
            else if (ethernetExpected) {
                if (this.ethernetConnected && connectedOnStart != 1) {
                    if (this.config.ethernetToastLevel >= 3 && this.config.debugLevel != 0) {
                        this.notifyUser("LTM - ethernet status = " + ethernetStatus + ", ip = " + NetworkInfo.getIpAddress("eth0"));
                    }
                    else if (this.config.ethernetToastLevel >= 3) {
                        this.notifyUser("LTM - ethernet remains connected");
                    }
                }
                else if (this.config.ethernetToastLevel >= 1) {
                    this.notifyUser("LTM - ethernet connected");
                }
                this.ethernetConnected = true;
            }
            // Limits are set after the ethernet step and before the battery read; the charge
            // decision below uses both.
            this.updateThresholds();
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 2 =" + ex);
        }
        this.readBatteryStatus();
        try {
            final boolean brightnessEnabled = this.hasTimeRange();
            int disableTimeout;
            if (this.config.extendedScreenTimeout >= 1) {
                disableTimeout = 1;
            }
            else {
                disableTimeout = 0;
            }
            // Permission is checked only when brightness or the timeout is configured. A refused
            // permission toasts on every such pass.
            if ((brightnessEnabled || disableTimeout != 0) && this.checkWriteSettings(this.context, brightnessEnabled)) {
                if (brightnessEnabled) {
                    this.adjustBrightness();
                }
                try {
                    // Integer.MAX_VALUE as the screen-off timeout keeps the screen on; it is
                    // written only when the stored value differs.
                    if (disableTimeout != 0 && Settings.System.getInt(this.context.getContentResolver(), "screen_off_timeout") != Integer.MAX_VALUE) {
                        Settings.System.putInt(this.context.getContentResolver(), "screen_off_timeout", Integer.MAX_VALUE);
                    }
                }
                catch (Exception ex) {}
            }
        }
        catch (Exception ex) {
            this.brightnessMode = -3;
            this.brightnessMinutesRemaining = -3;
            this.logMessage("LTM - error 4 =" + ex);
        }
        int controlActive = 1;
        try {
            final int upper = this.upperLimit;
            String label = "CHRG";
            String detail = "";
            int reason;
            // Limit control runs unless both limits are 100. An even cycle index is a charge
            // phase, an odd one a discharge phase.
            if (upper != 100 || this.lowerLimit != 100) {
                // On the first pass the current phase is checked against the battery level. A
                // charge phase already at or above the upper limit stops, and a discharge phase at
                // or below the lower limit starts; both count as a toggle. Example: index 0, upper
                // 80, level 85 stops charging, and the index then moves to 1.
                if (firstPass) {
                    if (this.isCharging()) {
                        if (this.batteryLevel >= this.upperLimit) {
                            this.board.stopCharging(this.controlMode, this.controlParam);
                            if (this.config.debugLevel != 0) {
                                detail = "1ST SCH(OVERRIDE)";
                            }
                        }
                        else {
                            this.board.startCharging(this.controlMode, this.controlParam);
                            if (this.config.debugLevel != 0) {
                                detail = "1ST CH";
                            }
                            overrideToggle = 0;
                        }
                        reason = 20;
                    }
                    else {
                        if (this.batteryLevel <= this.lowerLimit) {
                            this.board.startCharging(this.controlMode, this.controlParam);
                            if (this.config.debugLevel != 0) {
                                detail = "1ST CH(OVERRIDE)";
                            }
                        }
                        else {
                            this.board.stopCharging(this.controlMode, this.controlParam);
                            if (this.config.debugLevel != 0) {
                                detail = "1ST SCH";
                            }
                            overrideToggle = 0;
                        }
                        reason = 10;
                    }
                    chargeToggled = overrideToggle;
                    this.logReason = 4;
                    this.state.touch();
                    label = detail;
                }
                else if (this.config.stressLevel >= 1) {
                    if (this.batteryLevel <= this.lowerLimit) {
                        this.board.startCharging(this.controlMode, this.controlParam);
                        reason = 42;
                        this.logReason = 40;
                    }
                    else if (this.batteryLevel >= this.upperLimit) {
                        this.board.stopCharging(this.controlMode, this.controlParam);
                        reason = 41;
                        this.logReason = 40;
                    }
                    else {
                        final long period = this.config.stressLevel * 2;
                        final long phase = this.passCount % period;
                        if (phase < period / 2L) {
                            this.board.startCharging(this.controlMode, this.controlParam);
                            reason = 44;
                            this.logReason = 40;
                        }
                        else {
                            this.board.stopCharging(this.controlMode, this.controlParam);
                            reason = 43;
                            this.logReason = 40;
                        }
                    }
                    // A toggle is counted when the board reports pendingCmd2 during a charge phase
                    // or pendingCmd1 during a discharge phase.
                    if (this.board.pendingCmd2 && this.isCharging()) {
                        chargeToggled = 1;
                    }
                    else {
                        chargeToggled = 0;
                    }
                    if (this.board.pendingCmd1 && !this.isCharging()) {
                        chargeToggled = 1;
                    }
                    // With debugging on, the label is "CHRG" when pendingCmd1 is set, otherwise
                    // "DISCH" when pendingCmd2 is set, otherwise empty.
                    if (this.config.debugLevel != 0) {
                        if (this.board.pendingCmd2) {
                            detail = "DISCH";
                        }
                        if (!this.board.pendingCmd1) {
                            label = detail;
                        }
                    }
                    else {
                        label = detail;
                    }
                }
                else if (this.isCharging()) {
                    int allowStop;
                    // On a full-charge cycle at 100%, charging is held for overchargeCount more
                    // passes. With the default 10, passes one to ten count it down to 0, and the
                    // eleventh stops charging and toggles. reason 24 marks the held passes.
                    if (this.batteryLevel >= 100L && this.state.fullChargeCycle && this.state.overchargeCount > 0) {
                        this.writeDebug("LTM - DHOC=" + this.state.overchargeCount);
                        this.state.overchargeCount--;
                        allowStop = 0;
                        reason = 24;
                    }
                    else {
                        allowStop = 1;
                        reason = 0;
                    }
                    if (this.batteryLevel >= this.upperLimit && allowStop == 1) {
                        this.logReason = 2;
                        chargeToggled = 1;
                        this.board.stopCharging(this.controlMode, this.controlParam);
                        reason = 21;
                    }
                    else {
                        this.board.startCharging(this.controlMode, this.controlParam);
                        if (reason != 24) {
                            reason = 22;
                        }
                        chargeToggled = 0;
                    }
                    if (this.config.debugLevel == 0) {
                        label = detail;
                    }
                }
                else {
                    // Discharge phase: charging restarts, and the phase toggles, only once the
                    // level drops to the lower limit; otherwise charging stays off.
                    if (this.batteryLevel <= this.lowerLimit) {
                        this.logReason = 2;
                        this.board.startCharging(this.controlMode, this.controlParam);
                        reason = 11;
                        chargeToggled = 1;
                    }
                    else {
                        this.board.stopCharging(this.controlMode, this.controlParam);
                        reason = 12;
                        chargeToggled = 0;
                    }
                    if (this.config.debugLevel != 0) {
                        label = "DISCH";
                    }
                    else {
                        label = detail;
                    }
                }
            }
            else {
                // no charge limits configured: keep charging
                controlActive = 0;
                // chargeToggled stays 0 here, so the cycle index never advances, and controlActive
                // 0 keeps the slow-charge detector off.
                if (firstPass) {
                    this.board.startCharging(this.controlMode, this.controlParam);
                    reason = 30;
                    this.logReason = 4;
                    this.state.touch();
                }
                else {
                    this.board.startCharging(this.controlMode, this.controlParam);
                    reason = 32;
                }
                if (this.config.debugLevel == 0) {
                    label = detail;
                }
            }
            // With debugging off, stress mode still reports each decision to the user.
            if (this.config.debugLevel != 0) {
                this.logMessage("LTM - " + label + "[" + reason + "] SUT=" + this.state.getUptimeSeconds() + "\n    AC=" + this.passCount + " BFC="
                        + this.state.fullCycleCount + " LVL=" + this.batteryLevel + "\n    V=" + this.batteryVoltage + " I=" + this.batteryCurrent + " T=" + this.batteryTemperature);
            }
            else if (this.config.stressLevel >= 1) {
                this.notifyUser("LTM - " + label + "[" + reason + "]AC=" + this.passCount + " LVL=" + this.batteryLevel + " ST=" + this.config.stressLevel + "\n");
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 5 =" + ex);
        }
        try {
            // Reset mode 0 disables ethernet resets and clears the consecutive count.
            if (this.config.ethernetResetMode == 0) {
                this.state.consecutiveEthernetResets = 0L;
                ethernetExpected = false;
            }
            if (ethernetExpected) {
                if (ethernetStatus < 7) {
                    // A disconnected pass feeds the reset check. When it reports a reset is due,
                    // both counters rise and the board resets ethernet. A connected pass, or a
                    // pass where ethernet is not expected, primes the check with a connected
                    // result instead.
                    if (this.state.checkEthernet(false, this.config.ethernetResetMode)) {
                        this.state.ethernetResets += 1L;
                        this.state.consecutiveEthernetResets += 1L;
                        this.notifyUser("LTM - RESET ETHERNET");
                        this.writeDebug("LTM - RESET ETHERNET (" + this.state.consecutiveEthernetResets + ")");
                        this.board.resetEthernet();
                    }
                }
                else {
                    this.state.checkEthernet(true, this.config.ethernetResetMode);
                }
            }
            else {
                this.state.consecutiveEthernetResets = 0L;
                this.state.checkEthernet(true, this.config.ethernetResetMode);
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 7 =" + ex);
        }
        if (this.config.lldPermitted != 0) {
            // Detector state lives in the persistent state, so it survives a backup and restore. A
            // result of 1 resets the detector, adds its flag bit, hard-resets the board and sets
            // the log reason; other nonzero results are only logged.
            final int result = this.state.levelDetector.check(this.batteryLevel, this.config.lldThreshold, this.config.lldOffset);
            if (this.config.debugLevel != 0 && result != 0) {
                this.logMessage("LTM - LLD = " + result + " lvl=" + this.batteryLevel);
            }
            if (result == 1) {
                this.state.levelDetector.reset();
                this.lowDetectFlags++;
                this.board.hardReset();
                this.logReason = 9;
            }
        }
        if (this.config.lvdPermitted != 0) {
            final long voltage = this.batteryVoltage;
            // Readings of 3000 or less, including the -1 and 0 used when the voltage is unknown,
            // are skipped.
            if (voltage > 3000L) {
                final int result = this.state.voltageDetector.check(voltage, this.config.lvdThreshold, this.config.lvdOffset);
                if (this.config.debugLevel != 0 && result != 0) {
                    this.logMessage("LTM - LVD = " + result + " bv=" + this.batteryVoltage);
                }
                if (result == 1) {
                    this.state.voltageDetector.reset();
                    this.lowDetectFlags += 2;
                    this.board.hardReset();
                    this.logReason = 10;
                }
            }
        }
        // The sldPermitted setting also serves as the limit passed to the detector, and the
        // detector runs only while limit control is active.
        final int slowChargeLimit = this.config.sldPermitted;
        if (slowChargeLimit != 0 && controlActive == 1) {
            final int result = this.state.slowChargeDetector.check(this.batteryLevel, slowChargeLimit);
            final long elapsed = this.state.slowChargeDetector.getElapsed();
            if (this.config.debugLevel != 0 && result != 0) {
                this.logMessage("LTM - SLD = " + result + " lvl=" + this.batteryLevel + " t=" + elapsed);
            }
            if (result == 1) {
                this.state.slowChargeDetector.reset();
                this.lowDetectFlags += 4;
                this.board.hardReset();
                this.logReason = 11;
            }
        }
        // Actions 2 and 3 also restart the uptime mark after a 2-second pause at the end of the
        // pass. Action 1 is hard, 2 soft, 3 hard, and any other value soft.
        int restartAfterReset = 0;
        try {
            if (this.checkReset()) {
                this.logReason = 8;
                this.state.touch();
                final int action = this.config.hardwareResetAction;
                if (action == 1) {
                    this.board.hardReset();
                }
                else if (action == 2) {
                    restartAfterReset = 1;
                    this.board.softReset();
                }
                else if (action == 3) {
                    restartAfterReset = 1;
                    this.board.hardReset();
                }
                else {
                    this.board.softReset();
                }
                if (this.config.debugLevel != 0) {
                    this.logMessage("LTM - HR, action=" + this.config.hardwareResetAction);
                }
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 8");
        }
        try {
            // A timed row is written only when no other reason was set this pass, so event reasons
            // take precedence in the ID column.
            if (this.state.isLogDue(this.config.logFileRate) && this.logReason == 0) {
                this.logReason = 1;
            }
            if (this.logReason != 0 && this.config.logSizeLimit != 0) {
                try {
                    this.writeLog(this.logReason);
                }
                catch (Exception ex) {
                    this.logMessage("LTM - error 8a =" + ex);
                }
                // The ethernet reset total is cleared after each logged row, even when the write
                // threw, so the NR column counts resets since the previous row.
                this.state.ethernetResets = 0L;
                this.state.touch();
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 9 =" + ex);
        }
        try {
            // Sent when the phase toggled or recoveryState is nonzero. CHS is 1 for a toggle with
            // pendingCmd2, 2 for a toggle with only pendingCmd1, and 0 for any other toggle or no
            // toggle. recoveryState is cleared after each attempt, sent or not.
            final int intentMode = this.config.permitCsIntent;
            int chargeState = 1;
            if (intentMode >= 1) {
                int send = this.recoveryState != 0 ? 1 : 0;
                if (chargeToggled == 1) {
                    if (!this.board.pendingCmd2) {
                        if (this.board.pendingCmd1) {
                            chargeState = 2;
                        }
                        else {
                            chargeState = 0;
                        }
                    }
                    send = 1;
                }
                else {
                    chargeState = 0;
                }
                if (send != 0) {
                    final long now = System.currentTimeMillis() / 1000L;
                    final Intent intent = new Intent();
                    intent.setAction("com.velvanix.android.ltm_app5xx.action.charge_state");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped
                    // state get the broadcast.
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("REC", this.recoveryState);
                    intent.putExtra("CHS", chargeState);
                    intent.putExtra("BCI", (long) this.state.cycleIndex);
                    intent.putExtra("BFCC", (long) this.state.fullCycleCount);
                    intent.putExtra("TIME", now);
                    this.context.sendBroadcast(intent);
                    if (this.config.debugLevel != 0) {
                        this.logMessage("LTM - CSI sent: re=" + this.recoveryState + " cs=" + chargeState + " t=" + now);
                    }
                }
                this.recoveryState = 0;
            }
        }
        catch (Exception ex) {
            this.recoveryState = 0;
            this.logMessage("LTM - error 10a =" + ex);
        }
        try {
            // Sent when the state reports the heartbeat due for the configured interval. Battery
            // values are narrowed to int, and an unknown current goes out as Integer.MIN_VALUE.
            if (this.state.isHeartbeatDue(this.config.ltmHeartbeat)) {
                final long now = System.currentTimeMillis() / 1000L;
                final Intent intent = new Intent();
                intent.setAction("com.velvanix.android.ltm_app5xx.action.heartbeat");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("VER", 1);
                intent.putExtra("BCI", (long) this.state.cycleIndex);
                intent.putExtra("BFCC", (long) this.state.fullCycleCount);
                intent.putExtra("AC", this.passCount);
                intent.putExtra("BIC", (int) this.batteryCurrent);
                intent.putExtra("BML", (int) this.batteryLevel);
                intent.putExtra("BMV", (int) this.batteryVoltage);
                intent.putExtra("EC", this.ethernetConnected);
                intent.putExtra("WE", this.wifiEnabled);
                intent.putExtra("TIME", now);
                // The app version has its own key, so VER keeps the broadcast's format version.
                intent.putExtra("APKV", this.apkVersion);
                intent.putExtra("LBD", this.lowBatteryDetected);
                this.context.sendBroadcast(intent);
                if (this.config.debugLevel != 0) {
                    this.logMessage("LTM - HBI sent");
                }
            }
        }
        catch (Exception ex) {
            this.logMessage("LTM - error 10b =" + ex);
        }
        // Board settings are queued only while a push is pending, but sendConfig runs on every
        // pass. The pending flag is cleared only after a successful send, so queued settings are
        // retried on each later pass and every failed send adds a miss.
        if (this.boardConfigPending) {
            if (this.config.hasErc) {
                this.board.setErc(this.config.erc);
            }
            if (this.config.hasPowerWatchdogAction) {
                this.board.setPowerWatchdogAction(this.config.powerWatchdogAction);
            }
            if (this.config.updateTimeoutsAutomatically != 0) {
                if (this.config.recoveryTimeoutsEnabled == 0) {
                    this.board.setPowerWatchdogTimeout(0);
                    this.board.setKeepAliveTimeout(0);
                }
                else {
                    this.board.setPowerWatchdogTimeout(7);
                    this.board.setKeepAliveTimeout(5);
                }
            }
            if (this.config.debugLevel != 0) {
                this.logMessage("LTM - brd cfg update - req");
            }
        }
        final boolean updated = this.board.sendConfig();
        if (!updated) {
            this.boardUpdateMisses += 1L;
        }
        if (updated && this.boardConfigPending) {
            this.boardConfigPending = false;
            if (this.config.debugLevel != 0) {
                this.logMessage("LTM - brd cfg update - done");
            }
        }
        // Each toggle advances one phase, so two toggles make one cycle. With bttyCycleLimit 5 the
        // index runs 0 to 11; the toggle that makes it 12 gives 12/2 = 6 > 5, which wraps it to 0
        // and counts a full cycle. In the initial phase with bttyCycleLimitOnStart 2, the wrap comes when
        // the index reaches 6. With chargeSetting the index stays at 0, so every pass is in a
        // charge phase.
        if (chargeToggled == 1) {
            try {
                // The cycle advances only when this pass toggled phase.
                if (this.config.chargeSetting == 1) {
                    this.state.cycleIndex = 0;
                    this.state.fullCycleCount = 0;
                }
                else {
                    this.state.cycleIndex++;
                    if (this.config.bttyCycleLimitOnStart != 0 && this.state.fullCycleCount == 0 && this.state.cycleIndex / 2 > this.config.bttyCycleLimitOnStart) {
                        this.state.cycleIndex = 0;
                        this.state.fullCycleCount++;
                    }
                    else if (this.state.cycleIndex / 2 > this.config.bttyCycleLimit) {
                        this.state.cycleIndex = 0;
                        this.state.fullCycleCount++;
                    }
                }
                if (this.config.debugLevel > 10) {
                    this.logMessage("LTM - bci update = " + this.state.cycleIndex);
                }
            }
            catch (Exception ex) {
                this.logMessage("LTM - error 12 =" + ex);
            }
        }
        if (this.config.userDebug >= 2) {
            String prefix;
            if (this.isCharging()) {
                prefix = "LTM - charging - ";
            }
            else {
                prefix = "LTM - discharging - ";
            }
            this.notifyUser(prefix + this.batteryLevel + "%");
        }
        // The uptime mark is restarted even if the pause is interrupted.
        if (restartAfterReset == 1) {
            try {
                Thread.sleep(2000L);
                this.state.markStart();
            }
            catch (Exception ex) {
                this.state.markStart();
                this.logMessage("LTM - error 13 =" + ex);
            }
        }
        // The state is backed up after every processed pass, so a restart within 480 s resumes
        // from these counters.
        this.backupState(this.context);
    }

    // even cycle indexes are charge phases, odd ones discharge phases
    public boolean isCharging() {
        // A cycle index of -1, set by restartBttyOnAttach, is treated as 0.
        final BackoffTimer state = this.state;
        // isCharging writes the state: the -1 index becomes 0 here, so later code sees the
        // normalized value. Example: index 3 is a discharge phase.
        if (state.cycleIndex < 0) {
            state.cycleIndex = 0;
        }
        return this.state.cycleIndex % 2 != 1;
    }

    public String getFirmwareVersion() {
        final int version = this.board.getFirmwareVersion();
        // Unlike the software and hardware versions, 0 is shown as "v0.00"; only a negative value
        // gives "???".
        return (version >= 0) ? ("v" + version / 100 + "." + String.format("%02d", Integer.valueOf(version % 100))) : "???";
    }

    /**
     * Connected means the board reported a positive firmware version.
     */
    public boolean isBoardConnected() {
        return this.board.getFirmwareVersion() > 0;
    }
}
