/*
 * Runs the app's main screen and ties its background parts together. onCreate loads settings from
 * the config file, builds the status and log views, the buttons and the hidden developer-mode
 * spinners, registers the USB attach/detach, USB permission and shutdown receivers, and starts a
 * BphWorker thread with this activity. While the activity is resumed, a Timer posts pollRunnable
 * to the main thread once a second; each tick looks for an external config update, writes settings
 * changed by the spinners, reports finished controller reads and rebuilds the status text. USB
 * state (uartCount, uartPermitted, uartHash, deviceConnected) is set only through scanUsbDevices,
 * which the receivers, the scan button and onCreate call. stopBackgroundWork undoes the receivers,
 * timers, worker thread and link state before the activity ends.
 */
package com.velvanix.android.ltm_app5xx;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import app.config.ActivityDismissListener;
import app.config.BphWorker;
import app.config.ConfigManager;
import app.config.DialogDismissListener;
import app.config.LogWriter;
import app.config.LogFileManager;
import app.config.LogViewWriter;
import app.config.LtmController;
import app.config.NetworkInfo;
import app.config.BoardLink;
import app.config.SettingsState;
import app.config.TouchTimerTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * onResult is the InstructionListener callback; the dialogs built here use resultCode 101 (open
 * SettingsActivity) or 102 (export files), and onResult itself raises 103 to report a finished
 * export.
 */
public class MainActivity extends AppCompatActivity implements InstructionFragment.InstructionListener
{
    // notification and lifecycle state
    public int notificationId = 1;
    /**
     * Only counted up in showStartedNotification; nothing shown here reads it.
     */
    public int notificationCount = 0;
    public int screenOnState = 0, pendingState = 0;
    /**
     * Set once in onCreate to twelve hours ahead (12*3600*1000 = 43,200,000 ms after start).
     */
    public long nextRestartTime = 0;
    /**
     * storagePermissionGranted lets onResume move the task to the back; resumedOnce makes onResume
     * reload the config only from the second resume on; needsRefresh arms refreshDevices;
     * moveToBackOnStart and translucentLaunch are decided once in onCreate.
     */
    public boolean storagePermissionGranted = false, resumedOnce = false, needsRefresh = true, moveToBackOnStart = true, translucentLaunch = false;

    /**
     * The package versionName, or "" when it can't be read; it goes into the log header, the about
     * text and the notification title.
     */
    public String appVersion;
    public LogWriter logger;
    public Context appContext;
    /**
     * Created on the main looper in onCreate and used by showMessage to turn a string message into
     * a short toast.
     */
    public Handler messageHandler;
    public UsbManager usbManager;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public LtmController controller;
    public ConfigManager configManager;
    /**
     * The BphWorker thread started at the end of onCreate and interrupted by stopBackgroundWork.
     */
    public Thread controllerThread;
    /**
     * storageRoot is four folders above the app's external files folder; downloadCfg and
     * contentsCfg are LTM_CFG.txt in its Download and Contents folders, which loadUpdate watches.
     */
    public File storageRoot, downloadCfg, contentsCfg;
    /**
     * downloadUri and contentsUri come from the lastDownloadUri and lastContentsUri preferences
     * and are what copyConfigFile reads from.
     */
    public Uri downloadUri, contentsUri, downloadCfgUri, contentsCfgUri;
    public SettingsState settings;
    public NotificationManager notificationManager;

    /**
     * Registered UART serial, loaded from pref_ltm_uart_serial_number; scanUsbDevices treats only
     * a serial longer than 5 characters as a registration and also uses this field as its lock.
     */
    public String lavaSerialNumber = "";
    /**
     * Results of the last scanUsbDevices: uartPermitted is 1 when the registered serial was
     * matched (or just registered), uartCount counts UARTs with the controller ids, uartHash is
     * the matched device's hashCode or 0.
     */
    public int uartPermitted = 0, uartCount = 0, uartHash;
    /**
     * Set to "enabled" or "disabled" by the readControllerInfo thread and shown by the poll as
     * "Recovery Timeouts".
     */
    public static String recoveryTimeoutStatus;
    /**
     * True from a recovery button click until leaveRecoveryMode; while set, the poll leaves the
     * erase button alone, and the poll calls leaveRecoveryMode itself once the board is no longer
     * detected.
     */
    public static boolean recoveryMode;
    /**
     * The timer thread posts pollRunnable here so every view update in the poll runs on the main
     * thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * settingsDirty is set by each spinner listener and by getThresholdSelectionValue and is
     * cleared on every poll tick; noConfigPresent is set in onCreate when no config exists, so the
     * poll can announce when one appears.
     */
    public boolean settingsDirty = false, noConfigPresent = false;
    public TextView statusTextView, statusTitleView, logView, footerView, logViewTitleView;
    /**
     * Appends lines to logView; the status text at the bottom (statusTextView) is instead
     * rewritten whole on every tick.
     */
    public LogViewWriter statusView;
    /**
     * The one-second poll timer; onResume creates it only when it is null, onPause and
     * stopBackgroundWork cancel it and set it back to null.
     */
    public Timer timer = null;
    /**
     * True between refreshDevices asking for USB permission and usbPermissionReceiver getting the
     * answer; while true refreshDevices asks for nothing.
     */
    public boolean usbPermissionPending;
    /**
     * Broadcast PendingIntent built in onCreate and handed to UsbManager.requestPermission; its
     * action is the one usbPermissionReceiver listens for.
     */
    public PendingIntent usbPermissionIntent;
    /**
     * Worker state: deviceConnected is set by scanUsbDevices when a controller UART is attached,
     * passState is handed to each controller pass and back, weeklyEventCount counts weekly events.
     */
    public boolean deviceConnected = false, passState = true;
    public int weeklyEventCount = 0;

    /**
     * Holds the previous tick's board detection, so the poll logs and reports a connect or
     * disconnect once, on the change, and not on every tick.
     */
    public boolean controllerPresent = false;

    // usb accessory scan
    public int usbDeviceCount = 0, tickCount = 0;
    /**
     * The controller ids as 4-digit lowercase hex (1027 becomes "0403", 24577 becomes "6001"), so
     * they compare directly with the strings in the device lists.
     */
    public String lavaVendorHex, lavaProductHex;
    /**
     * Filled by the scan button: the three device lists are parallel, one entry per USB device at
     * the same index.
     */
    public List<String> deviceVendorIds = new ArrayList<String>();
    public List<String> deviceProductIds = new ArrayList<String>();
    public List<String> deviceNames = new ArrayList<String>();
    /**
     * Vendor and product ids of input devices named as a mouse or keyboard; the scan button skips
     * USB devices whose ids match an entry here.
     */
    public List<String> inputVendorIds = new ArrayList<String>();
    public List<String> inputProductIds = new ArrayList<String>();
    public Spinner productTypeSpinner, ethernetSpinner, logSpinner, thresholdSpinner, fullLevelSpinner;
    /**
     * btn1..btn9 in the layout; controllerModeButton, spareButton, usbScanButton and restartButton
     * are only shown in recovery mode.
     */
    public Button clearCountsButton, exportButton, deleteLogButton, settingsButton, recoveryButton, controllerModeButton, spareButton, usbScanButton, restartButton;
    /**
     * Wall-clock seconds of the last onRestart; 0 until the first restart, which only records the
     * time.
     */
    public long lastRestartSeconds = 0;
    /**
     * Which controller read is pending a report: 0 none, 1 the automatic read when a board appears
     * (only the connected line is shown), 2 or more a button read that also lists the board
     * details.
     */
    public int requestMode = 0;
    /**
     * Volatile because the readControllerInfo thread writes them and the main-thread poll reads
     * them: busy 1 means the read is running, status above 0 means the board answered.
     */
    public volatile int controllerReadBusy = 0, controllerReadStatus = 0;
    /**
     * uartRemovalCount counts detaches (kept in preferences in developer mode); configRevision
     * counts config writes made by the poll in this session.
     */
    public int uartRemovalCount = 0, configRevision = 0;
    public long uartRemovalTime = 0;
    /**
     * Set by the receivers and onCreate and consumed by the next poll tick, which prints the
     * removal and active UART lines in developer mode.
     */
    public boolean uartChanged = false, uartRemoved = false;
    /**
     * Created anew on each export button click; onResult 102 and documentTreeLauncher use this
     * instance, so they only run after that click.
     */
    public LogFileManager exporter;

    // developer mode tap sequence and screen geometry
    public int tapCount = 0;
    /**
     * Non-null while a sequence is running; TouchTimerTask is scheduled on it 10 seconds after the
     * first tap.
     */
    public Timer tapTimer = null;
    /**
     * Top-left area runs from tapAreaStart to tapAreaSize on both axes, so 0..400 px inclusive;
     * the bottom-right area is set in onCreate from the screen size.
     */
    public int tapAreaStart = 0;
    public int tapAreaSize = 400, screenWidth = 0;
    public int tapAreaBottom = 0, tapAreaLeft = 0, tapAreaTop = 0;
    /**
     * The chosen export target in the Android 11+ chooser: -1 nothing chosen yet, 0 the Download
     * folder, 1 a picked document tree.
     */
    public int exportLocation;
    public AdapterView.OnItemSelectedListener logSpinnerListener, productTypeListener, ethernetListener, thresholdSpinnerListener, fullLevelSpinnerListener;

    // result callback of the document tree picker; mainActivity is the activity its dialogs report to
    public abstract class DocumentTreeCallback implements ActivityResultCallback<ActivityResult> {
        /**
         * Inside the anonymous callback, this is the callback, so DialogDismissListener receives
         * the callback itself; this field gives such code the activity.
         */
        public final MainActivity mainActivity = MainActivity.this;
    }

    // exports the log and config files into a folder inside the picked document tree
    public ActivityResultLauncher<Intent> documentTreeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new DocumentTreeCallback() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The picker's result; a cancel or missing data skips the whole export and
                    // shows the cancel dialog.
                    Intent resultData = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && resultData != null) {
                        Uri docUri = resultData.getData();
                        // The picked tree; the export folder is created inside it and the files go
                        // into that folder.
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(appContext, docUri);
                        String folderName = exporter.getExportFolderName();
                        Uri folderUrl = null;
                        try {
                            // Creating a document with the directory MIME type makes a subfolder
                            // named by the exporter; any exception leaves folderUrl null.
                            folderUrl = DocumentsContract.createDocument(appContext.getContentResolver(), pickedDir.getUri(), "vnd.android.document/directory", folderName);
                        } catch (Exception ignored) {
                        }
                        if (folderUrl == null) {
                            // Without the export folder no file can be copied, so each existing
                            // file is listed as failed.
                            InstructionFragment messageDialog = new InstructionFragment();
                            // Each file that exists is named as failed, since none could be
                            // copied; for example with only the app log present the message ends
                            // with " - LAVA_LTM_LOG.txt".
                            messageDialog.message = getString(R.string.msg_file_export_fail) + (exporter.hasAppLog() ? " - LAVA_LTM_LOG.txt\r\n" : "")
                                    + (exporter.hasLtmLog() ? " - LTM_LOG.txt\r\n" : "") + (exporter.hasConfigFile() ? " - LTM_CFG.txt\r\n" : "");
                            messageDialog.title = getString(R.string.msg_title_file_export);
                            messageDialog.show(getSupportFragmentManager(), "Message");
                            return;
                        }
                        DocumentFile folderDoc = DocumentFile.fromTreeUri(appContext, folderUrl);
                        // Collects the name of each file whose copy failed; still empty after the
                        // three copies means every existing file was copied, and onResult(103)
                        // shows the success dialog.
                        String msgText = "";
                        if (exporter.hasAppLog()) {
                            Uri uriToUse = folderDoc.createFile("text/plain", "LAVA_LTM_LOG.txt").getUri();
                            if (!exporter.copyFile(exporter.appLogUri, uriToUse))
                                msgText = " - LAVA_LTM_LOG.txt\r\n";
                        }
                        if (exporter.hasLtmLog()) {
                            Uri uriToUse = folderDoc.createFile("text/plain", "LTM_LOG.txt").getUri();
                            if (!exporter.copyFile(exporter.ltmLogUri, uriToUse))
                                msgText += " - LTM_LOG.txt\r\n";
                        }
                        if (exporter.hasConfigFile()) {
                            Uri uriToUse = folderDoc.createFile("text/plain", "LTM_CFG.txt").getUri();
                            if (!exporter.copyFile(exporter.configUri, uriToUse))
                                msgText += " - LTM_CFG.txt\r\n";
                        }
                        if (msgText.equals("")) {
                            onResult(103);
                        } else {
                            InstructionFragment messageDialog = new InstructionFragment();
                            messageDialog.message = getString(R.string.msg_file_export_fail) + msgText;
                            messageDialog.title = getString(R.string.msg_title_file_export);
                            messageDialog.show(getSupportFragmentManager(), "Message");
                            // show only queues the fragment transaction; running it now creates
                            // the dialog, so getDialog on the next line has one to attach the
                            // dismiss listener to.
                            getSupportFragmentManager().executePendingTransactions();
                            messageDialog.getDialog().setOnDismissListener(new DialogDismissListener(this));
                        }
                    } else {
                        InstructionFragment messageDialog = new InstructionFragment();
                        messageDialog.message = getString(R.string.msg_file_export_cancel);
                        messageDialog.title = getString(R.string.msg_title_file_export);
                        messageDialog.show(getSupportFragmentManager(), "Message");
                    }
                }
            });

    // returns the threshold spinner entry (1-6) matching the current settings
    public final int getThresholdSelectionValue() {
        int index = 1;
        // The preference defaults to true, so until a fixed entry (2 to 6) is chosen in the
        // threshold spinner the first entry, User Configured Thresholds, is reported.
        if (prefs.getBoolean("user_configured_thresholds_in_developer_mode", true)) {
            return index;
        } else {
            // 100/100 is what the Charge Only entry stores, so it is checked before the stress
            // level.
            if (settings.upperThreshold == 100 && settings.lowerThreshold == 100) {
                index = 6;
            } else {
                int stressLevel = settings.stressLevel;
                // Stress level 0 picks a standard entry only when the thresholds are exactly one
                // of its pairs: 70/65 gives 3, 75/45 gives 2, and any other pair, say 80/40, stays
                // at entry 1.
                if (stressLevel == 0) {
                    if (settings.upperThreshold == 70 && settings.lowerThreshold == 65) {
                        index = 3;
                    } else if (settings.upperThreshold == 75 && settings.lowerThreshold == 45) {
                        index = 2;
                    } else {
                        if (settings.stressLevel != 0) {
                            settings.stressLevel = 0;
                            settingsDirty = true;
                        }
                    }
                }
                else if (stressLevel == 1) {
                    index = 4;
                }
                else {
                    // Any other stress level is forced to 10 and marked dirty, so a stored level
                    // of 5 shows as the 10-minute entry and is written back as 10 on a later tick.
                    if (stressLevel != 10) {
                        settings.stressLevel = 10;
                        settingsDirty = true;
                    }
                    index = 5;
                }
            }
        }
        return index;
    }

    // result codes from the instruction dialogs
    @Override
    public void onResult(int resultCode)
    {
        // 101 comes from the settings button warning and from the no-config dialog at start.
        if (resultCode == 101)
        {
            if (settings.debugLevel >= 12)
                logger.writeEntry("LTM-LC SettingsActivity - launch #2");
            Intent intent = new Intent(appContext, SettingsActivity.class);
            startActivity(intent);
        }
        else if (resultCode == 102)
        {
            // From Android 11 a chooser between the Download folder and a picked folder is shown;
            // older versions go straight to the folder picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                String[] items = getResources().getStringArray(R.array.file_export_location_entry_values);
                // -1 leaves no item checked; pressing OKAY without choosing lands in the last
                // branch and reports that no location was selected.
                exportLocation = -1;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.msg_title_file_export);
                builder.setSingleChoiceItems(items, exportLocation, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        exportLocation = whichButton;
                    }
                });
                builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (exportLocation == 0)
                        {
                            // Builds <external storage>/Download/<export folder>; the result of
                            // mkdir isn't checked, and a copy that can't write its file is listed
                            // in the failure message.
                            File downloadFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);
                            File myDir = new File(downloadFolder.toString() + "/" + exporter.getExportFolderName());
                            myDir.mkdir();
                            String msgText = "";
                            if (exporter.hasAppLog())
                            {
                                Uri uri = Uri.fromFile(new File(myDir.toString() + "/LAVA_LTM_LOG.txt"));
                                if (!exporter.copyFile(exporter.appLogUri, uri))
                                    msgText = " - LAVA_LTM_LOG.txt\r\n";
                            }
                            if (exporter.hasLtmLog())
                            {
                                Uri uri = Uri.fromFile(new File(myDir.toString() + "/LTM_LOG.txt"));
                                if (!exporter.copyFile(exporter.ltmLogUri, uri))
                                    msgText += " - LTM_LOG.txt\r\n";
                            }
                            if (exporter.hasConfigFile())
                            {
                                Uri uri = Uri.fromFile(new File(myDir.toString() + "/LTM_CFG.txt"));
                                if (!exporter.copyFile(exporter.configUri, uri))
                                    msgText += " - LTM_CFG.txt\r\n";
                            }
                            // Same rule as the document tree export: an empty list of failed names
                            // means success and shows the 103 dialog.
                            if (msgText.equals(""))
                            {
                                onResult(103);
                            }
                            else
                            {
                                InstructionFragment messageDialog = new InstructionFragment();
                                messageDialog.message = getString(R.string.msg_file_export_fail) + msgText;
                                messageDialog.title = getString(R.string.msg_title_file_export);
                                messageDialog.show(getSupportFragmentManager(), "Message");
                                getSupportFragmentManager().executePendingTransactions();
                                // executePendingTransactions has created the dialog, so getDialog
                                // returns it for the dismiss listener.
                                messageDialog.getDialog().setOnDismissListener(new ActivityDismissListener(MainActivity.this));
                            }
                        } else if (exportLocation == 1) {
                            // Choice 1 uses the storage access framework picker, whose result
                            // arrives in documentTreeLauncher.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            documentTreeLauncher.launch(intent, null);
                        } else {
                            InstructionFragment messageDialog = new InstructionFragment();
                            messageDialog.message = getString(R.string.msg_file_export_cancel) + "No location to export files is selected.";
                            messageDialog.title = getString(R.string.msg_title_file_export);
                            messageDialog.show(getSupportFragmentManager(), "Message");
                        }
                    }
                });
                builder.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                documentTreeLauncher.launch(intent, null);
            }
        } else if (resultCode == 103) {
            InstructionFragment messageDialog = new InstructionFragment();
            messageDialog.message = getString(R.string.msg_file_export_result);
            messageDialog.title = getString(R.string.msg_title_file_export);
            messageDialog.show(getSupportFragmentManager(), "Message");
        }
    }

    // counts the attached UARTs with the given ids and checks them against the registered serial number
    public void scanUsbDevices(int vendorId, int productId, boolean updatePrefs) {
        String uartSerial = "";
        // The scan works on locals and copies them to the shared fields at the end of the block,
        // so readers that take the same lock see the four values from one scan.
        synchronized (lavaSerialNumber) {
            boolean uartExposed = false;
            int uartLocalCount = 0;
            int uartLocalHash = 0;
            int matchedHash = 0;
            // An exception while walking the device list ends the walk; the counts gathered so far
            // are still published below.
            try {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Iterator<UsbDevice> deviceIter = deviceList.values().iterator();
                while (deviceIter.hasNext()) {
                    UsbDevice testDevice = deviceIter.next();
                    int deviceVendorId = testDevice.getVendorId();
                    int deviceProductId = testDevice.getProductId();
                    int hasAccessToIt;
                    try {
                        // -2 marks a permission check that threw, which is treated like no
                        // permission.
                        hasAccessToIt = usbManager.hasPermission(testDevice) ? 1 : 0;
                    } catch (Exception e) {
                        hasAccessToIt = -2;
                    }
                    String deviceSerial;
                    try {
                        // A serial number is only read from a device this app may access; other
                        // devices give "".
                        if (hasAccessToIt == 1)
                            deviceSerial = testDevice.getSerialNumber();
                        else
                            deviceSerial = "";
                    } catch (Exception e) {
                        deviceSerial = "";
                    }
                    // Every device with the wanted ids is counted, with or without permission;
                    // only permitted ones can match or register.
                    if (deviceVendorId == vendorId && deviceProductId == productId) {
                        ++uartLocalCount;
                        if (hasAccessToIt == 1) {
                            // With several permitted matches, uartSerial and uartLocalHash keep
                            // the last one seen in the loop.
                            uartSerial = deviceSerial;
                            uartLocalHash = testDevice.hashCode();
                            // The stored serial must be longer than 5 characters to count; a match
                            // sets uartExposed and keeps that device's hash.
                            if (lavaSerialNumber.length() > 5 && lavaSerialNumber.equals(deviceSerial)) {
                                uartExposed = true;
                                matchedHash = uartLocalHash;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Registers a serial only when nothing matched, exactly one UART is present, the
            // caller passed updatePrefs and the serial is longer than 5 characters; for example
            // one permitted UART with serial "A1B2C3D4" and an empty stored serial becomes the
            // registered serial with uartPermitted 1. Every call in this file passes false, so
            // from here an unregistered UART leaves uartPermitted 0 and uartHash 0.
            if (!uartExposed && uartLocalCount == 1 && updatePrefs && uartSerial.length() > 5) {
                prefsEditor.putString("pref_ltm_uart_serial_number", uartSerial);
                prefsEditor.commit();
                lavaSerialNumber = uartSerial;
                if (settings.debugLevel >= 1) {
                    logger.writeEntry("LTM - NSU-DEV=" + uartSerial + " h=" + uartLocalHash);
                }
                uartExposed = true;
                matchedHash = uartLocalHash;
            }
            // deviceConnected only needs a UART with the right ids; uartPermitted and uartHash
            // need a permitted serial match.
            uartCount = uartLocalCount;
            deviceConnected = (uartLocalCount > 0);
            uartPermitted = (uartExposed ? 1 : 0);
            uartHash = matchedHash;
        }
    }

    // asks for permission to an attached controller UART that has none; the worker calls it each round
    public void refreshDevices() {
        // needsRefresh is set by onCreate and by every attach. usbPermissionReceiver gets the answer
        // and clears usbPermissionPending.
        if (!needsRefresh || usbPermissionPending)
            return;
        // Cleared before the loop, so devices are looked at once per attach; after the permission
        // answer nothing more is asked until another attach sets needsRefresh again.
        needsRefresh = false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only the first controller UART without permission is asked for in one round; the
            // return keeps a second request from being issued while the first is pending.
            if (device.getVendorId() == 1027 && device.getProductId() == 24577 && !usbManager.hasPermission(device)) {
                usbPermissionPending = true;
                usbManager.requestPermission(device, usbPermissionIntent);
                return;
            }
        }
    }

    public final boolean hasLogFile()
    {
        // True when either the controller's LTM_LOG.txt or the app's own log file exists; an
        // exception in either check leaves that source counted as absent.
        boolean logFileExists = false;
        try
        {
            // controller debug log
            synchronized (controller) {
                try {
                    File dataDir = controller.getLogFolder();
                    File logFile = new File(dataDir, "LTM_LOG.txt");
                    logFileExists = logFile.exists();
                } catch (Exception ignored) {
                }
            }
            // internal files folder log
            if (logger != null)
            {
                try
                {
                    File dataDir = logger.getLogDirectory();
                    File logFile = new File(dataDir, "/" + logger.fileName);
                    if (logFile.exists())
                        logFileExists = true;
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
        return logFileExists;
    }

    public void copyConfigFile(String absolutePath, int source) {
        // The remembered Uris are read again from preferences. source 0 copies from the download
        // Uri; any other value copies from the contents Uri.
        downloadUri = Uri.parse(prefs.getString("lastDownloadUri", ""));
        contentsUri = Uri.parse(prefs.getString("lastContentsUri", ""));
        if (source == 0) {
            Log.d("ltm-app", "MainActivity: copying from " + downloadUri.toString() + " to " + absolutePath);
            // read the config file from the remembered download Uri
            try (InputStream inputStream = getContentResolver().openInputStream(downloadUri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                // Copies line by line, so every line ends with '\n' in the internal file, whatever
                // line endings the source used, and a last line without a newline gets one.
                String logContent = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    logContent += line + '\n';
                }
                // write it to the internal storage
                try (FileWriter writer = new FileWriter(absolutePath);
                     BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                    bufferedWriter.write(logContent);
                }
            } catch (Exception e) {
                // Clearing the remembered Uri makes the next loadUpdate see no Uri for the
                // download folder; if the external file still exists, it then starts
                // SettingsActivity instead of trying this copy again.
                Log.d("ltm-app", "copyFile() download: " + e);
                prefsEditor.putString("lastDownloadUri", "");
                prefsEditor.commit();
            }
        } else {
            Log.d("ltm-app", "MainActivity: copying from " + contentsUri.toString() + " to " + absolutePath);
            // read the config file from the remembered contents Uri
            try (InputStream inputStream = getContentResolver().openInputStream(contentsUri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String logContent = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    logContent += line + '\n';
                }
                // write it to the internal storage
                try (FileWriter writer = new FileWriter(absolutePath);
                     BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                    bufferedWriter.write(logContent);
                }
            } catch (Exception e) {
                // Same recovery for the contents source: the lastContentsUri preference is cleared
                // after a failed copy.
                Log.d("ltm-app", "copyFile() content: " + e);
                prefsEditor.putString("lastContentsUri", "");
                prefsEditor.commit();
            }
        }
    }

    public LogWriter createLogger(Context context)
    {
        // Each call builds a new LogWriter for the same file name; the receivers and shutdown path
        // use this to get a logger with the receiving Context.
        return new LogWriter("LAVA_LTM_LOG.txt", "ACME LTM LOG - LTM v" + appVersion, context);
    }

    // handle screen touch
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Developer mode is toggled by five taps in the top-left square within the 10-second
        // window, then one tap in the bottom-right square. A tap in neither square while the timer
        // runs, or a sixth tap in the top-left, starts the sequence over.
        String msg;
        int tapLocationX = (int) event.getX();
        int tapLocationY = (int) event.getY();
        // process only action down
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // process top left corner tap
            boolean xOkay = false, yOkay = false;
            boolean topTap = false;
            // Bounds are inclusive: with tapAreaStart 0 and tapAreaSize 400, a tap at (400, 0)
            // counts and one at (401, 10) does not.
            if (tapLocationX >= tapAreaStart && tapLocationX <= tapAreaSize)
                xOkay = true;
            if (tapLocationY >= tapAreaStart && tapLocationY <= tapAreaSize)
                yOkay = true;
            topTap = (xOkay && yOkay);
            if (topTap)
            {
                // A tap while nothing is running starts a sequence; this branch handles taps
                // within a running one.
                if (tapCount != 0 || tapTimer != null)
                {
                    if (tapTimer != null && tapCount < 4)
                    {
                        // sequence in progress
                        ++tapCount;
                        msg = "tap number: " + tapCount;
                        Log.d("ltm-app", msg);
                    }
                    else if (tapTimer != null && tapCount == 4)
                    {
                        // fifth tap in the top corner completes this part of the sequence
                        ++tapCount;
                        msg = tapCount + " left taps done";
                        Log.d("ltm-app", msg);
                    }
                    else
                    {
                        // Reached by a sixth top-left tap (count already 5) or by a count left
                        // without a timer; both end the sequence.
                        tapCount = 0;
                        tapTimer.cancel();
                        tapTimer = null;
                        Log.d("ltm-app", "sequence disrupted: count set back to 0");
                    }
                }
                else
                {
                    // 10 second timer for the whole sequence
                    if (tapTimer == null)
                    {
                        try
                        {
                            tapTimer = new Timer();
                            TimerTask timerTask = new TouchTimerTask(this);
                            tapTimer.schedule(timerTask, 10 * 1000L);
                        }
                        catch (Exception e)
                        {
                            Log.d("ltm-app", "timer start error");
                        }
                    }
                    // begin tap sequence
                    ++tapCount;
                    msg = "tap: " + tapCount + ", starting timer";
                    Log.d("ltm-app", msg);
                }
            }
            else
            {
                // process bottom right corner tap
                xOkay = false;
                yOkay = false;
                topTap = false;
                // Bottom-right square from onCreate: x from screenWidth-400 to screenWidth, y from
                // screenHeight-400 to screenHeight.
                if (tapLocationX >= tapAreaLeft && tapLocationX <= screenWidth)
                    xOkay = true;
                if (tapLocationY >= tapAreaTop && tapLocationY <= tapAreaBottom)
                    yOkay = true;
                topTap = (xOkay && yOkay);
                // Only counts after exactly five top-left taps with the timer still running; a
                // bottom-right tap at count 3 goes to the next branch and resets.
                if (topTap && tapTimer != null && tapCount == 5)
                {
                    // toggle developer mode
                    if (prefs.getBoolean("developer_mode", false))
                    {
                        prefsEditor.putBoolean("developer_mode", false);
                    }
                    else
                    {
                        // Turning developer mode on also zeroes the stored removal counter and
                        // time; turning it off keeps them.
                        prefsEditor.putBoolean("developer_mode", true);
                        prefsEditor.putInt("pref_uart_removal_count", 0);
                        prefsEditor.putLong("pref_uart_removal_time", 0);
                    }
                    prefsEditor.commit();
                    // Shows or hides the spinners right away so the toggle is visible without a
                    // restart.
                    updateSpinnerVisibility();
                    tapCount = 0;
                    tapTimer.cancel();
                    tapTimer = null;
                    msg = "tap sequence done";
                    Log.d("ltm-app", msg);
                }
                else if (tapTimer != null)
                {
                    tapCount = 0;
                    tapTimer.cancel();
                    tapTimer = null;
                    Log.d("ltm-app", "sequence disrupted: count set back to 0");
                }
            }
        } // ACTION_DOWN
        // The event is always passed on, so taps in the corner squares still reach the views under
        // them.
        return super.dispatchTouchEvent(event);
    }

    // periodic status update, posted once a second by the timer
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Ticks are counted from the first poll; a new activity instance starts again at
                // 0.
                ++tickCount;
                loadUpdate();            // check for a recently updated config file
                // noConfigPresent was set in onCreate; the first tick that finds a config prints
                // this line once and clears the flag.
                if (noConfigPresent && configManager.isConfigPresent()) {
                    noConfigPresent = false;
                    statusView.addLine("LTM configuration is present.");
                }

                // Changes are written from tick 3 on; a flag raised during the first two ticks is
                // cleared below without a write.
                if (settingsDirty && tickCount > 2) {
                    if (!configManager.writeConfig("LTM-APP", settings)) {
                        statusView.addLine("Configuration file update failed");
                    } else {
                        statusView.addLine("Updated configuration file");
                        if (settings.hasLtmSetupRev)
                            statusView.addLine("setup revision: " + settings.ltmSetupRev);
                        // Counts successful writes only; a count above 0 makes the threshold line
                        // wait until the controller reports the same setup revision.
                        configRevision = configRevision + 1;
                    }
                }
                // Cleared whether or not the write worked, so a failed write is not retried until
                // a spinner changes a setting again.
                settingsDirty = false;

                // This only ever shows the erase button; it stays hidden after a delete until a
                // log file exists again.
                if (hasLogFile() && !recoveryMode) {
                    if (isEraseButtonPermitted())
                    {
                        deleteLogButton.setEnabled(true);
                        deleteLogButton.setVisibility(View.VISIBLE);
                    }
                }

                // report the result of a finished controller read
                if (requestMode > 0 && controllerReadBusy == 0)
                {
                    // readControllerInfo left its result here; status above 0 means getBoardInfo
                    // answered with a board.
                    if (controllerReadStatus > 0)
                    {
                        if (settings.debugLevel >= 1)
                            logger.writeEntry("LTM - ACME controller is connected.");
                        statusView.addLine("ACME controller is connected.");
                        // Only button reads (mode 2 or more) list the board details; the automatic
                        // read on attach prints just the connected line.
                        if (requestMode >= 2) {
                            try {
                                statusView.addLine("Product Type = " + controller.getBoardType());
                                if (controller.isBoardConnected())
                                    statusView.addLine("Boot Loader Version = " + controller.getFirmwareVersion());
                                statusView.addLine("Application Version = " + controller.getSoftwareVersion());
                                if (controller.isBoardType5())
                                    statusView.addLine("Controller Version = " + controller.getHardwareVersion());
                                statusView.addLine("Recovery Timeouts = " + recoveryTimeoutStatus);
                                statusView.addLine("Unit ID = " + controller.getBoardName());
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    else
                    {
                        if (settings.debugLevel >= 1)
                            logger.writeEntry("LTM - ACME controller is not connected.");
                        statusView.addLine("ACME controller is not connected.");
                    }

                    // clear request when the report is done
                    requestMode = 0;
                }

                // show removal counter
                if (uartChanged)
                {
                    // Consumed here; the receivers and onCreate set it again on the next change.
                    uartChanged = false;
                    String statusMessage = null;
                    if (uartRemoved)
                    {
                        uartRemoved = false;
                        // For example three removals give "UARTs removed = 3 (total)", followed by
                        // the formatted time of the last one when formatDate works.
                        statusMessage = "UARTs removed = " + uartRemovalCount + " (total)";
                        try
                        {
                            String time = " [" + controller.formatDate(uartRemovalTime) + "]";
                            statusMessage = statusMessage + time;
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    // only shown in developer mode
                    if (prefs.getBoolean("developer_mode", false))
                    {
                        statusView.addLine("");
                        if (statusMessage != null)
                            statusView.addLine(statusMessage);
                        statusView.addLine("UARTs active = " + uartCount);
                    }
                }

                // boardDetected needs a board device and exactly one matching
                // UART. With two or more UARTs the conflict text below wins even with a board
                // device.
                boolean boardDetected = (controller.hasBoardDevice() && uartCount == 1);
                String msg = "";
                // A negative level means no reading and leaves "Battery: " without a number.
                if (controller.refreshBatteryLevel() >= 0)
                    msg = "Battery: level=" + controller.refreshBatteryLevel() + "%";
                else
                    msg = "Battery: ";

                // current reading
                long current = controller.readBatteryCurrent();
                // Integer.MIN_VALUE means no current reading and adds nothing; a reading outside
                // -2500..2500, for example 3000, shows "current=n/a".
                if (current != Integer.MIN_VALUE) {
                    msg = msg + ", current=";
                    if (current <= 2500 && current >= -2500)
                        msg += controller.readBatteryCurrent() + " mA";
                    else
                        msg += "n/a";
                }

                if (screenOnState >= 1)
                    msg += "\nScreen On - active";

                // display brightness override
                int screenBrightness = controller.getScreenBrightness(-1);
                if (screenBrightness >= 0)
                {
                    msg = msg + "\nDisplay Brightness=" + screenBrightness + "%";
                    if (boardDetected && prefs.getBoolean("developer_mode", false))
                        msg = msg + ", Pass #" + controller.getPassCount();
                }
                else if (boardDetected && prefs.getBoolean("developer_mode", false))
                {
                    msg = msg + "\nPass #" + controller.getPassCount();
                }

                // show screen timeout
                if (settings.extendedScreenTimeout >= 1) {
                    msg = msg + "\nScreen timeout = ";
                    long x = 0;
                    try {
                        // The maximum timeout is written on every tick while extendedScreenTimeout >=
                        // 1, then read back. Settings.System writes need the WRITE_SETTINGS grant.
                        // If the write or the read throws, the text stops after "Screen timeout =
                        // ".
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                        x = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                        // The timeout is split into days, hours, minutes and seconds and shown in
                        // its largest unit with a two-digit fraction of the next one, truncated.
                        // Integer.MAX_VALUE ms is 24 days, 20 hours, 31 minutes, 23 seconds, so it
                        // shows "24.83 days" (20*100/24 = 83); 90,000 ms shows "1.50 minutes".
                        long days = TimeUnit.MILLISECONDS.toDays(x);
                        long millis = x - TimeUnit.DAYS.toMillis(days);
                        long hours = TimeUnit.MILLISECONDS.toHours(millis);
                        millis = millis - TimeUnit.HOURS.toMillis(hours);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                        millis = millis - TimeUnit.MINUTES.toMillis(minutes);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
                        if (days > 0)
                            msg += String.format("%d.%02d days", days, (hours * 100 / 24));
                        else if (hours > 0)
                            msg += String.format("%d.%02d hours", hours, (minutes * 100 / 60));
                        else if (minutes > 0)
                            msg += String.format("%d.%02d minutes", minutes, (seconds * 100 / 60));
                        else
                            msg += (seconds) + " seconds";
                    } catch (Exception ignored) {
                    }
                }

                // controller status
                msg = msg + "\n";
                // Two or more controller UARTs take the conflict text first, even when a board
                // device is present.
                if (uartCount >= 2)
                    msg += "SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.";
                else if (boardDetected)
                {
                    // A ran time of 0 means no controller run has been seen yet, which shows only
                    // "Controller detected".
                    if (controller.getRanTime() != 0)
                    {
                        msg += "Controller ran @";
                        msg += controller.formatTime(controller.getRanTime());
                        if (controller.isCharging())
                            msg += ", charging phase";
                        else
                            msg += ", discharge phase";
                    }
                    else
                        msg = msg + "Controller detected";
                }
                else if (uartCount == 0)
                {
                    // No UART at all resets the ran time, so "Controller ran @" starts over after
                    // a reconnect.
                    controller.resetRanTime();
                    msg = msg + "CONTROLLER NOT DETECTED";
                }
                else if (lavaSerialNumber.length() <= 5)
                    msg = msg + "CONTROLLER NOT REGISTERRED";
                else
                {
                    controller.resetRanTime();
                    msg = msg + "CONTROLLER STATUS UNKNOWN";
                }

                boolean devMode = prefs.getBoolean("developer_mode", false);
                // Network reset requests are shown only in developer mode with ethernetToastLevel
                // 3 or more, ethernet on, a reset mode set and at least one reset.
                if (devMode && settings.ethernetToastLevel >= 3)
                {
                    if (settings.ethernetEnabled >= 1 && settings.ethernetResetMode != 0 && controller.getResetCount() >= 1)
                    {
                        msg = msg + "\nNetwork Reset Requests=";
                        msg = msg + controller.getResetCount();
                    }
                }

                if (boardDetected)
                {
                    // A board that wasn't present on the last tick triggers a mode-1 read, which a
                    // later tick reports as connected.
                    if (!controllerPresent)
                    {
                        if (settings.debugLevel >= 1)
                            logger.writeEntry("LTM - acme uart added - lud=" + controller.hasBoardDevice() + " ua=" + uartCount);
                        readControllerInfo(1);
                    }
                    controllerPresent = true;
                    if (devMode)
                    {
                        msg += "\nUART: active=" + uartCount;
                        msg += ", removed=" + uartRemovalCount;
                        msg += ", drops=" + controller.getMissedCount();
                    }
                    // The recovery button is enabled only while a board is detected.
                    if (!recoveryButton.isEnabled())
                        recoveryButton.setEnabled(true);
                }
                else
                {
                    if (recoveryButton.isEnabled())
                        recoveryButton.setEnabled(false);
                    // Reported once, on the tick the board goes away.
                    if (controllerPresent)
                    {
                        if (settings.debugLevel >= 1)
                            logger.writeEntry("LTM - ACME controller is not connected.,"
                                    + " lud=" + controller.hasBoardDevice() + ", ua=" + uartCount);
                        statusView.addLine("ACME controller is not connected.");
                    }
                    if (devMode)
                    {
                        msg += "\nUART: active=" + uartCount;
                        msg += ", removed=" + uartRemovalCount;
                        msg += ", drops=" + controller.getMissedCount();
                    }
                    // Losing the board also ends recovery mode and brings back the normal screen.
                    if (recoveryMode)
                        leaveRecoveryMode();
                    controllerPresent = false;
                }

                // show thresholds once the app has run for more than 5 passes
                if (tickCount > 5)
                {
                    boolean hideThresholds = false;
                    // Thresholds come from the controller's active settings. They stay hidden
                    // while no UART is attached. They also stay hidden while a config saved in
                    // this session (configRevision > 0) carries a ltmSetupRev the controller
                    // does not report yet.
                    if (uartCount != 0)
                    {
                        // determine if there's an active configuration update in-progress
                        if (configRevision > 0 && !settings.ltmSetupRev.equals(controller.config.ltmSetupRev))
                        {
                            msg += "\nCONFIGURATION UPDATE IN-PROGRESS";
                            hideThresholds = true;
                        }
                    }
                    else
                    {
                        hideThresholds = true;
                    }
                    if (!hideThresholds)
                    {
                        msg += "\n";
                        msg += "Thresholds: upper=" + controller.config.upperThreshold;
                        msg += ", lower=" + controller.config.lowerThreshold;
                        // The stress level is added only when it isn't 0.
                        if (controller.config.stressLevel != 0)
                            msg += ", stress=" + controller.config.stressLevel;
                    }
                }

                // append log file sizes
                long ltms = logger.getFileSize();
                long ldbs = controller.getLogFileSize();
                if (ltms > 0 || ldbs > 0)
                {
                    msg += "\n";
                    msg += "Log Size:";
                    if (ldbs > 0)
                    {
                        msg += " debug=" + ldbs;
                    }
                    if (ltms > 0)
                    {
                        msg += " ltm=" + ltms;
                    }
                }

                // MAC and IP address of the wired interface
                String macAddress = NetworkInfo.getMacAddress("eth0");
                // An empty MAC string means no eth0 address, and the line is left out.
                if (!macAddress.equals(""))
                    msg = msg + "\n" + "MAC Address= " + NetworkInfo.getMacAddress("eth0");

                String ipAddress = NetworkInfo.getIpAddress("eth0");
                if (!ipAddress.equals(""))
                    msg = msg + "\n" + "IP Address=" + ipAddress + " (eth0)";

                // show the status text at the bottom of the screen
                statusTextView.setText(msg);
            }
            catch (Exception ignored)
            {
            }
        }
    }; // pollRunnable

    // refresh spinner selections from the current settings
    public void refreshSpinners() {
        // The index helpers return 1-based entries, and setSelection takes 0-based positions,
        // hence the -1.
        productTypeSpinner.setSelection(getProductTypeIndex() - 1);
        ethernetSpinner.setSelection(getEthernetSpinnerIndex() - 1);
        logSpinner.setSelection(getLogSpinnerIndex() - 1);
        thresholdSpinner.setSelection(getThresholdSelectionValue() - 1);
        // fullChargeEnabled 0 selects position 0 (Limit Full Level); any other value selects
        // position 1 (Permit Full Level).
        fullLevelSpinner.setSelection((settings.fullChargeEnabled == 0 ? 1 : 2) - 1);
    }

    // spinner entries (1-based) matching the current settings
    public final int getLogSpinnerIndex() {
        // Mirrors logSpinnerListener: debug off is entry 1; with debug on, erase and toast give 5,
        // erase only 3, toast only 4, neither 2.
        int index = 1;
        if (settings.debugLevel >= 1) {
            if (isEraseButtonPermitted())
                index = (settings.toastLevel >= 1 ? 5 : 3);
            else
                index = (settings.toastLevel >= 1 ? 4 : 2);
        }
        return index;
    }

    public final int getEthernetSpinnerIndex() {
        // Ethernet off is entry 3 regardless of ethernetResetMode.
        int index = 1;
        if (settings.ethernetEnabled >= 1) {
            // Ethernet on with a reset mode of 1 or more is entry 1 (with DHCP recovery); on with
            // reset mode 0 is entry 2.
            if (settings.ethernetResetMode >= 1)
                index = 1;
            else
                index = 2;
        } else {
            index = 3;
        }
        return index;
    }

    public final int getProductTypeIndex() {
        // productFamily 1 is Micro-B: microBType 1 gives 3, 3 gives 5, anything else 4. Any other
        // productFamily is USB-C: usbCType 2 gives 2, anything else 1.
        int index = 1;
        // Mirrors productTypeListener: entry 4 stores microBType 2, which maps back to 4 here.
        if (settings.productFamily == 1) {
            if (settings.microBType == 1)
                index = 3;
            else if (settings.microBType == 3)
                index = 5;
            else
                index = 4;
        } else {
            if (settings.usbCType == 2)
                index = 2;
            else
                index = 1;
        }
        return index;
    }

    // leaves recovery mode and restores the main screen
    public void leaveRecoveryMode() {
        // Cleared first so a poll tick after this no longer treats the app as being in recovery
        // mode.
        recoveryMode = false;
        // Settings are read again from the config file before the spinners are refreshed from
        // them.
        reloadConfig();
    	boolean devMode = prefs.getBoolean("developer_mode", false);
    	if (devMode)
    	{
    		// The recovery button hid the spinners; they come back only in developer mode.
    		updateSpinnerVisibility();
    	}
    	// The erase button comes back only when a log exists and erasing is permitted.
    	if (hasLogFile() && isEraseButtonPermitted())
	    {
	        deleteLogButton.setEnabled(true);
			deleteLogButton.setVisibility(View.VISIBLE);
	    }
    	exportButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        recoveryButton.setVisibility(View.VISIBLE);
        controllerModeButton.setVisibility(View.GONE);
        spareButton.setVisibility(View.GONE);
        usbScanButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);
        statusTitleView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Answers to requests made with usbPermissionIntent arrive with this action.
            if ("com.velvanix.android.ltm_app5xx.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The granted extra and the device extra are the ones the USB service adds to
                    // the PendingIntent broadcast.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null) {
                            Toast.makeText(context, "Permission granted", Toast.LENGTH_LONG).show();
                        }
                        logger.writeEntry("MANUAL REQUEST FOR USB PERMISSION - GRANTED");
                    } else {
                        Toast.makeText(context, "Permission denied", Toast.LENGTH_LONG).show();
                        logger.writeEntry("MANUAL REQUEST FOR USB PERMISSION - DENIED");
                    }
                    // Cleared after both a grant and a denial, so refreshDevices may ask again
                    // once an attach sets needsRefresh.
                    usbPermissionPending = false;
                }
            }
        }
    };

    public BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int vendorId = 0, productId = 0, hasAccessToIt = 0;
                String deviceName = "";
                String productName = "";
                String msgBrx = "";
                int hashCodeInt = 0;
                // A logger built for the receiving context; the attach and detach lines go to it.
                LogWriter debugLogger = createLogger(context);
                // handle receiver context based on action
                String action = intent.getAction();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && action != null) {
                    vendorId = device.getVendorId();
                    productId = device.getProductId();
                    hashCodeInt = device.hashCode();
                    try {
                        productName = device.getProductName();
                    } catch (Exception e) {
                    }
                    try {
                        deviceName = device.getDeviceName();
                    } catch (Exception e) {
                    }
                    // -2 marks a permission check that threw; the serial is then not read.
                    try {
                        hasAccessToIt = (usbManager.hasPermission(device) ? 1 : 0);
                    } catch (Exception e) {
                        hasAccessToIt = -2;
                    }
                    // Stays "??" only when reading the serial throws; without permission it is "".
                    String deviceSerial = "??";
                    try {
                        deviceSerial = (hasAccessToIt == 1 ? device.getSerialNumber() : "");
                    } catch (Exception e) {
                    }

                    // only the controller's UART is tracked
                    if (vendorId == 1027 && productId == 24577) {
                        uartChanged = true;
                        // The detail text is only built with logging on; otherwise msgBrx starts
                        // with the serial and permission parts and isn't shown or logged.
                        if (settings.debugLevel >= 1) {
                            msgBrx = "v=" + vendorId + ", p=" + productId;
                            msgBrx += ", n=" + productName;
                            msgBrx += ", d=" + deviceName;
                            msgBrx += ", h=" + hashCodeInt;
                        }
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            msgBrx += ", s=" + deviceSerial;
                            msgBrx += ", p=" + hasAccessToIt;
                            // Arms refreshDevices to ask permission for the new UART.
                            needsRefresh = true;
                            // Rescans so uartCount includes the new device before it is logged and
                            // before the next poll tick.
                            scanUsbDevices(1027, 24577, false); // update uart count
                            if (settings.debugLevel >= 1) {
                                msgBrx = "attach, " + msgBrx + ", c=" + uartCount;
                                if (settings.toastLevel >= 1) {
                                    Toast.makeText(context, msgBrx, Toast.LENGTH_LONG).show();
                                }
                                debugLogger.writeEntry("BRX - " + msgBrx);
                                synchronized (controller) {
                                    controller.logUsbDevices("BRX - ");
                                }
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            // A detach is recorded before the rescan so the poll shows the new
                            // total next to the reduced active count.
                            uartRemoved = true;
                            ++uartRemovalCount;
                            scanUsbDevices(1027, 24577, false); // update uart count
                            uartRemovalTime = System.currentTimeMillis();

                            synchronized (controller) {
                                // Hands the removal count and time to the controller under its
                                // lock, with the valid flag set after both values.
                                controller.updateRequest = uartRemovalCount;
                                controller.updateRequestTime = uartRemovalTime;
                                controller.updateRequestTimeValid = true;
                            }

                            // keep the removal counter across restarts in developer mode
                            try {
                                boolean devMode = prefs.getBoolean("developer_mode", false);
                                if (devMode) {
                                    prefsEditor.putInt("pref_uart_removal_count", uartRemovalCount);
                                    prefsEditor.putLong("pref_uart_removal_time", uartRemovalTime);
                                    prefsEditor.commit();
                                }
                            } catch (Exception ignored) {
                            }

                            if (settings.debugLevel >= 1) {
                                msgBrx = "detach, " + msgBrx + ", c=" + uartCount;
                                if (settings.toastLevel >= 1) {
                                    Toast.makeText(context, msgBrx, Toast.LENGTH_LONG).show();
                                }
                                debugLogger.writeEntry("BRX - " + msgBrx);
                            }
                        } // <-- ACTION_USB_DEVICE_DETACHED
                    }
                }
            } catch (Exception ex) {
                if (settings.debugLevel >= 1) {
                    if (settings.toastLevel >= 1)
                        Toast.makeText(context, "e=" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    logger.writeEntry("BRX - e=" + ex.getMessage());
                }
            }
        }
    };

    public BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                int exitCode = 0;
                // This string is the value of Intent.ACTION_SHUTDOWN, which the filter registers;
                // the second action is the app's own shutdown broadcast.
                if (action.equals("android.intent.action.ACTION_SHUTDOWN"))
                    exitCode = 1;
                if (action.equals("com.velvanix.android.ltm.SHUTDOWN"))
                    exitCode = 1;
                if (exitCode > 0) {
                    // exclude from recents list as soon as possible
                    try {
                        // Excluding each app task from recents first means the task doesn't stay
                        // listed while the shutdown work runs.
                        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                        if (am != null) {
                            List<ActivityManager.AppTask> tasks = am.getAppTasks();
                            if (tasks != null)
                                for (int i = 0; i < tasks.size(); ++i) {
                                    tasks.get(i).setExcludeFromRecents(true);
                                    if (settings.debugLevel >= 1)
                                        logger.writeEntry("LTM - REMOVED FROM RECENTS");
                                }
                        }
                    } catch (Exception ex) {
                        if (settings.debugLevel >= 1) {
                            LogWriter daLogger = createLogger(context);
                            daLogger.writeEntry("LTM - " + "Shutdown Receiver, err1 = " + ex);
                        }
                    }
                    // Receivers, timers and the worker are stopped before the task is finished and
                    // removed.
                    stopBackgroundWork();
                    LogWriter daLogger = createLogger(context);
                    if (settings.debugLevel >= 1) {
                        daLogger.writeEntry("LTM - SYSTEM SHUTDOWN DETECTED (" + exitCode + ")");
                    }
                    finishAndRemoveTask();
                } else if (settings.debugLevel >= 1) {
                    logger.writeEntry("LTM - Shutdown Receiver - " + action);
                }
            } catch (Exception ex) {
                if (settings.debugLevel >= 1) {
                    LogWriter daLogger = createLogger(context);
                    daLogger.writeEntry("LTM - " + "Shutdown Receiver, err2 = " + ex);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Settings, config manager, USB manager and preferences are set up before anything else
        // because the theme choice below depends on them.
        super.onCreate(savedInstanceState);
        Log.d("LTM", "onCreate");

        appContext = getApplicationContext();
        settings = new SettingsState();
        configManager = new ConfigManager(appContext);
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();

        // a launch by an attached device or a forced restart comes up translucent
        moveToBackOnStart = false;
        translucentLaunch = false;
        Intent startIntent = getIntent();
        String action = startIntent.getAction();
        // A launch by a USB attach, or after the restart menu item saved returnToTranslucentTheme,
        // may start translucent and go straight to the background.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || prefs.getBoolean("returnToTranslucentTheme", false))
        {
            boolean rwAllowed = false;
            try {
                boolean writeGranted = true, readGranted;
                // The write permission is only checked up to Android 9; later versions only need
                // read.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    writeGranted = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                }
                readGranted = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (writeGranted && readGranted) {
                    rwAllowed = true;
                }
            } catch (Exception ex) {}
            // Going to the background also needs storage access and an existing config (a
            // last-modified time other than 0); otherwise the normal theme is used.
            if (rwAllowed && (configManager.configLastModified() != 0)) {
                moveToBackOnStart = true;
                translucentLaunch = true;
            }
            // The preference is a one-shot: it is cleared here whether or not the translucent
            // start happened.
            if (prefs.getBoolean("returnToTranslucentTheme", false)) {
                prefsEditor.putBoolean("returnToTranslucentTheme", false);
                prefsEditor.commit();
            }
        }

        // dynamic theme toggling for translucent launches
        setTheme(translucentLaunch ? R.style.myTranslucent : R.style.AppTheme);
        setContentView(R.layout.activity_main);
        // Makes the first refreshDevices round look for a UART without permission.
        needsRefresh = true;

        // notification setup
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(Exception ex) {
            appVersion = "";
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channel id "LTM APP" is the one showStartedNotification posts on; low importance, no
            // vibration. An exception here, as on versions without notification channels, is
            // ignored.
            NotificationChannel mChannel = new NotificationChannel("LTM APP", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        } catch (Exception ex) {
        }

        // When both grants are already there, this also moves a translucent start to the back and
        // reloads the config.
        requestStoragePermission(appContext);
        // Built on the main looper, so showMessage can queue toasts from other threads.
        messageHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = (String) msg.obj;
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        };

        // Settings come from the config before the logger is created and before debugLevel is
        // checked for logging.
        reloadConfig();

        logger = createLogger(appContext);
        if (settings.debugLevel >= 12)
            logger.writeEntry("LTM-LC onCreate");

        if (settings.debugLevel >= 10)
            logger.writeEntry("LTM-LC startup = " + action);
        // A launch by an attached device logs what it can about it and, when this app already has
        // permission, stores its serial as the registered one.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
        {
            UsbDevice device = startIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String deviceName = "";
            String productName = "";
            String deviceSerial = "";
            int vendorId = -1;
            int productId = -1;
            int hasAccessToIt = -1;
            // Startup code: 1 no device extra, 2 device present, 3 permission extra without
            // device, 4 both; the permission extra overrides 2.
            int code = 1;
            int hashCodeInt = -1;

            if (device != null)
            {
                vendorId = device.getVendorId();
                productId = device.getProductId();
                hashCodeInt = device.hashCode();
                productName = device.getProductName();
                deviceName = device.getDeviceName();
                try
                {
                    hasAccessToIt = (usbManager.hasPermission(device) ? 1 : 0);
                }
                catch (Exception e)
                {
                    hasAccessToIt = -2;
                }

                if (hasAccessToIt == 1)
                {
                    try
                    {
                        deviceSerial = device.getSerialNumber();
                        // The stored serial is read back into lavaSerialNumber further down,
                        // before the first scan.
                        prefsEditor.putString("pref_ltm_uart_serial_number", deviceSerial);
                        prefsEditor.commit();
                    }
                    catch (Exception e)
                    {
                        deviceSerial = "??";
                    }
                }
                else
                {
                    deviceSerial = "";
                }
                code = 2;
            }

            boolean hasPermission = startIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (hasPermission)
            {
                code = 3;
                if (device != null)
                    code = 4;
            }
            if (settings.debugLevel >= 11)
            {
                String msg = "Startup UART: " + "v:p=" + vendorId + ":" + productId;
                msg = msg + ", n=" + productName;
                msg = msg + ", d=" + deviceName;
                msg = msg + ", s=" + deviceSerial;
                msg = msg + ", h=" + hashCodeInt;
                msg = msg + ", P=" + hasAccessToIt;
                msg = msg + " (startup code = " + code + ")";
                logger.writeEntry("LTM - " + msg);
            }
        }

        // get uris for download and contents dir, then compare date with internal cfg file
        downloadUri = Uri.parse(prefs.getString("lastDownloadUri", ""));
        contentsUri = Uri.parse(prefs.getString("lastContentsUri", ""));

        // determine the absolute path of the external storage directory
        storageRoot = getExternalFilesDir("");
        storageRoot = storageRoot.getParentFile();
        storageRoot = storageRoot.getParentFile();
        storageRoot = storageRoot.getParentFile();
        storageRoot = storageRoot.getParentFile();
        // store contents & download file locations in variables downloadCfg & contentsCfg
        downloadCfgUri = Uri.parse(storageRoot + "/Download/" + "LTM_CFG.txt");
        contentsCfgUri = Uri.parse(storageRoot + "/Contents/" + "LTM_CFG.txt");
        downloadCfg = new File(downloadCfgUri.toString());
        contentsCfg = new File(contentsCfgUri.toString());

        LayoutInflater inflater = getLayoutInflater();
        // The app bar is added on top of the content root, and the log title is pushed down by the
        // action bar height plus 20 px so the bar doesn't cover it.
        inflater.inflate(R.layout.app_bar, findViewById(android.R.id.content));
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name_fuller);
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) a.getDimension(0, 0);
        a.recycle();
        logViewTitleView = findViewById(R.id.logviewTitle);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logViewTitleView.getLayoutParams();
        params.setMargins(0, actionBarSize+20, 0, 0);

        Button dummyButton = findViewById(R.id.apply);
        // The layout's apply button has no use on this screen and is hidden.
        dummyButton.setVisibility(View.GONE);
        // status view setup
        statusTitleView = findViewById(R.id.titleStatus1);
        statusTextView = findViewById(R.id.textStatus1);
        logView = findViewById(R.id.logview_id);
        logView.setMovementMethod(new ScrollingMovementMethod());
        statusView = new LogViewWriter(logView, "LTM");

        // activity button setup
        clearCountsButton = findViewById(R.id.btn1);
        exportButton = findViewById(R.id.btn2);
        deleteLogButton = findViewById(R.id.btn3);
        settingsButton = findViewById(R.id.btn4);
        recoveryButton = findViewById(R.id.btn5);
        controllerModeButton = findViewById(R.id.btn6);
        spareButton = findViewById(R.id.btn7);
        usbScanButton = findViewById(R.id.btn8);
        restartButton = findViewById(R.id.btn9);

        // Disabled until the poll detects a board.
        recoveryButton.setEnabled(false);
        controllerModeButton.setVisibility(View.GONE);
        spareButton.setVisibility(View.GONE);
        usbScanButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.GONE);

        // Clears the status lines, the controller's missed update count and the removal counter,
        // including its stored copy, so the counter starts at 0 after a restart too.
        clearCountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusView.clear();
                controller.boardUpdateMisses = 0;
                uartRemovalCount = 0;
                uartRemovalTime = 0;
                try {
                    prefsEditor.putInt("pref_uart_removal_count", uartRemovalCount);
                    prefsEditor.putLong("pref_uart_removal_time", uartRemovalTime);
                    prefsEditor.commit();
                } catch (Exception ignored) {
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh LogFileManager per click, so the file checks and the export use the
                // files as they are now.
                exporter = new LogFileManager(getContentResolver(), getExternalFilesDir(null), prefs);
                String msgText = "";
                if (exporter.hasAppLog())
                    msgText = " - LAVA_LTM_LOG.txt\r\n";
                if (exporter.hasLtmLog())
                    msgText += " - LTM_LOG.txt\r\n";
                if (exporter.hasConfigFile())
                    msgText += " - LTM_CFG.txt\r\n";
                InstructionFragment messageDialog;
                // With files present, the dialog offers a negative button and resultCode 102,
                // which leads to onResult and the export; with none, it is a plain notice.
                if (!msgText.equals("")) {
                    messageDialog = new InstructionFragment();
                    messageDialog.showNegative = true;
                    messageDialog.resultCode = 102;
                    messageDialog.message = getString(R.string.msg_file_export_request) + msgText;
                } else {
                    messageDialog = new InstructionFragment();
                    messageDialog.message = "There is no file to export.";
                }
                messageDialog.title = getString(R.string.msg_title_file_export);
                messageDialog.show(getSupportFragmentManager(), "Message");
            }
        });

        deleteLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides at once; the poll shows it again when a log file exists and
                // erasing is permitted.
                deleteLogButton.setVisibility(View.GONE);
                try {
                    synchronized (controller) {
                        try {
                            File dataDir = controller.getLogFolder();
                            File logFile = new File(dataDir, "LTM_LOG.txt");
                            if (logFile.exists())
                                logFile.delete();
                        } catch (Exception ignored) {
                        }
                    }
                    // The logger's entry count restarts with the deleted file.
                    logger.entryCount = 0;
                    File dataDir = logger.getLogDirectory();
                    File logFile = new File(dataDir, "/" + logger.fileName);
                    if (logFile.exists())
                        logFile.delete();
                } catch (Exception e) {
                }
            }
        });

        // handle the user button click for system settings
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.debugLevel >= 12)
                    logger.writeEntry("LTM-LC handleButton4");
                // The warning dialog carries resultCode 101, so confirming it opens
                // SettingsActivity through onResult.
                InstructionFragment messageDialog = new InstructionFragment();
                messageDialog.showNegative = true;
                messageDialog.resultCode = 101;
                messageDialog.message = getString(R.string.initial_warning_text);
                messageDialog.title = getString(R.string.btn4);
                messageDialog.show(getSupportFragmentManager(), "Message");
            }
        });

        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    statusView.clear();
                } catch (Exception ignored) {
                }
                // Recovery mode swaps the normal controls for the controller, USB scan and restart
                // buttons and hides the status text and spinners.
                recoveryMode = true;
                exportButton.setVisibility(View.GONE);
                deleteLogButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                recoveryButton.setVisibility(View.GONE);
                controllerModeButton.setVisibility(View.VISIBLE);
                usbScanButton.setVisibility(View.VISIBLE);
                restartButton.setVisibility(View.VISIBLE);
                statusTitleView.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                productTypeSpinner.setVisibility(View.GONE);
                ethernetSpinner.setVisibility(View.GONE);
                logSpinner.setVisibility(View.GONE);
                thresholdSpinner.setVisibility(View.GONE);
                fullLevelSpinner.setVisibility(View.GONE);
            }
        });

        controllerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In developer mode earlier lines stay and a blank line separates the new output;
                // otherwise the view is cleared first.
                if (prefs.getBoolean("developer_mode", false) ) {
                    statusView.addLine("");
                } else {
                    statusView.clear();
                }
                // Mode 2 makes the poll list the board details once the read finishes.
                readControllerInfo(2);
            }
        });

        spareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        usbScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every USB device, then removes the first controller UART, the first device
                // with the ethernet ids, and devices matching a mouse or keyboard, and reports the
                // rest as user accessories.
                usbManager = (UsbManager) appContext.getSystemService(USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Iterator<UsbDevice> deviceIter = deviceList.values().iterator();
                // Ids are compared as 4-digit lowercase hex strings throughout the scan.
                lavaVendorHex = String.format("%04x", 1027);
                lavaProductHex = String.format("%04x", 24577);
                deviceVendorIds.clear();
                deviceProductIds.clear();
                deviceNames.clear();
                usbDeviceCount = 0;
                while (deviceIter.hasNext()) {
                    ++usbDeviceCount;
                    UsbDevice usbDevice = deviceIter.next();
                    deviceVendorIds.add(String.format("%04x", usbDevice.getVendorId()));
                    deviceProductIds.add(String.format("%04x", usbDevice.getProductId()));
                    deviceNames.add(usbDevice.getDeviceName());
                }
                inputVendorIds.clear();
                inputProductIds.clear();
                // Refreshes uartCount so the checks below see the current number of controller
                // UARTs.
                scanUsbDevices(1027, 24577, false);
                int controllerUarts = uartCount;

                boolean devMode = prefs.getBoolean("developer_mode", false);
                if (devMode) {
                    statusView.addLine("");
                } else {
                    statusView.clear();
                }

                // No controller UART means nothing else is listed; a lone controller UART that is
                // also the only USB device means no accessories.
                if (controllerUarts <= 0) {
                    statusView.addLine("ACME controller could not be detected");
                } else if (controllerUarts == 1 && (usbDeviceCount == 1)) {
                    statusView.addLine("No USB accessories detected");
                } else {
                    String vendorId = "";
                    String productId = "";
                    int counter = 0;
                    int mouseCntStatic = 0, keyboardCntStatic = 0;
                    InputManager inputManager = (InputManager) appContext.getSystemService(INPUT_SERVICE);
                    int[] inputDeviceIds = inputManager.getInputDeviceIds();
                    for (counter = 0; counter < inputDeviceIds.length; ++counter) {
                        // Input devices whose name contains "mouse" or "keyboard", in any case,
                        // are counted and their ids remembered.
                        String productName = inputManager.getInputDevice(inputDeviceIds[counter]).getName();
                        if (settings.debugLevel >= 1)
                            logger.writeEntry("input name: " + productName);
                        // remember the ids of mice and keyboards so they aren't listed as accessories
                        if (productName.toLowerCase().contains("mouse")) {
                            ++mouseCntStatic;
                            inputVendorIds.add(String.format("%04x", inputManager.getInputDevice(inputDeviceIds[counter]).getVendorId()));
                            inputProductIds.add(String.format("%04x", inputManager.getInputDevice(inputDeviceIds[counter]).getProductId()));
                        } else if (productName.toLowerCase().contains("keyboard")) {
                            ++keyboardCntStatic;
                            inputVendorIds.add(String.format("%04x", inputManager.getInputDevice(inputDeviceIds[counter]).getVendorId()));
                            inputProductIds.add(String.format("%04x", inputManager.getInputDevice(inputDeviceIds[counter]).getProductId()));
                        }
                    } // <-- getInputDeviceIds loop

                    if (mouseCntStatic > 0) {
                        statusView.addLine(mouseCntStatic + " Mouse/Mice Detected");
                    }

                    if (keyboardCntStatic > 0) {
                        if (prefs.getBoolean("developer_mode", false)) {
                            statusView.addLine(keyboardCntStatic + " Keyboard Detected");
                        } else {
                            statusView.addLine("Keyboard Detected");
                        }
                    }

                    int ethernetCntStatic = 0;
                    // Walks the parallel lists filled above, one USB device per index.
                    for (counter = 0; counter < usbDeviceCount; ++counter) {
                        vendorId = deviceVendorIds.get(counter);
                        productId = deviceProductIds.get(counter);
                        String productName = deviceNames.get(counter);
                        if (settings.debugLevel >= 1) {
                            logger.writeEntry("vid: " + vendorId);
                            logger.writeEntry("pid: " + productId);
                            logger.writeEntry("product_name: " + productName);
                        }
                        // the first controller UART is not an accessory
                        if (controllerUarts >= 1 && vendorId.equals(lavaVendorHex) && productId.equals(lavaProductHex)) {
                            // Setting controllerUarts to -1 skips only the first controller UART. A
                            // second one with the same ids is listed as a user accessory.
                            controllerUarts = -1;
                        } else if (vendorId.equals("0b95") && productId.equals("772b") && ethernetCntStatic == 0) {
                            statusView.addLine("Ethernet Port Detected (VID=" + vendorId + " PID=" + productId + ")");
                            ethernetCntStatic += 1;
                        } else {
                            // match against the ids of the input devices
                            boolean isInputDevice = false;
                            // Both counters grew with each pair added to the input id lists, so
                            // their sum is the lists' size. For example a USB device with vendor
                            // "046d" and product "c077" that matched a mouse is not listed.
                            for (int j = 0; j < (keyboardCntStatic + mouseCntStatic); j++) {
                                if (vendorId.equals(inputVendorIds.get(j)) && productId.equals(inputProductIds.get(j))) {
                                    isInputDevice = true;
                                    break;
                                }
                            }
                            if (isInputDevice == false) {
                                statusView.addLine("User USB Accessory (VID=" + vendorId + " PID=" + productId + ")");
                            }
                        }
                    } // <-- usbDeviceCount loop
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart only leaves recovery mode; it doesn't restart the app.
                leaveRecoveryMode();
            }
        });

        productTypeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are 0-based, the entries 1-based. Entries 1 and 2 are USB-C
                // types 1 and 2, entries 3 to 5 are Micro-B types 1 to 3; anything else falls back
                // to entry 1.
                int index = position + 1;
                settingsDirty = true;
                if (index == 2) {
                    settings.productFamily = 2;
                    settings.productTypeSet = true;
                    settings.usbCType = 2;
                    settings.usbCActive = true;
                    settings.microBActive = false;
                } else if (index == 3) {
                    settings.productFamily = 1;
                    settings.productTypeSet = true;
                    settings.microBType = 1;
                    settings.microBActive = true;
                    settings.usbCActive = false;
                } else if (index == 4) {
                    settings.productFamily = 1;
                    settings.productTypeSet = true;
                    settings.microBType = 2;
                    settings.microBActive = true;
                    settings.usbCActive = false;
                } else if (index == 5) {
                    settings.productFamily = 1;
                    settings.productTypeSet = true;
                    settings.microBType = 3;
                    settings.microBActive = true;
                    settings.usbCActive = false;
                } else {
                    settings.productFamily = 2;
                    settings.productTypeSet = true;
                    settings.usbCType = 1;
                    settings.usbCActive = true;
                    settings.microBActive = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        productTypeSpinner = findViewById(R.id.spinner1);
        List<String> spinnerCollection;
        spinnerCollection = new ArrayList<>();
        spinnerCollection.add("USB-C Products, PT=1 (PR-Swap)");
        spinnerCollection.add("USB-C Products, PT=2 (Src-Cap)");
        spinnerCollection.add("Micro-B Products, PT=1 (S/NP)");
        spinnerCollection.add("Micro-B Products, PT=2 (O/WP)");
        spinnerCollection.add("Micro-B Products, PT=3 (O/NP)");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerCollection);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each spinner is filled, set to the entry that matches the current settings, given its
        // listener and hidden until developer mode shows it.
        productTypeSpinner.setAdapter(dataAdapter);
        int lcType = getProductTypeIndex();
        productTypeSpinner.setSelection(lcType - 1);
        // create the listener for the product type choice
        productTypeSpinner = findViewById(R.id.spinner1);
        productTypeSpinner.setOnItemSelectedListener(productTypeListener);
        productTypeSpinner.setVisibility(View.GONE);

        ethernetListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entry 1 keeps DHCP recovery on, entry 2 turns it off, and unknown positions fall
                // back to entry 1.
                int index = position + 1;
                settingsDirty = true;
                if (index == 1) {
                    settings.ethernetEnabled = 1;
                    settings.ethernetResetMode = 1;
                } else if (index == 2) {
                    settings.ethernetEnabled = 1;
                    settings.ethernetResetMode = 0;
                } else if (index == 3) {
                    // Entry 3 turns ethernet off but leaves ethernetResetMode at 1.
                    // getEthernetSpinnerIndex maps ethernetEnabled < 1 to entry 3 whatever
                    // ethernetResetMode is.
                    settings.ethernetEnabled = 0;
                    settings.ethernetResetMode = 1;
                } else {
                    settings.ethernetEnabled = 1;
                    settings.ethernetResetMode = 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        ethernetSpinner = findViewById(R.id.spinner2);
        List<String> spinnerCollection2;
        spinnerCollection2 = new ArrayList<>();
        spinnerCollection2.add("Ethernet + DHCP Recovery");
        spinnerCollection2.add("Ethernet, No DHCP Recovery");
        spinnerCollection2.add("Ethernet Disabled");
        ArrayAdapter<String> erAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerCollection2);
        erAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ethernetSpinner.setAdapter(erAdapter);
        lcType = getEthernetSpinnerIndex();
        ethernetSpinner.setSelection(lcType - 1);
        ethernetSpinner = findViewById(R.id.spinner2);
        ethernetSpinner.setOnItemSelectedListener(ethernetListener);
        ethernetSpinner.setVisibility(View.GONE);

        logSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every enabled entry sets debugLevel 12, entries 4 and 5 also turn toasts on, and
                // entries 3 and 5 permit the erase button.
                int index = position + 1;
                boolean brightnessRequirementsDetected = false;
                settingsDirty = true;
                if (index == 2) // enabled
                {
                    settings.debugLevel = 12;
                    settings.toastLevel = 0;
                    brightnessRequirementsDetected = true;
                    setEraseButtonPermitted(false);
                }
                else if (index == 3) // enabled w/erase
                {
                    settings.debugLevel = 12;
                    settings.toastLevel = 0;
                    brightnessRequirementsDetected = true;
                    setEraseButtonPermitted(true);
                }
                else if (index == 4) // enabled w/toast
                {
                    settings.debugLevel = 12;
                    settings.toastLevel = 1;
                    brightnessRequirementsDetected = true;
                    setEraseButtonPermitted(false);
                }
                else if (index == 5) // enabled w/erase, w/toast
                {
                    settings.debugLevel = 12;
                    settings.toastLevel = 1;
                    brightnessRequirementsDetected = true;
                    setEraseButtonPermitted(true);
                }
                else // index 1
                {
                    // Disabling logs sets toastLevel to 1 and logFileRate 1 with limit 0. With
                    // debugLevel 0, the keep-screen-on flag below is cleared.
                    settings.debugLevel = 0;
                    settings.toastLevel = 1;
                    settings.logFileRate = 1;
                    settings.logSizeLimit = 0;
                    setEraseButtonPermitted(false);
                }
                // Enabled logging needs a log rate of at least 1 and gets a size limit of 50 when
                // none is set.
                if (brightnessRequirementsDetected) {
                    if (settings.logFileRate == 0)
                        settings.logFileRate = 1;
                    if (settings.logSizeLimit == 0)
                        settings.logSizeLimit = 50;
                }
                // keep the screen on while logs and toasts are enabled
                if (settings.debugLevel >= 1 && settings.toastLevel >= 1) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    screenOnState = 1;
                }
                else
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    screenOnState = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        logSpinner = findViewById(R.id.spinner3);
        List<String> spinnerCollection3;
        spinnerCollection3 = new ArrayList<>();
        spinnerCollection3.add("Debug Logs Disabled");
        spinnerCollection3.add("Debug Logs Enabled");
        spinnerCollection3.add("Debug Logs Enabled (w/Erase)");
        spinnerCollection3.add("Debug Logs Enabled (w/T)");
        spinnerCollection3.add("Debug Logs Enabled (w/Erase, w/T)");
        ArrayAdapter<String> d3Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerCollection3);
        d3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logSpinner.setAdapter(d3Adapter);
        lcType = getLogSpinnerIndex();
        logSpinner.setSelection(lcType - 1);
        logSpinner = findViewById(R.id.spinner3);
        logSpinner.setOnItemSelectedListener(logSpinnerListener);
        logSpinner.setVisibility(View.GONE);

        thresholdSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entries 2 to 6 load fixed presets: 75/45, 70/65, 85/25 with stress 1, 85/25 with
                // stress 10, and 100/100 charge only.
                int index = position + 1;
                settingsDirty = true;
                if (index == 2) {
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.upperThreshold = 75;
                    settings.lowerThreshold = 45;
                    settings.stressLevel = 0;
                    settings.stressActive = false;
                    settings.chargeLimitEnabled = false;
                    settings.chargeSetting = 0;
                } else if (index == 3) {
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.upperThreshold = 70;
                    settings.lowerThreshold = 65;
                    settings.stressLevel = 0;
                    settings.stressActive = false;
                    settings.chargeLimitEnabled = false;
                    settings.chargeSetting = 0;
                } else if (index == 4) {
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.upperThreshold = 85;
                    settings.lowerThreshold = 25;
                    settings.stressLevel = 1;
                    settings.stressActive = true;
                    settings.chargeLimitEnabled = false;
                    settings.chargeSetting = 0;
                } else if (index == 5) {
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.upperThreshold = 85;
                    settings.lowerThreshold = 25;
                    settings.stressLevel = 10;
                    settings.stressActive = true;
                    settings.chargeLimitEnabled = false;
                    settings.chargeSetting = 0;
                } else if (index == 6) {
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.upperThreshold = 100;
                    settings.lowerThreshold = 100;
                    settings.stressLevel = 0;
                    settings.stressActive = false;
                    settings.chargeLimitEnabled = true;
                    settings.chargeSetting = 1;
                } else {
                    // Entry 1 keeps the current thresholds and only marks them user configured;
                    // the return skips the false write below.
                    settings.userThresholds = true;
                    settings.userConfigured = true;
                    settings.stressLevel = 0;
                    settings.stressActive = false;
                    settings.chargeLimitEnabled = true;
                    setThresholdsUserConfigured(true);
                    return;
                }
                // Fixed presets clear the preference, so getThresholdSelectionValue then finds the
                // entry from the stored thresholds.
                setThresholdsUserConfigured(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        thresholdSpinner = findViewById(R.id.spinner4);
        List<String> spinnerCollection4;
        spinnerCollection4 = new ArrayList<>();
        spinnerCollection4.add("User Configured Thresholds");
        spinnerCollection4.add("Standard Operation (45/75)");
        spinnerCollection4.add("Standard Operation (65/70)");
        spinnerCollection4.add("Stress Test (1 minute)");
        spinnerCollection4.add("Stress Test (10 minutes)");
        spinnerCollection4.add("Charge Only");
        ArrayAdapter<String> d4Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerCollection4);
        d4Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thresholdSpinner.setAdapter(d4Adapter);
        // Same rule as getThresholdSelectionValue: with the preference true the first entry is
        // chosen without looking at the thresholds.
        if (prefs.getBoolean("user_configured_thresholds_in_developer_mode", true)) {
            lcType = 1;
        } else {
            lcType = getThresholdSelectionValue();
        }
        thresholdSpinner.setSelection(lcType - 1);
        thresholdSpinner = findViewById(R.id.spinner4);
        thresholdSpinner.setOnItemSelectedListener(thresholdSpinnerListener);
        thresholdSpinner.setVisibility(View.GONE);

        fullLevelSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int index = position + 1;
                settingsDirty = true;
                settings.hasPermitFullLevel = true;
                // Entry 1 (Limit Full Level) maps to fullChargeEnabled 0 and entry 2 to 1.
                // refreshSpinners uses the reverse mapping.
                settings.fullChargeEnabled = (index == 1 ? 0 : 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        fullLevelSpinner = findViewById(R.id.spinner5);
        List<String> spinnerCollection5;
        spinnerCollection5 = new ArrayList<>();
        spinnerCollection5.add("Limit Full Level");
        spinnerCollection5.add("Permit Full Level");
        ArrayAdapter<String> d5Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerCollection5);
        d5Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fullLevelSpinner.setAdapter(d5Adapter);
        fullLevelSpinner.setSelection(((settings.fullChargeEnabled == 0) ? 1 : 2) - 1);
        fullLevelSpinner = findViewById(R.id.spinner5);
        fullLevelSpinner.setOnItemSelectedListener(fullLevelSpinnerListener);
        fullLevelSpinner.setVisibility(View.GONE);

        // remove erase button if no file exists
        if (!hasLogFile())
            deleteLogButton.setVisibility(View.GONE);

        // Attach and detach broadcasts for all USB devices arrive in usbAttachReceiver, which acts
        // only on the controller's ids.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(this, usbAttachReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); // --> register usb connect and disconnect events

        // shutdown receiver filter for broadcast and local actions
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.velvanix.android.ltm.SHUTDOWN");
        ContextCompat.registerReceiver(this, shutdownReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); // --> register service shutdown events

        // usb permission requests
        usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.velvanix.android.ltm_app5xx.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter2 = new IntentFilter("com.velvanix.android.ltm_app5xx.USB_PERMISSION");
        ContextCompat.registerReceiver(this, usbPermissionReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The registered serial has to be loaded before the first scan, or nothing could match.
        lavaSerialNumber = prefs.getString("pref_ltm_uart_serial_number", "");
        scanUsbDevices(1027, 24577, false);
        if (settings.debugLevel >= 1) {
            String msg = "LTM - acme uart s/n=" + lavaSerialNumber + " hash=" + uartHash;
            logger.writeEntry(msg);
        }

        // The controller is created after the scan so it starts with the registered serial and the
        // matched device's hash.
        controller = new LtmController(appContext, messageHandler, appVersion);
        controller.setStatus(lavaSerialNumber, uartHash);
        if (settings.debugLevel >= 11)
        {
            controller.logUsbDevices("LTM - ");
        }
        if (settings.debugLevel >= 1)
            logger.writeEntry("LTM - LTM has started");
        String msg = "LTM has started.";
        // Two or more UARTs report a conflict; one UART with uartHash 0 (no serial matched)
        // reports unregistered hardware; otherwise a plain start message.
        if (uartCount >= 2)
            msg = "SYSTEM CONFLICT - UNEXPECTED SERIAL DEVICE.";
        else if (uartCount == 1 && uartHash == 0)
            msg = "THE ACME HARDWARE HAS NOT BEEN REGISTERED.";
        statusView.addLine(msg);

        if (controllerThread != null)
        {
            controllerThread.interrupt();
            controllerThread = null;
        }
        if (settings.debugLevel >= 1)
        {
            try
            {
                logger.writeEntry("LTM - BPH START");
            }
            catch (Exception ignored)
            {
            }
        }
        // The worker gets this activity and runs until stopBackgroundWork interrupts it.
        controllerThread = new Thread(new BphWorker(this));
        controllerThread.start();

        // corner areas for the developer mode tap sequence
        int screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = appContext.getSystemService(WindowManager.class).getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        // Fixes the bottom-right square; on a 1080x1920 screen it spans x 680..1080 and y
        // 1520..1920.
        tapAreaBottom = screenHeight;
        tapAreaLeft = (screenWidth - tapAreaSize);
        tapAreaTop = (screenHeight - tapAreaSize);

        Log.d("ltm-app", "dev value " + prefs.getBoolean("developer_mode", false));

        updateSpinnerVisibility();
        // Without a config, a dialog with resultCode 101 points the user to SettingsActivity;
        // showNow adds it at once instead of queuing it.
        if (configManager.isConfigPresent())
        {
            noConfigPresent = false;
        }
        else
        {
            statusView.addLine("No LTM configuration present, therefore protection features cannot run.");
            noConfigPresent = true;
            InstructionFragment messageDialog = new InstructionFragment();
            messageDialog.resultCode = 101;
            messageDialog.message = getString(R.string.msg_no_config_at_start_instruction);
            messageDialog.title = getString(R.string.msg_title_no_config_at_start_instruction);
            messageDialog.showNow(getSupportFragmentManager(), "Message");
        }

        // footer view text added here
        int orientation = getResources().getConfiguration().orientation;
        footerView = findViewById(R.id.textViewFooter);
        footerView.setText(Html.fromHtml(orientation == Configuration.ORIENTATION_LANDSCAPE ?
                getString(R.string.mkt_info_ws) : getString(R.string.mkt_info_ns), Html.FROM_HTML_MODE_LEGACY));

        // restore the stored removal counter
        try {
            uartRemovalCount = prefs.getInt("pref_uart_removal_count", 0);
            uartRemovalTime = prefs.getLong("pref_uart_removal_time", 0);
            // A stored removal count makes the first poll tick print the removal line.
            if (uartRemovalCount > 0)
            {
                uartRemoved = true;
                uartChanged = true;
            }
            // A board device with at least one UART also triggers a first UART report.
            if (controller.hasBoardDevice() && uartCount >= 1)
                uartChanged = true;
        } catch (Exception ex) { }
        nextRestartTime = System.currentTimeMillis() + 12*3600*1000;
        // Posts the started notification now that the controller and uartCount are known.
        showStartedNotification();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Picks the footer text for the new orientation.
        footerView = findViewById(R.id.textViewFooter);
        footerView.setText(Html.fromHtml(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                getString(R.string.mkt_info_ws) : getString(R.string.mkt_info_ns), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void onDestroy()
    {
        if (settings.debugLevel >= 12)
            logger.writeEntry("LTM-LC onDestroy");
        // stopBackgroundWork doesn't unregister the shutdown receiver, so it is done here first.
        try {
            unregisterReceiver(shutdownReceiver);
        } catch (Exception ignored) {}
        stopBackgroundWork();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (settings.debugLevel >= 12)
            logger.writeEntry("LTM-LC onPause");
        // The poll only runs while the activity is resumed; onResume starts a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A translucent start whose storage permission was granted goes to the back and starts no
        // poll timer, so the status text isn't refreshed.
        if (moveToBackOnStart) {
            if (storagePermissionGranted) {
                moveTaskToBack(true);
            }
        } else {
            try {
                if (timer == null) {
                    timer = new Timer();
                    // Starts at once and repeats every 1000 ms; the Timer thread only posts
                    // pollRunnable to the main thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            uiHandler.post(pollRunnable);
                        }
                    }, 0, 1000);
                }
            } catch (Exception ex) {
                logger.writeEntry("LTM-LC onResume - e=" + ex);
            }
        }
        // From the second resume on, as after returning from SettingsActivity, settings are read
        // from the config again and shown in the spinners.
        if (resumedOnce) {
            if (configManager.loadConfig())
                settings.copyFrom(configManager.config);
            boolean devMode = prefs.getBoolean("developer_mode", false);
            if (devMode)
                refreshSpinners();
        }
        boolean devMode = prefs.getBoolean("developer_mode", false);
        // The keep-screen-on flag follows the log and toast settings, but only in developer mode
        // and not for translucent starts.
        if (devMode && !translucentLaunch) {
            if (settings.debugLevel >= 1 && settings.toastLevel >= 1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenOnState = 1;
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenOnState = 0;
            }
        }
        if (settings.debugLevel >= 12) {
            if (moveToBackOnStart)
                logger.writeEntry("LTM-LC onResume - h, hbi=" + resumedOnce + " sos=" + screenOnState);
            else
                logger.writeEntry("LTM-LC onResume - g, hbi=" + resumedOnce + " sos=" + screenOnState);
        }
        resumedOnce = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (settings.debugLevel >= 12)
            logger.writeEntry("LTM-LC onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (settings.debugLevel >= 12)
            logger.writeEntry("LTM-LC onStop");
    }

    // a translucent launch that restarts within 1 to 3 seconds of the previous restart finishes itself
    @Override
    public void onRestart()
    {
        super.onRestart();
        // Whole seconds of wall-clock time; the gap to the previous restart decides whether a
        // translucent start ends itself.
        long secs = (System.currentTimeMillis() / 1000);
        int eCode = 1;
        int freq = 0;
        try
        {
            if (lastRestartSeconds != 0)
            {
                if (translucentLaunch)
                {
                    freq = (int)(secs - lastRestartSeconds);
                    // For example a previous restart at second 100 and this one at 102 gives freq
                    // 2, which finishes the task; a gap of 0 or more than 3 only records eCode 4.
                    if (freq >= 1 && freq <= 3)
                    {
                        stopBackgroundWork();
                        prefsEditor.putBoolean("returnToTranslucentTheme", false);
                        prefsEditor.commit();
                        // eCode stays 1 for the first restart or a non-translucent start; 3 means
                        // the task was finished.
                        eCode = 3;
                        finishAndRemoveTask();
                    }
                    else
                        eCode = 4;
                }
            }
            if (settings.debugLevel >= 12)
                logger.writeEntry("LTM-LC onRestart " + eCode);
        }
        catch (Exception ex)
        {
        }
        // Recorded on every restart, so each gap is measured from the one before.
        lastRestartSeconds = secs;
    } // onRestart

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission in the request is handled on its own: a rationale case asks again, a
        // grant rechecks through requestStoragePermission.
        for (String requestType : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestType))
                requestStoragePermission(appContext);
            else {
                try {
                    if (ContextCompat.checkSelfPermission(this, requestType) == PackageManager.PERMISSION_GRANTED)
                        requestStoragePermission(appContext);
                    else {
                        // permission refused for good: reset the app data
                        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        am.clearApplicationUserData();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void requestStoragePermission(Context appContext) {
        try {
            // Cleared first so the flag only reflects the result of this check.
            storagePermissionGranted = false;
            boolean writeGranted = true, readGranted;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                writeGranted = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }
            readGranted = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            // With both grants, a translucent start goes to the back and the config is reloaded
            // below.
            if (writeGranted && readGranted) {
                storagePermissionGranted = true;
                if (moveToBackOnStart) {
                    moveTaskToBack(true);
                }
            } else {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String[] requestListPreScoped = {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    // Request code 200 for both lists; the answer arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, requestListPreScoped, 200);
                } else {
                    String[] requestListScoped = {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    ActivityCompat.requestPermissions(this, requestListScoped, 200);
                }
            }
            if (storagePermissionGranted)
                reloadConfig();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.overflow_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.overflowItem1:
                InstructionFragment messageDialog = new InstructionFragment();
                // The about dialog has no resultCode.
                messageDialog.message = "The " + getString(R.string.app_name_fuller) + " v" + appVersion + " " + getString(R.string.about_ltm);
                messageDialog.title = getString(R.string.btnHelp);
                messageDialog.show(getSupportFragmentManager(), "about_ltm");
                handled = true;
                break;
            case R.id.overflowItem2:
                PrivacyPolicyFragment privacyPolicyDialog = new PrivacyPolicyFragment();
                privacyPolicyDialog.show(getSupportFragmentManager(), "Privacy Policy");
                handled = true;
                break;
            case R.id.overflowItem3:
                // restart the app in the background with the translucent theme
                if (settings.debugLevel >= 10) {
                    logger.writeEntry("LTM - FORCE TO BACKGROUND");
                }
                stopBackgroundWork();
                prefsEditor.putBoolean("returnToTranslucentTheme", true);
                prefsEditor.commit();
                finishAndRemoveTask();
                Intent im = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                appContext.startActivity(im);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void readControllerInfo(int requestMode)
    {
        // tell this class the request is in progress
        this.requestMode = requestMode;

        if (requestMode >= 2)
        {
            statusView.addLine("Reading controller information...");
        }

        // Status is reset and busy set before the thread starts, so the poll can't report a result
        // left from an earlier read.
        controllerReadStatus = 0;
        controllerReadBusy = 1; // in progress

        // read on a separate thread; the poll runnable reports the result
        Thread localThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The read holds the controller lock, so it waits for any other holder and they
                // wait for it.
                synchronized (controller)
                {
                    try
                    {
                        controllerReadStatus = controller.getBoardInfo();
                        String miscInfo;
                        // With pair counts available, a non-zero count A or B gives "enabled";
                        // both zero, or no pair counts at all, gives "disabled".
                        if ((BoardLink.hasPairCounts ? BoardLink.pairCountA : 0) == 0)
                        {
                            if ((BoardLink.hasPairCounts ? BoardLink.pairCountB : 0) == 0)
                                miscInfo = "disabled";
                            else
                                miscInfo = "enabled";
                        }
                        else
                            miscInfo = "enabled";
                        recoveryTimeoutStatus = miscInfo;
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Cleared outside the lock and even when getBoardInfo threw; then status is still
                // 0 and the poll reports the controller as not connected.
                controllerReadBusy = 0; // complete
            }
        });
        localThread.start();
    }

    public final void setEraseButtonPermitted(boolean enabled)
    {
        // Read by getLogSpinnerIndex, the poll and leaveRecoveryMode.
        prefsEditor.putBoolean("permit_debug_log_erase_button", enabled);
        prefsEditor.commit();
    }

    public final boolean isEraseButtonPermitted()
    {
    	// Defaults to false, so the erase button stays hidden until a log entry with erase is
    	// chosen.
    	return prefs.getBoolean("permit_debug_log_erase_button", false);
    }

    // checks for config updates and applies the current config
    public final void reloadConfig()
    {
        try
        {
            // An external file newer than the internal config is copied in first, so loadConfig
            // reads the newer file. When loadConfig fails, settings keep their values.
            loadUpdate();
            if (configManager.loadConfig())
            {
                settings.copyFrom(configManager.config);
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void loadUpdate() {
        // Called on every poll tick and from reloadConfig. An external LTM_CFG.txt in
        // Download or Contents with no remembered Uri for that folder starts SettingsActivity,
        // provided a config is present. Otherwise an external file newer than the internal config
        // is copied over it.
        try {
            // && binds tighter than ||: either folder holding LTM_CFG.txt with no remembered Uri
            // for that folder is enough, and then no copy is made on this call.
            if (prefs.getString("lastDownloadUri", "").equals("") && downloadCfg.exists()
                    || prefs.getString("lastContentsUri", "").equals("") && contentsCfg.exists()) {
                if (configManager.isConfigPresent()) {
                    Log.d("ltm-app", "content or download file exists");
                    if (settings.debugLevel >= 12)
                        logger.writeEntry("LTM-LC SettingsActivity - launch #1");
                    Intent intent = new Intent(appContext, SettingsActivity.class);
                    startActivity(intent);
                }
            } else {
                if (!prefs.getString("lastDownloadUri", "").equals("")) {
                    if (downloadCfg.exists()) {
                        long downloadLastModified;
                        try {
                            // The timestamp is read from a path built four folders above the
                            // config folder, the same root as storageRoot.
                            File parentFile = configManager.getConfigDir().getParentFile().getParentFile().getParentFile().getParentFile();
                            downloadLastModified = new File(parentFile, "/Download/LTM_CFG.txt").lastModified();
                        } catch (Exception e) {
                            downloadLastModified = 0;
                        }
                        if (downloadLastModified > configManager.configLastModified()) {
                            Log.d("ltm-app", "download file has an update");
                            copyConfigFile(getExternalFilesDir(null) + "/LTM_CFG.txt", 0);
                            // A download update ends this call; the contents folder is checked on
                            // a later call.
                            return;
                        }
                    }
                }
                long contentLastModified = 0;
                if (!prefs.getString("lastContentsUri", "").equals("")) {
                    if (contentsCfg.exists()) {
                        try {
                            File parentFile = configManager.getConfigDir().getParentFile().getParentFile().getParentFile().getParentFile();
                            contentLastModified = new File(parentFile, "/Contents/LTM_CFG.txt").lastModified();
                        } catch (Exception e) {
                        }
                        // This only copies the file. In this class, the copied file reaches
                        // settings through reloadConfig or onResume.
                        if (contentLastModified > configManager.configLastModified()) {
                            Log.d("ltm-app", "content file has an update");
                            copyConfigFile(getExternalFilesDir(null)+ "/LTM_CFG.txt", 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ltm-app", "loadUpdate: "+e);
        }
    }

    public void updateSpinnerVisibility() {
        if (prefs.getBoolean("developer_mode", false) ) {
            // The spinners are set from the current settings before they become visible.
            refreshSpinners();
            productTypeSpinner.setVisibility(View.VISIBLE);
            ethernetSpinner.setVisibility(View.VISIBLE);
            logSpinner.setVisibility(View.VISIBLE);
            thresholdSpinner.setVisibility(View.VISIBLE);
            fullLevelSpinner.setVisibility(View.VISIBLE);
        } else {
            productTypeSpinner.setVisibility(View.GONE);
            ethernetSpinner.setVisibility(View.GONE);
            logSpinner.setVisibility(View.GONE);
            thresholdSpinner.setVisibility(View.GONE);
            fullLevelSpinner.setVisibility(View.GONE);
        }
    }

    // stores whether the thresholds come from the user configuration
    public final void setThresholdsUserConfigured(boolean userConfigured)
    {
        // commit writes synchronously, so a read right after sees the new value.
        prefsEditor.putBoolean("user_configured_thresholds_in_developer_mode", userConfigured);
        prefsEditor.commit();
    }

    public void showStartedNotification() {
        try {
            // Runs only with permitLtmIcon 1. The text adds one of: no configuration; the last
            // run time with charge phase and a current within -2500..2500 mA; controller detected;
            // or no controller.
            if (settings.permitLtmIcon == 1) {
                // add intent to enable the message brought up into foreground
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                String addstr = "";
                // Count of notifications posted by this instance.
                notificationCount += 1;
                if (configManager.configLastModified() == 0) {
                    addstr = ", no configuration";
                } else if (controller.hasBoardDevice() && uartCount >= 1) {
                    // This reads the board's lastRunTime directly, while the poll uses getRanTime.
                    if (controller.board.lastRunTime != 0) {
                        addstr = " @" + controller.formatTime(controller.board.lastRunTime);
                        if (controller.isCharging())
                            addstr += ", charging";
                        else
                            addstr += ", discharging";
                        long current = controller.readBatteryCurrent();
                        if (current != Integer.MIN_VALUE)
                            if (current <= 2500 && current >= -2500)
                                addstr += " " + current + " mA";
                    }
                    else {
                        addstr = ", controller detected";
                    }
                } else {
                    addstr = ", no controller";
                }

                CharSequence text;
                // The base text differs between a translucent start and a normal one.
                if (translucentLaunch)
                    text = getText(R.string.ltm_started_nc) + addstr;
                else
                    text = getText(R.string.ltm_started_wc) + addstr;

                CharSequence title = getText(R.string.app_name_fuller) + " v" + appVersion;
                // Tapping the notification opens MainActivity; FLAG_IMMUTABLE because nothing
                // needs to change the intent.
                PendingIntent pI = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "LTM APP");
                mBuilder.setSmallIcon(R.mipmap.ltm);
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(text);
                // The notification disappears when tapped; stopBackgroundWork also cancels it.
                mBuilder.setAutoCancel(true);
                mBuilder.setChannelId("LTM APP");
                mBuilder.setContentIntent(pI);

                Notification notification = mBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
    	} catch (Exception ex) {
        }
    }

    public final void stopBackgroundWork() {
        try {
            // The shutdown receiver stays registered here; onDestroy unregisters it on its own.
            unregisterReceiver(usbAttachReceiver);
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception e) {
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer = null;
        }

        try {
            if (controllerThread != null) {
                // Only interrupts the worker; how soon it ends depends on BphWorker.
                controllerThread.interrupt();
                controllerThread = null;
            }
        } catch (Exception ignored) {
        }

        try {
            // Waits for any thread holding link.uartBus before clearing the link state.
            BoardLink link = controller.board;
            synchronized (link.uartBus) {
                link.useNamedPort = false;
                link.portIndex = 0;
                link.portName = "";
                link.uartBus = null;
            }
        } catch (Exception ignored) {
        }

        try {
            // Removes the started notification along with any others the app posted.
            notificationManager.cancelAll();
        } catch (Exception ignored) {
        }
    }

    public static void logDebug(MainActivity instance, String msg) {
        try {
            // Static helper for code holding the activity; an exception, such as from a logger not
            // yet created, is dropped.
            instance.logger.writeEntry(msg);
        }
        catch (Exception e) {
        }
    }

    public static void showMessage(MainActivity instance, String msg) {
        try {
            Log.d("LTM", msg);
            // The message goes through messageHandler, so the toast is shown on the main thread
            // whichever thread calls this.
            Message msgMsg = Message.obtain();
            msgMsg.obj = msg;
            instance.messageHandler.sendMessage(msgMsg);
        }
        catch (Exception e) {
        }
    }
}
