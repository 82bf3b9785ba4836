/*
 * Exercises MainActivity's screen jobs under Robolectric on a 1080 by 1920 dp layout: the launch
 * dialog, title and notification; the poll's status text; clearing counts; exporting and erasing
 * logs; the hidden tap sequence; the overflow menu; config import from Download; shutdown; and the
 * storage and USB permission answers. launch builds the activity and stores both its controller
 * and the activity, which the other helpers and tearDown use. Clicks, dialog presses and poll
 * ticks each run the main looper afterwards, so posted work and dialog fragments are in place
 * before the assertions. The poll is driven by calling pollRunnable directly through tick instead
 * of through its timer. The static write, read and ftdi helpers are shared with BoardLinkTest.
 */
package com.velvanix.android.ltm_app5xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.config.TouchTimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The main screen's jobs, through MainActivity as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class MainActivityTest {
    /**
     * Default shared preferences of the Robolectric application; values put here before launch are
     * the ones the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so tearDown, the rotation and the pause-resume step can drive the lifecycle of the
     * activity built by launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void tearDown() {
        // Some tests finish the activity themselves, so tearDown only destroys one that is not
        // destroyed yet, and does nothing when no activity was launched.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    static File write(File file, String text) throws IOException {
        // Creates missing parent folders first, so paths such as Download/LTM_CFG.txt under the
        // storage root can be written.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    static String read(File file) throws IOException {
        // Decodes with the platform default charset, which doesn't matter here because all
        // compared texts are ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The app's own folder, where LTM_CFG.txt and both logs live. */
    private File appFile(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private void writeConfig() throws IOException {
        // A config with thresholds 75 and 45, so the launch finds a configuration present.
        write(appFile("LTM_CFG.txt"), "[LTM-START]\r\nbtty-upper-threshold=75\r\nbtty-lower-threshold=45\r\n[LTM-END]\r\n");
    }

    private void idle() {
        // Runs everything queued on the main looper, including dialog fragments that are being
        // added.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the poll as its timer does, n times. */
    private void tick(int n) {
        // Each call runs one poll pass on the test thread, and the looper is run once after all n
        // passes.
        for (int i = 0; i < n; i++)
            activity.pollRunnable.run();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog(String tag) {
        idle();
        // Dialogs are shown as fragments under a tag; if the tag is missing the lookup fails, with
        // the tag as the failure message.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) // the storage permission request
            next = shadowOf(activity).getNextStartedActivity();
        // Returns the class name of the next activity started with an explicit component, or null
        // when none is left.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void tap(int x, int y) {
        // Sends a single ACTION_DOWN at screen position x, y with both times set to 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void launchShowsTitleStatusLogAndNoConfigDialogLeadsToSettings() {
        launch();
        Toolbar bar = activity.findViewById(R.id.app_bar);
        assertEquals("ACME LTM", bar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleStatus1).getVisibility());
        // With no LTM_CFG.txt written, the log begins with the start line followed by the
        // no-config line.
        assertTrue(text(R.id.logview_id).startsWith("LTM has started.\nNo LTM configuration present"));
        AlertDialog d = dialog("Message");
        assertEquals(app.getString(R.string.msg_no_config_at_start_instruction), message(d));
        // The positive button of the no-config dialog starts SettingsActivity.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
        // a rotation keeps the activity and switches the footer
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier is delivered to the running activity, and assertSame confirms it
        // was not recreated.
        controller.configurationChange();
        assertSame(activity, controller.get());
        // In landscape the footer starts with the app name followed by a bullet.
        assertTrue(text(R.id.textViewFooter).startsWith("ACME LTM \u2022"));
    }

    // A requested translucent launch with a config present stays in the back, without the poll
    @Test
    public void requestedTranslucentLaunchRunsWithoutPoll() throws IOException {
        writeConfig();
        // The stored request for a translucent launch must be used up by the launch, as the false
        // read below checks.
        prefs.edit().putBoolean("returnToTranslucentTheme", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        assertTrue(activity.translucentLaunch);
        assertFalse(prefs.getBoolean("returnToTranslucentTheme", true));
        // No timer is made in this mode, so the poll never runs.
        assertNull(activity.timer);
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Notification id 1 carries the started text, which here reports running in the background
        // with no controller.
        String text = shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals("LTM started in the background, no controller", text);
    }

    @Test
    public void pollFillsTheStatus() throws IOException {
        // The sticky battery broadcast gives only level 80, which the status shows as a
        // percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        // Brightness 128 on the 0 to 255 scale is about 50.2%, shown as 50%.
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 128);
        // A ten-byte controller log, reported as debug=10 on the Log Size line.
        write(appFile("LTM_LOG.txt"), "0123456789");
        launch();
        // One poll pass fills textStatus1; with no USB device listed, it reports that the
        // controller was not detected.
        tick(1);
        String status = text(R.id.textStatus1);
        assertTrue(status, status.startsWith("Battery: level=80%"));
        assertTrue(status, status.contains("\nDisplay Brightness=50%\nCONTROLLER NOT DETECTED"));
        assertTrue(status, status.contains("\nLog Size: debug=10"));
    }

    @Test
    public void clearCountsEmptiesLogAndZeroesStoredCounts() {
        // The stored removal count of 4 and time of 99 are loaded into uartRemovalCount at launch.
        prefs.edit().putInt("pref_uart_removal_count", 4).putLong("pref_uart_removal_time", 99L).commit();
        launch();
        assertEquals(4, activity.uartRemovalCount);
        // btn1 empties the log view and sets the count in memory and both stored values to 0.
        click(R.id.btn1);
        assertEquals("", text(R.id.logview_id));
        assertEquals(0, activity.uartRemovalCount);
        assertEquals(0, prefs.getInt("pref_uart_removal_count", -1));
        assertEquals(0L, prefs.getLong("pref_uart_removal_time", -1));
    }

    /** Clicks Export, accepts the file list and picks entry 'location' of the folder choice. */
    private String export(int location) {
        click(R.id.btn2);
        AlertDialog request = dialog("Message");
        // The request dialog's text is returned so callers can check which files the export
        // offers.
        String files = message(request);
        press(request, DialogInterface.BUTTON_POSITIVE);
        // The folder choice is the latest plain AlertDialog, and its first item must be the
        // Download folder.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download folder", shadowOf(choice).getItems()[0].toString());
        // A negative location leaves nothing picked, which is the cancel case.
        if (location >= 0)
            shadowOf(choice).clickOnItem(location);
        // OKAY is pressed whatever was picked; entry 0 exports to Download at once, and entry 1
        // starts a folder picker the caller must answer.
        press(choice, DialogInterface.BUTTON_POSITIVE);
        return files;
    }

    /**
     * Fails unless the folder holds exactly one entry, the export folder made by a single export.
     */
    private static File onlyChild(File dir) {
        File[] children = dir.listFiles();
        assertEquals(1, children.length);
        return children[0];
    }

    @Test
    public void exportCopiesEachFileToDownloadOrPickedFolder() throws IOException {
        writeConfig();
        write(appFile("LAVA_LTM_LOG.txt"), "app line\n");
        write(appFile("LTM_LOG.txt"), "controller line\n");
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        launch();
        // The request lists the app log, the controller log and the config, in that order, each
        // followed by CR LF.
        assertEquals(app.getString(R.string.msg_file_export_request) + " - LAVA_LTM_LOG.txt\r\n - LTM_LOG.txt\r\n - LTM_CFG.txt\r\n", export(0));
        // The export makes one folder with an LTM_ prefix inside Download.
        File folder = onlyChild(download);
        assertTrue(folder.getName().startsWith("LTM_"));
        // Copied logs get CR LF line ends: "app line\n" becomes "app line\r\n".
        assertEquals("app line\r\n", read(new File(folder, "LAVA_LTM_LOG.txt")));
        assertEquals("controller line\r\n", read(new File(folder, "LTM_LOG.txt")));
        // For the config only its presence is checked.
        assertTrue(new File(folder, "LTM_CFG.txt").exists());
        assertEquals(app.getString(R.string.msg_file_export_result), message(dialog("Message")));
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);

        File picked = new File(app.getCacheDir(), "picked");
        picked.mkdirs();
        // PickedFolderProvider serves this cache folder as the tree returned to the picker's
        // caller.
        PickedFolderProvider.install(picked);
        export(1);
        // Picking entry 1 starts ACTION_OPEN_DOCUMENT_TREE for a result, and the test answers it
        // with the provider's tree Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PickedFolderProvider.treeUri()));
        idle();
        // The picked tree gets a single export folder with the same CR LF copies.
        folder = onlyChild(picked);
        assertEquals("controller line\r\n", read(new File(folder, "LTM_LOG.txt")));
        assertEquals("app line\r\n", read(new File(folder, "LAVA_LTM_LOG.txt")));
        assertEquals(app.getString(R.string.msg_file_export_result), message(dialog("Message")));
    }

    // A failed copy lists the files; closing that message with Back leads to the export's end message, for both targets.
    @Test
    public void failedExportListsFilesAndItsDismissalEndsTheExport() throws IOException {
        writeConfig();
        write(appFile("LTM_LOG.txt"), "controller line\n");
        launch(); // no Download folder: nothing can be written there
        export(0);
        AlertDialog failed = dialog("Message");
        // No app log was written, so the failure lists only the controller log and the config.
        assertEquals(app.getString(R.string.msg_file_export_fail) + " - LTM_LOG.txt\r\n - LTM_CFG.txt\r\n", message(failed));
        // Cancelling the failure message, as Back does, still leads to the export's result
        // message.
        failed.cancel();
        idle();
        assertEquals(app.getString(R.string.msg_file_export_result), message(dialog("Message")));
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);

        File picked = new File(app.getCacheDir(), "picked");
        picked.mkdirs();
        PickedFolderProvider.install(picked);
        // With failOpen set, the copy into the picked tree fails, and the failure lists the same
        // two files.
        PickedFolderProvider.failOpen = true;
        export(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(PickedFolderProvider.treeUri()));
        failed = dialog("Message");
        // Only the end of the failure text, the file list, is compared here.
        assertTrue(message(failed).endsWith(" - LTM_LOG.txt\r\n - LTM_CFG.txt\r\n"));
        failed.cancel();
        idle();
        assertEquals(app.getString(R.string.msg_file_export_result), message(dialog("Message")));
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);

        // A document that opens with no descriptor, and a tree where the export folder can't be made, fail the same way.
        File second = new File(app.getCacheDir(), "second");
        second.mkdirs();
        for (File tree : new File[] {second, new File(app.getCacheDir(), "missing")}) {
            PickedFolderProvider.install(tree);
            // The second pass uses a folder that was never created, so the export folder can't be
            // made in that tree.
            PickedFolderProvider.noDescriptor = true;
            export(1);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(PickedFolderProvider.treeUri()));
            failed = dialog("Message");
            // Each tree's name is the assertion message, so a failure shows which of the two trees
            // misbehaved.
            assertEquals(tree.getName(), app.getString(R.string.msg_file_export_fail) + " - LTM_LOG.txt\r\n - LTM_CFG.txt\r\n", message(failed));
            press(failed, DialogInterface.BUTTON_POSITIVE);
        }
    }

    // A cancelled picker, and OKAY with no location chosen, end in the cancel message.
    @Test
    public void exportWithoutLocationIsCancelled() throws IOException {
        writeConfig();
        launch();
        // Pressing OKAY with no entry picked gives a cancel message that names the missing
        // location.
        export(-1);
        assertEquals("The export was cancelled. No location to export files is selected.", message(dialog("Message")));
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        export(1);
        // The picker returns RESULT_CANCELED with no data, which gives msg_file_export_cancel.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msg_file_export_cancel), message(dialog("Message")));
    }

    @Test
    public void eraseButtonDeletesBothLogs() throws IOException {
        // The preference allows the erase button, which is visible after one poll pass.
        prefs.edit().putBoolean("permit_debug_log_erase_button", true).commit();
        File appLog = write(appFile("LAVA_LTM_LOG.txt"), "app line\n");
        File ltmLog = write(appFile("LTM_LOG.txt"), "controller line\n");
        launch();
        tick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn3).getVisibility());
        click(R.id.btn3);
        assertFalse(appLog.exists());
        assertFalse(ltmLog.exists());
        // After erasing, the button is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.btn3).getVisibility());
    }

    @Test
    public void settingsButtonWarnsThenOpensSettings() throws IOException {
        writeConfig();
        launch();
        click(R.id.btn4);
        AlertDialog d = dialog("Message");
        assertEquals(app.getString(R.string.initial_warning_text), message(d));
        // The warning also offers a negative button, and the positive one starts SettingsActivity.
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void tapSequenceShowsSpinnersAndPollSavesTheChoice() throws IOException {
        writeConfig();
        launch();
        // Five taps at the top left followed by one near the bottom right, inside tapAreaBottom,
        // turn developer mode on and show the spinners.
        for (int i = 0; i < 5; i++)
            tap(10, 10);
        tap(activity.screenWidth - 10, activity.tapAreaBottom - 10);
        assertTrue(prefs.getBoolean("developer_mode", false));
        Spinner thresholds = activity.findViewById(R.id.spinner4);
        assertEquals(View.VISIBLE, thresholds.getVisibility());
        tick(2); // the poll saves from its third tick on
        thresholds.setSelection(5); // Charge Only
        // Moves the main looper clock forward 100 ms so the posted selection handling runs before
        // the saving poll pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tick(1);
        // The Charge Only entry saves 100 as both thresholds in LTM_CFG.txt.
        String config = read(appFile("LTM_CFG.txt"));
        assertTrue(config, config.contains("btty-upper-threshold=100\r\n"));
        assertTrue(config, config.contains("btty-lower-threshold=100\r\n"));
    }

    // The sequence counts only five top-left taps then one bottom-right tap, all within the timer.
    @Test
    public void tapSequenceIsBrokenByStrayTapOrTimerAndTogglesBothWays() {
        launch();
        for (int i = 0; i < 5; i++)
            tap(10, 10);
        tap(540, 960); // neither corner
        // A bottom-right tap that comes after a stray tap doesn't complete the sequence.
        tap(1070, 1910);
        assertFalse(prefs.getBoolean("developer_mode", false));
        for (int i = 0; i < 5; i++)
            tap(10, 10);
        new TouchTimerTask(activity).run(); // the ten seconds are over
        // Running the timer task sets tapCount back to 0, so the bottom-right tap that follows
        // does nothing.
        assertEquals(0, activity.tapCount);
        tap(1070, 1910);
        assertFalse(prefs.getBoolean("developer_mode", false));
        // Two full sequences switch developer mode on and then off again, which also hides
        // spinner1.
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 5; i++)
                tap(10, 10);
            tap(1070, 1910);
        }
        assertFalse(prefs.getBoolean("developer_mode", false));
        assertEquals(View.GONE, activity.findViewById(R.id.spinner1).getVisibility());
    }

    @Test
    public void overflowMenuShowsAboutPrivacyAndForcesToBackground() throws IOException {
        writeConfig();
        launch();
        // The first two overflow items open dialogs tagged about_ltm and Privacy Policy.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.overflowItem1));
        assertTrue(message(dialog("about_ltm")).startsWith("The ACME LTM v1.0 app"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.overflowItem2));
        assertTrue(message(dialog("Privacy Policy")).startsWith("This app collects no personal data"));
        // The third item stores the translucent-launch request, finishes the activity and clears
        // controllerThread.
        shadowOf(activity).clickMenuItem(R.id.overflowItem3);
        assertTrue(prefs.getBoolean("returnToTranslucentTheme", false));
        assertTrue(activity.isFinishing());
        assertNull(activity.controllerThread);
    }

    @Test
    public void newConfigInDownloadOpensSettingsForImport() throws IOException {
        writeConfig();
        launch();
        // A config that appears in Download under storageRoot after launch is picked up by the
        // next poll pass, which starts SettingsActivity.
        write(new File(activity.storageRoot, "Download/LTM_CFG.txt"), "[LTM-START]\r\n[LTM-END]\r\n");
        tick(1);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    // A newer config in a folder whose Uri is remembered is copied over the app's own and applied.
    @Test
    public void newerRememberedDownloadConfigIsCopiedIn() throws IOException {
        writeConfig();
        // Four getParentFile steps climb from the app's files folder, under
        // Android/data/<package>, up to the storage root.
        File root = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().getParentFile();
        File download = new File(root, "Download/LTM_CFG.txt");
        // A file Uri to the Download config is stored as lastDownloadUri before launch.
        prefs.edit().putString("lastDownloadUri", Uri.fromFile(download).toString()).commit();
        launch();
        write(download, "[LTM-START]\r\nbtty-upper-threshold=80\r\n[LTM-END]\r\n");
        // Its modification time is set 10 s ahead so it counts as newer than the app's own file.
        download.setLastModified(System.currentTimeMillis() + 10_000);
        tick(1);
        // The copy has LF line ends where the source had CR LF.
        assertTrue(read(appFile("LTM_CFG.txt")).startsWith("[LTM-START]\nbtty-upper-threshold=80\n"));
        // Pausing and resuming makes the activity load the copied config into settings, so the
        // upper threshold reads 80.
        controller.pause().resume();
        assertEquals(80, activity.settings.upperThreshold);
    }

    @Test
    public void shutdownBroadcastStopsTheWork() throws InterruptedException {
        launch();
        Thread worker = activity.controllerThread; // still in its start-up wait
        // The shutdown action is sent only to the app's own package.
        app.sendBroadcast(new Intent("com.velvanix.android.ltm.SHUTDOWN").setPackage(app.getPackageName()));
        idle();
        // Waits up to 5 s for the worker thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // Shutdown also clears the worker and the timer and finishes the activity.
        assertNull(activity.controllerThread);
        assertNull(activity.timer);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startedNotificationIsPosted() {
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        // With no config written, the started notification says so.
        assertEquals("LTM started, no configuration", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification is posted on the LTM APP channel.
        assertEquals("LTM APP", n.getChannelId());
    }

    @Test
    public void storagePermissionResultGrantsOrClearsAppData() {
        launch();
        // The launch requests storage permission with request code 200, and it is not granted yet.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.storagePermissionGranted);
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denied answer clears the application's user data.
        activity.onRequestPermissionsResult(200, read, new int[]{PackageManager.PERMISSION_DENIED});
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the shadow grants the permission, a granted answer sets storagePermissionGranted.
        activity.onRequestPermissionsResult(200, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.storagePermissionGranted);
    }

    // An FTDI UART (1027/24577) with this serial number, as UsbManager lists it.
    public static UsbDevice ftdi(String serial) {
        // The serial reader stub returns the given serial to any package that asks; the device has
        // no configurations.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI", "FT232R", "6.00",
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    // The worker's refreshDevices asks once per attach for an unpermitted controller UART; the answer ends the wait.
    @Test
    public void attachedUartWithoutPermissionIsAskedForOnce() throws PendingIntent.CanceledException {
        launch();
        UsbManager usb = (UsbManager) app.getSystemService(Application.USB_SERVICE);
        UsbDevice device = ftdi("FT123456");
        // The device is listed without permission to use it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        // The attach broadcast is handled on the main looper, which the idle call runs.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        // refreshDevices finds the unpermitted controller UART and requests permission, leaving
        // usbPermissionPending set.
        activity.refreshDevices();
        assertTrue(activity.usbPermissionPending);
        // the system's answer, through the PendingIntent the request carried
        activity.usbPermissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertFalse(activity.usbPermissionPending);
        // A granted answer clears the pending flag and shows a toast.
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        // A second refreshDevices after the answer leaves usbPermissionPending false, so no new
        // request is pending.
        activity.refreshDevices();
        assertFalse(activity.usbPermissionPending);
    }
}
