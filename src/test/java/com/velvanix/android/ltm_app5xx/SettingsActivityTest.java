/*
 * Robolectric tests that drive SettingsActivity as a user would: open the root list, tap a header
 * to load a page, change preferences through clicks or the number and time picker dialogs, then
 * apply, go back or leave. Each test first writes an LTM_CFG.txt into the app's external files
 * folder with write, then opens the activity; the values loaded from that file become shared
 * preferences. After apply, ConfigManager reads the file back, which shows the round trip. The
 * static flags on SettingsActivity and its idle timer are shared state, reset before each test and
 * cancelled after it. ShadowLooper idling after every tap is what makes dialogs and fragment
 * changes appear before the assertions read them.
 */
package com.velvanix.android.ltm_app5xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

/** The settings screens as the app joins them: SettingsActivity, its pages, pickers and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Kept so a test can later drive lifecycle steps such as pause, stop, restart and resume on
     * the same activity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    /**
     * These statics outlive a single activity instance, so a value left by one test would change
     * the dialogs and the apply button in the next one.
     */
    @Before
    public void clearStatics() {
        SettingsActivity.unsavedInitialValues = false;
        SettingsActivity.hasUnsavedChanges = false;
        SettingsActivity.iniLoaded = false;
    }

    @After
    public void stopTimer() {
        // Cancelling here stops a pending close task from firing after the test ends.
        if (activity != null && activity.idleTimer != null) activity.idleTimer.cancel();
    }

    // ---- helpers ----

    private static File appFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "LTM_CFG.txt");
    }

    /**
     * Wraps the given lines in the start and end markers with CRLF endings, and always adds
     * btty-cycle-limit-on-start=2, so no file is ever empty. A key may itself contain "\r\n" to
     * pass several lines at once. Returns the file so a call can also be an argument.
     */
    private static File write(File file, String... keys) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("[LTM-START]\r\n");
            for (String k : keys) w.write(k + "\r\n");
            w.write("btty-cycle-limit-on-start=2\r\n[LTM-END]\r\n");
        }
        return file;
    }

    /** The storage root, as SettingsActivity finds it: four levels above the app's files folder. */
    private static File root() {
        // The path climbs files, then the package folder, then data, then Android, which leaves
        // the top of external storage where Download and LTM.ini sit.
        return RuntimeEnvironment.getApplication().getExternalFilesDir("").getParentFile().getParentFile().getParentFile().getParentFile();
    }

    private SettingsActivity open() {
        // setup runs create through resume and makes the activity visible.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Shows work posted during load, such as the not-found or picker-instruction dialogs,
        // before the test reads it.
        idle();
        return activity;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** Taps the root header whose fragment ends with name and returns the page it opens. */
    private PreferenceFragmentCompat openPage(String name) {
        PreferenceScreen root = ((PreferenceFragmentCompat) page()).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Headers name nested fragment classes, so matching on "$" + name avoids picking a
            // class whose name merely ends the same way.
            if (root.getPreference(i).getFragment().endsWith("$" + name)) {
                click(root.getPreference(i));
                // Returns null for a page that is not a preference page; callers such as the
                // preview test read page() directly instead.
                return page() instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) page() : null;
            }
        }
        // An unknown name fails the test instead of silently doing nothing.
        throw new AssertionError(name);
    }

    private Preference pref(String key) {
        return ((PreferenceFragmentCompat) page()).findPreference(key);
    }

    private static void click(Preference preference) {
        preference.performClick();
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(Dialog dialog, int which) {
        // Some dialogs here are framework AlertDialogs and others are appcompat ones; each type
        // has its own getButton.
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    private Fragment pickerDialog() {
        // Both picker dialogs are looked up by the "PreferenceDialog" tag.
        return activity.getSupportFragmentManager().findFragmentByTag("PreferenceDialog");
    }

    private void pickNumber(String key, int value) {
        click(pref(key));
        NumberPickerDialogFragmentCompat picker = (NumberPickerDialogFragmentCompat) pickerDialog();
        // The value goes straight into the picker widget, and the positive button then runs the
        // dialog's close path, where the page stores or refuses it.
        picker.numberPicker.setValue(value);
        press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void pickTime(String key, int hour, int minute) {
        click(pref(key));
        TimePickerDialogFragmentCompat picker = (TimePickerDialogFragmentCompat) pickerDialog();
        picker.timePicker.setHour(hour);
        picker.timePicker.setMinute(minute);
        press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private String str(int id) {
        return activity.getString(id);
    }

    // ---- jobs ----

    @Test
    public void s1_rootListsEveryScreenAndBackConfirmsUnsavedChanges() throws IOException {
        write(appFile(), "btty-upper-threshold=75");
        open();
        PreferenceScreen root = ((SettingsActivity.RootPreference) page()).getPreferenceScreen();
        int count = root.getPreferenceCount();
        // The root must list exactly ten headers.
        assertEquals(10, count);
        for (int i = 0; i < count; i++) {
            // The screen is read again on each pass, because going back may rebuild the root
            // fragment.
            Preference header = ((PreferenceFragmentCompat) page()).getPreferenceScreen().getPreference(i);
            click(header);
            assertEquals(header.getFragment(), page().getClass().getName());
            assertEquals(header.getTitle(), activity.getSupportActionBar().getTitle());
            // Back from an unchanged page returns to the root with no prompt.
            activity.onBackPressed();
            idle();
            assertTrue(page() instanceof SettingsActivity.RootPreference);
        }
        assertEquals(str(R.string.app_name_configuration), activity.getSupportActionBar().getTitle());

        openPage("EthernetPreferenceFragment");
        View frame = activity.findViewById(R.id.frameLayout);
        float dp = activity.getResources().getDisplayMetrics().density;
        // Padding is given in dp and truncated to whole pixels, e.g. density 1.5 gives 90 bottom
        // and 15 right.
        assertEquals((int) (60 * dp), frame.getPaddingBottom());
        assertEquals((int) (10 * dp), frame.getPaddingRight());
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());
        // The switch starts on, so one tap turns it off and marks the page changed, which shows
        // the apply button.
        click(pref("ethernet_enable"));
        assertFalse(prefs().getBoolean("ethernet_enable", true));
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(str(R.string.msg_unsaved_changes_exit), message(dialog()));
        // Confirming discards the edit: the switch reads true again and the apply button hides.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(page() instanceof SettingsActivity.RootPreference);
        assertTrue(prefs().getBoolean("ethernet_enable", false));
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());

        // On the root, up asks whether to exit, and confirming finishes the activity.
        activity.onSupportNavigateUp();
        idle();
        assertEquals(str(R.string.msg_exit), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void s3_batteryModulationSwitchAndUpperAboveLower() throws IOException {
        write(appFile(), "btty-upper-threshold=75", "btty-lower-threshold=45");
        open();
        openPage("BatteryModPreferenceFragment");
        // Switching modulation off pins both thresholds at 100 and the cycle limit at 0; switching
        // it on again restores 75 and 45 from the file.
        click(pref("battery_mod_activated"));
        assertEquals(str(R.string.msg_battery_mod_disabled), message(dialog()));
        assertEquals(100, prefs().getInt("battery_mod_upper_percent", 0));
        assertEquals(100, prefs().getInt("battery_mod_lower_percent", 0));
        assertEquals(0, prefs().getInt("battery_mod_cycle_limit", -1));
        assertEquals("100", pref("battery_mod_lower_percent").getSummary());
        click(pref("battery_mod_activated"));
        assertEquals(str(R.string.msg_battery_mod_enabled), message(dialog()));
        assertEquals(75, prefs().getInt("battery_mod_upper_percent", 0));
        assertEquals(45, prefs().getInt("battery_mod_lower_percent", 0));
        assertEquals(50, prefs().getInt("battery_mod_cycle_limit", 0));

        // 80 is above the upper value of 75, so it is refused with a message and 45 stays stored.
        pickNumber("battery_mod_lower_percent", 80);
        assertEquals(str(R.string.msg_battery_level_invalid_entry), message(dialog()));
        assertEquals(45, prefs().getInt("battery_mod_lower_percent", 0));
        // a refused value is not what the next check compares against
        pickNumber("battery_mod_upper_percent", 70);
        assertEquals(70, prefs().getInt("battery_mod_upper_percent", 0));
        pickNumber("battery_mod_lower_percent", 60);
        assertEquals(60, prefs().getInt("battery_mod_lower_percent", 0));
        assertEquals("60", pref("battery_mod_lower_percent").getSummary());
        // Equal values are refused too, so upper must stay strictly above lower: 60 against a
        // stored lower of 60 fails, and upper keeps 70.
        pickNumber("battery_mod_upper_percent", 60);
        assertEquals(str(R.string.msg_battery_level_invalid_entry), message(dialog()));
        assertEquals(70, prefs().getInt("battery_mod_upper_percent", 0));
        // 65 passes because it is checked against the stored upper of 70, not the refused 60.
        pickNumber("battery_mod_lower_percent", 65);
        assertEquals(65, prefs().getInt("battery_mod_lower_percent", 0));
    }

    /** Leaving a page with edits would discard them, so each page is applied before going back. */
    private void applyAndBack() {
        // Apply writes the file and clears the unsaved state, so the back press that follows gives
        // no discard prompt.
        activity.applyButton.performClick();
        idle();
        activity.onBackPressed();
        idle();
    }

    @Test
    public void s4_ethernetUsbTimeoutsAndDebugValuesReachTheIni() throws IOException {
        write(appFile(), "dhcp-recovery=1", "recovery-timeouts-enabled=0", "log-file-rate=0");
        open();
        openPage("EthernetPreferenceFragment");
        click(pref("ethernet_dhcp_mode"));
        ListView items = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        // Position 2 in the list dialog is stored as mode 2, which ConfigManager later reads as
        // ethernetResetMode.
        items.performItemClick(items, 2, 2);
        idle();
        applyAndBack();
        openPage("USBTimeoutsPreferenceFragment");
        // The file has recovery-timeouts-enabled=0, so one tap turns it on and 1 is written.
        click(pref("usb_permit_recover_timeouts"));
        applyAndBack();
        openPage("DebugPreferenceFragment");
        pickNumber("debug_log_file_rate", 30);
        applyAndBack();

        // A fresh ConfigManager reads only the file on disk, so these values prove that each
        // page's apply reached it.
        ConfigManager configManager = new ConfigManager(activity);
        assertTrue(configManager.loadConfig());
        assertEquals(2, configManager.config.ethernetResetMode);
        assertEquals(1, configManager.config.recoveryTimeoutsEnabled);
        assertEquals(30, configManager.config.logFileRate);
    }

    @Test
    public void s5_brightnessSwitchAndTimePicker() throws IOException {
        write(appFile(), "brightness-level1-time=-1", "brightness-level2-time=-1");
        open();
        openPage("BrightnessPreferenceFragment");
        // A time of -1 in the file shows as "N/A".
        assertEquals("N/A", pref("brightness_level_one_time").getSummary());
        // Turning the switch on fills in 1:00 and 6:00 as times and 15 and 85 as levels.
        click(pref("brightness_swap_enabled"));
        assertEquals(str(R.string.msg_brightness_management_enabled), message(dialog()));
        assertEquals("1:00", prefs().getString("brightness_level_one_time", ""));
        assertEquals("6:00", prefs().getString("brightness_level_two_time", ""));
        assertEquals(15, prefs().getInt("brightness_level_one_value", 0));
        assertEquals(85, prefs().getInt("brightness_level_two_value", 0));

        // The summary pads minutes to two digits but not hours, so 18 and 5 give "18:05" and 1
        // o'clock gives "1:00".
        pickTime("brightness_level_two_time", 18, 5);
        assertEquals("18:05", prefs().getString("brightness_level_two_time", ""));
        assertEquals("18:05", pref("brightness_level_two_time").getSummary());

        // Turning it off stores the time back as the string "-1" and the level as 0.
        click(pref("brightness_swap_enabled"));
        assertEquals(str(R.string.msg_brightness_management_disabled), message(dialog()));
        assertEquals("-1", prefs().getString("brightness_level_two_time", ""));
        assertEquals("N/A", pref("brightness_level_two_time").getSummary());
        assertEquals(0, prefs().getInt("brightness_level_one_value", -1));
    }

    @Test
    public void s6_hardwareResetSwitchAndTimePicker() throws IOException {
        write(appFile(), "hardware-reset-frequency=0");
        open();
        openPage("HardwareResetPreferenceFragment");
        // A frequency of 0 in the file means off; switching on sets 240, two times and behavior
        // "0", whose summary is the label "Soft reset".
        click(pref("hardware_reset_enabled"));
        assertEquals(str(R.string.msg_hardware_reset_enabled), message(dialog()));
        assertEquals(240, prefs().getInt("hardware_reset_frequency", 0));
        assertEquals("1:00", prefs().getString("hardware_reset_time_one", ""));
        assertEquals("2:00", prefs().getString("hardware_reset_time_two", ""));
        assertEquals("0", prefs().getString("hardware_reset_behavior", ""));
        assertEquals("240", pref("hardware_reset_frequency").getSummary());
        assertEquals("Soft reset", pref("hardware_reset_behavior").getSummary());

        pickTime("hardware_reset_time_one", 3, 30);
        assertEquals("3:30", prefs().getString("hardware_reset_time_one", ""));

        // Switching off stores frequency 0 and shows the times as "N/A".
        click(pref("hardware_reset_enabled"));
        assertEquals(str(R.string.msg_hardware_reset_disabled), message(dialog()));
        assertEquals(0, prefs().getInt("hardware_reset_frequency", -1));
        assertEquals("N/A", pref("hardware_reset_time_one").getSummary());
    }

    @Test
    public void s7_applyWritesConfigThatConfigManagerReads() throws IOException {
        write(appFile(), "btty-upper-threshold=75");
        open();
        openPage("BatteryModPreferenceFragment");
        // Changing one number is enough to mark the page unsaved and show apply.
        pickNumber("battery_mod_upper_percent", 90);
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());

        activity.applyButton.performClick();
        idle();
        assertEquals(str(R.string.msg_ini_file_generation_success), message(dialog()));
        assertEquals(View.INVISIBLE, activity.applyButton.getVisibility());
        assertFalse(SettingsActivity.hasUnsavedChanges);
        String text = new String(Files.readAllBytes(appFile().toPath()));
        // The written file must carry a stamp of the form yyyy-mm-dd,hh:mm:ss followed by CRLF;
        // (?s) lets .* match across lines.
        assertTrue(text, text.matches("(?s).*ltm-setup-rev=\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d\r\n.*"));
        ConfigManager configManager = new ConfigManager(activity);
        assertTrue(configManager.loadConfig());
        assertEquals(90, configManager.config.upperThreshold);
    }

    @Test
    public void s8_previewShowsTheIniText() throws IOException {
        write(appFile(), "btty-upper-threshold=80");
        // Comparing the modification time shows that opening the preview does not rewrite the
        // file.
        long written = appFile().lastModified();
        open();
        openPage("PreviewIni");
        String text = ((SettingsActivity.PreviewIni) page()).previewText.getText().toString();
        assertTrue(text, text.contains("[LTM-START]\r\n"));
        assertTrue(text, text.contains("btty-upper-threshold=80\r\n"));
        // The preview ends exactly at the end marker, with no trailing CRLF, though the file on
        // disk has one.
        assertTrue(text, text.endsWith("[LTM-END]"));
        assertEquals(written, appFile().lastModified());
    }

    @Test
    public void s9_resetToDefaultsAfterConfirm() throws IOException {
        // Reset keeps the product family and board type from the file ("1" and "3") while the
        // other values go back to defaults, such as 75 and Ethernet on.
        write(appFile(), "product-family=1", "board-type=3", "btty-upper-threshold=90", "permit-ethernet=0");
        open();
        openPage("DefaultsPreferenceFragment");
        click(pref("set_to_default"));
        assertEquals(str(R.string.msg_reset_to_defaults), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.msg_reset_to_defaults_success), message(dialog()));
        assertEquals(75, prefs().getInt("battery_mod_upper_percent", 0));
        assertTrue(prefs().getBoolean("ethernet_enable", false));
        assertEquals("3", prefs().getString("general_board_type", ""));
        assertEquals("1", prefs().getString("general_product_family", ""));
        // A reset counts as an unsaved change, so the apply button shows until the defaults are
        // written.
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
    }

    @Test
    public void s10_firstRunWithoutConfigLoadsDefaultsAndNeedsApply() {
        // With no file, defaults are loaded and shown as unsaved, and no idle timer is started.
        open();
        assertEquals(str(R.string.msg_ini_file_not_found), message(dialog()));
        assertEquals(75, prefs().getInt("battery_mod_upper_percent", 0));
        assertEquals("2", prefs().getString("general_product_family", ""));
        assertTrue(prefs().getString("header", "").startsWith("; Generated by "));
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
        assertNull(activity.idleTimer);

        activity.onBackPressed();
        idle();
        // Back gives the initial-values prompt here, not the ordinary unsaved-changes one, and the
        // activity stays open.
        assertEquals(str(R.string.msg_unsaved_initial_values_exit), message(dialog()));
        assertFalse(activity.isFinishing());

        // Apply creates the file and clears the initial-values flag.
        activity.applyButton.performClick();
        idle();
        assertTrue(appFile().exists());
        assertFalse(SettingsActivity.unsavedInitialValues);
    }

    /** Answers the picker's Uris with a display name: the last path segment. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Checks that the instruction dialog carries the expected text, confirms it, and returns the
     * open-document request it launched, which must be for text/plain.
     */
    private ShadowActivity.IntentForResult pickerAfterInstructions(String name) {
        assertEquals(name, message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("text/plain", started.intent.getType());
        return started;
    }

    private void pick(ShadowActivity.IntentForResult started, String name, File content) throws IOException {
        // Only the last segment varies, so the name decides the display name the activity sees,
        // while the bytes always come from content.
        Uri uri = Uri.parse("content://ltm.test.documents/document/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(content));
        Intent data = new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Delivers the result to the activity as if the user had picked this document, with read
        // and write grants set on the data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void s11_pickerImportsDownloadFileAndRefusesAnother() throws IOException {
        write(appFile(), "btty-upper-threshold=75");
        // Without this provider, a query for the display name on the picked Uri would find nothing
        // to answer it.
        Robolectric.buildContentProvider(Documents.class).create("ltm.test.documents");
        File download = new File(root(), "Download/LTM_CFG.txt");
        write(download, "btty-upper-threshold=85", "extra-key=7");
        open();
        // A Download copy of the file leads the activity to configLocation 1 and the Download
        // picker.
        assertEquals(1, activity.configLocation);

        ShadowActivity.IntentForResult started = pickerAfterInstructions(str(R.string.msg_download_txt_picker_instructions));
        // The content is valid, but a wrong display name is refused; dismissing the message starts
        // a new picker and leaves the activity open.
        pick(started, "other.txt", download);
        assertEquals(str(R.string.msg_wrong_download_file_selected), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertFalse(activity.isFinishing());

        // The right name finishes the activity, remembers the Uri and copies the file in whole, so
        // even the unknown extra-key line survives.
        pick(started, "LTM_CFG.txt", download);
        assertTrue(activity.isFinishing());
        assertEquals("content://ltm.test.documents/document/LTM_CFG.txt", prefs().getString("lastDownloadUri", ""));
        String text = new String(Files.readAllBytes(appFile().toPath()));
        assertTrue(text, text.contains("extra-key=7"));
        ConfigManager configManager = new ConfigManager(activity);
        configManager.loadConfig();
        assertEquals(85, configManager.config.upperThreshold);
    }

    @Test
    public void s12_helpTopicsAndAbout() throws IOException {
        write(appFile(), "btty-upper-threshold=75");
        open();
        // Each row gives the page, its help preference key, and the stem of the help_<stem>_body
        // string resource.
        String[][] topics = {
                {"GeneralPreferenceFragment", "general_help", "general"},
                {"BatteryModPreferenceFragment", "battery_mod_help", "battery_mod"},
                {"EthernetPreferenceFragment", "ethernet_help", "ethernet"},
                {"BrightnessPreferenceFragment", "brightness_help", "brightness"},
                {"HardwareResetPreferenceFragment", "hardware_reset_help", "hardware_reset"},
                {"USBTimeoutsPreferenceFragment", "usb_timeouts_help", "usb_timeouts"},
                {"DebugPreferenceFragment", "debug_help", "debug"},
                {"DefaultsPreferenceFragment", "defaults_help", "defaults"},
                {"AboutPreferenceFragment", "about_help", "about"}};
        for (String[] topic : topics) {
            openPage(topic[0]);
            click(pref(topic[1]));
            // The resource id is looked up by name at run time, e.g. stem "debug" gives
            // help_debug_body.
            int body = activity.getResources().getIdentifier("help_" + topic[2] + "_body", "string", activity.getPackageName());
            // The stem is the assertion message, so a failure names the topic.
            assertEquals(topic[2], str(body), message(dialog()));
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            activity.onBackPressed();
            idle();
        }
        openPage("AboutPreferenceFragment");
        assertEquals("1.0", pref("general_version_information").getSummary());
        click(pref("about_ltm_app"));
        assertEquals(str(R.string.about_ltm_app_text), message(dialog()));
        click(pref("about_privacy_policy"));
        // The privacy policy opens as a fragment tagged "Privacy Policy", not as a dialog.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Privacy Policy") instanceof PrivacyPolicyFragment);
    }

    @Test
    public void s13_closesAfterFiveMinutesWithoutTouch() throws Exception {
        write(appFile(), "btty-upper-threshold=75");
        open();
        Timer first = activity.idleTimer;
        assertNotNull(first);
        // Any touch replaces the timer, which restarts the idle countdown.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotSame(first, activity.idleTimer);

        // The Timer's queue is private to java.util (opened to the tests in the pom); run its task now.
        Object queue = field(Timer.class, "queue").get(activity.idleTimer);
        // The queue's array is used from index 1, so [1] holds the task due first.
        TimerTask task = ((TimerTask[]) field(queue.getClass(), "queue").get(queue))[1];
        long due = (long) field(TimerTask.class, "nextExecutionTime").get(task);
        long delay = due - System.currentTimeMillis();
        // Five minutes is 300000 ms; the lower bound leaves 10 s for time passed between
        // scheduling and this check.
        assertTrue(Long.toString(delay), delay > 290000 && delay <= 300000);
        assertFalse(activity.isFinishing());
        // Running the task on the test thread closes the activity without waiting five minutes.
        task.run();
        assertTrue(activity.isFinishing());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // ---- rules the jobs rest on ----

    @Test
    public void configTimesAndSwitchesBecomePrefs() throws IOException {
        // Time strings are copied as written; a frequency of 0 turns hardware reset off even
        // though a time is given, and hardware-reset-time-1=3 becomes "3:00".
        write(appFile(), "brightness-level1-time=9:05", "brightness-level2-time=21:30", "hardware-reset-frequency=0",
                "hardware-reset-time-1=3", "hardware-reset-action=3", "no-btty-modulation=1", "dhcp-recovery=2");
        open();
        assertTrue(prefs().getBoolean("brightness_swap_enabled", false));
        assertEquals("9:05", prefs().getString("brightness_level_one_time", ""));
        assertEquals("21:30", prefs().getString("brightness_level_two_time", ""));
        assertFalse(prefs().getBoolean("hardware_reset_enabled", true));
        assertEquals("3:00", prefs().getString("hardware_reset_time_one", ""));
        // Action 3 in the file is stored as behavior "1".
        assertEquals("1", prefs().getString("hardware_reset_behavior", ""));
        // no-btty-modulation=1 turns the modulation switch off.
        assertFalse(prefs().getBoolean("battery_mod_activated", true));
        assertEquals("2", prefs().getString("ethernet_dhcp_mode", ""));
        openPage("BrightnessPreferenceFragment");
        assertEquals("9:05", pref("brightness_level_one_time").getSummary());

        write(appFile(), "brightness-level1-time=9:05", "brightness-level2-time=-1");
        // Loading again over a changed file updates prefs already set: a level-two time of -1
        // turns the swap off, while the level-one time is still copied.
        activity.loadIni();
        assertFalse(prefs().getBoolean("brightness_swap_enabled", true));
        assertEquals("9:05", prefs().getString("brightness_level_one_time", ""));
    }

    @Test
    public void iniTextKeepsUnknownKeysAndRewritesKnownOnes() throws IOException {
        String[] kept = {"configuration=lab", "keep-alive-timeout=30", "power-watchdog-timeout=5", "encourage-night-charging=1",
                "uph-package-1=com.example.one", "uph-vid-1=1027", "uph-extended-support=5"};
        // The kept lines are joined into one argument; Foo-Bar is written with spaces around the
        // key and value to show that both are trimmed.
        write(appFile(), " Foo-Bar = 3 ", "btty-upper-threshold=80", "ltm-setup-rev=old", String.join("\r\n", kept));
        open();
        String text = activity.buildIniText();
        // Unknown keys come out as key=value between CRLFs, in the case they were written in.
        assertTrue(text, text.contains("\r\nFoo-Bar=3\r\n"));
        for (String line : kept)
            assertTrue(line, text.contains("\r\n" + line + "\r\n"));
        // Known keys are written once, so a value read from the file is not repeated and the old
        // ltm-setup-rev is replaced, not added to.
        assertEquals(text.indexOf("btty-upper-threshold="), text.lastIndexOf("btty-upper-threshold="));
        assertTrue(text, text.contains("btty-upper-threshold=80\r\n"));
        assertEquals(text.indexOf("ltm-setup-rev="), text.lastIndexOf("ltm-setup-rev="));
    }

    @Test
    public void generalPageSwapsProtectionListsAndHelpListStoresTap() throws IOException {
        // Product family 1 shows the board type list and hides the battery protection list.
        write(appFile(), "product-family=1", "board-type=1");
        open();
        openPage("GeneralPreferenceFragment");
        assertNotNull(pref("general_board_type"));
        assertNull(pref("general_battery_protection_type"));
        assertEquals("PT=1 (S/NP)", pref("general_board_type").getSummary());

        click(pref("general_board_type"));
        Dialog list = dialog();
        // The list dialog's neutral button is the help button.
        assertEquals(str(R.string.board_type_help_button_string),
                ((androidx.appcompat.app.AlertDialog) list).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ListView items = ((androidx.appcompat.app.AlertDialog) list).getListView();
        // Tapping position 2 stores "3" and sets the summary to its label.
        items.performItemClick(items, 2, 2);
        idle();
        assertEquals("3", prefs().getString("general_board_type", ""));
        assertEquals("PT=3 (O/NP)", pref("general_board_type").getSummary());

        // Calling the change listener directly swaps which list is shown without opening the
        // family dialog.
        pref("general_product_family").callChangeListener("2");
        assertNull(pref("general_board_type"));
        assertNotNull(pref("general_battery_protection_type"));
        assertEquals("2", prefs().getString("general_product_family", ""));
    }

    @Test
    public void leavingClosesSettingsUnlessPickerIsPendingAndRootIniCanBeDeclined() throws IOException {
        write(appFile(), "btty-upper-threshold=75");
        open();
        // Stopping with no picker pending finishes the activity.
        controller.pause().stop();
        assertTrue(activity.isFinishing());

        appFile().delete();
        // With no app file, an LTM.ini at the storage root leads to configLocation 3 and the ini
        // picker instructions, even though a Download Uri is remembered.
        write(new File(root(), "LTM.ini"), "btty-upper-threshold=85");
        Uri downloadUri = Uri.parse("content://ltm.test.documents/document/LTM_CFG.txt");
        prefs().edit().putString("lastDownloadUri", downloadUri.toString()).commit();
        open();
        assertEquals(3, activity.configLocation);
        assertEquals(str(R.string.msg_ini_picker_instructions), message(dialog()));
        // While the instruction dialog is up, stopping leaves the activity open.
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        // Declining sets configLocation to 0.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, activity.configLocation);
        // Applying after the refusal writes the settings and leaves LTM.ini alone; the remembered Download file is not copied in.
        File download = write(new File(root(), "Download/old.txt"), "btty-upper-threshold=85");
        // The remembered Uri now serves content with 85, so finding 75 after apply shows nothing
        // was read from it.
        shadowOf(activity.getContentResolver()).registerInputStream(downloadUri, new FileInputStream(download));
        // The activity was stopped but not finished, so it is restarted before apply is pressed.
        controller.restart().resume();
        activity.applyButton.performClick();
        idle();
        String text = new String(Files.readAllBytes(appFile().toPath()));
        assertTrue(text, text.contains("btty-upper-threshold=75\r\n"));
        assertTrue(new File(root(), "LTM.ini").exists());
    }
}
