/*
 * Keeps the app's LTM_CFG.txt key=value file and the default SharedPreferences in step, with
 * nested preference screens editing those preferences. On start it may offer to import an LTM.ini
 * at the storage root, or an LTM_CFG.txt in Download or Contents. Dialog result 201 opens the
 * document picker, whose callback brings the pick into the app file through copyConfigFile,
 * loadIni and writeIniFile. loadIni fills preferences from ConfigManager via SettingsState, and
 * buildIniText turns preferences back into file text. Any preference change shows the apply
 * button, and a five-minute idle timer, restarted by each touch, finishes the activity.
 */
package com.velvanix.android.ltm_app5xx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.config.ConfigManager;
import app.config.ApplyButtonClickListener;
import app.config.WrongDownloadFileClickListener;
import app.config.WrongContentsFileClickListener;
import app.config.WrongRootFileClickListener;
import app.config.SettingsState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts every settings screen in R.id.frameLayout and receives InstructionFragment results through
 * onResult. Most of its state is in public fields, several of them static, which the nested
 * fragments and listeners read through the static instance field. So onCreate must have run before
 * any fragment or listener calls back into it.
 */
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, InstructionFragment.InstructionListener {

    public static boolean debugFlag;

    /**
     * Tag shared by every Log.d call in this class.
     */
    public static String logTag = "ltm-app";

    /**
     * Same manager as getSupportFragmentManager(), cached in onCreate. Screen navigation and
     * back-stack checks use this field.
     */
    public FragmentManager fragmentManager;

    /**
     * The app's own config file, LTM_CFG.txt in the app-specific external files directory. Whether
     * it exists decides if the idle timer starts, if buildIniText carries over extra lines, and if
     * loadIni writes defaults.
     */
    public File iniFile;
    /**
     * File views of the three fixed import locations under externalRoot, built in onCreate. Only
     * exists() and lastModified() are called on them; the contents are read through the picked
     * content Uris instead.
     */
    public File downloadFile;
    public File contentsFile;
    public File rootIniFile;
    /**
     * Four parent levels above the app's external files directory. On the standard
     * .../Android/data/<package>/files layout this is the root of that storage volume.
     */
    public File externalRoot;

    /**
     * Content Uris returned by the document picker, one per location; copyConfigFile reads from
     * the one that configLocation selects. The Download and Contents Uris are restored from saved
     * preferences in onCreate, while rootFileUri is only set by a pick in the current activity.
     */
    public Uri downloadFileUri;
    public Uri contentsFileUri;
    public Uri rootFileUri;

    /**
     * Plain path strings parsed as Uris with no scheme. They serve as the picker's start location
     * and as the path text for the File objects.
     */
    public Uri defaultDownloadUri;
    public Uri defaultContentsUri;
    public Uri defaultRootUri;

    /**
     * Static, so it outlives a recreated activity. It is set when no config file was found and
     * defaults went into preferences. While it is set, onCreate shows the apply button, and the
     * root-level up action shows a different message instead of the exit prompt. Writing or
     * copying a file clears it.
     */
    public static boolean unsavedInitialValues;

    /**
     * Set by PrefChangeListener and resetToDefaults, and cleared at the end of a successful
     * loadIni. When it is set, going up from a sub-screen asks first (result 204) instead of
     * popping at once.
     */
    public static boolean hasUnsavedChanges;

    /**
     * Set once a picked file is accepted. It stops writeIniFile from showing its success dialog,
     * because the activity finishes right after an import.
     */
    public boolean importedFromPicker = false;

    /**
     * Static and true after the first loadIni in the process. The not-found dialog in loadIni
     * checks it, so that dialog appears at most once per process.
     */
    public static boolean iniLoaded;

    /**
     * Held in a static field because SharedPreferences keeps only weak references to its
     * listeners. A listener referenced nowhere else could be collected and stop firing.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

    public static View.OnClickListener applyClickListener;

    public Button applyButton;

    public SharedPreferences prefs;

    /**
     * Which external file is being imported: 0 none, 1 Download/LTM_CFG.txt, 2
     * Contents/LTM_CFG.txt, 3 root LTM.ini. It selects the dialog text, the picker start location,
     * the Uri copyConfigFile reads and how a picked file is checked. copyConfigFile resets it to
     * 0. onStop finishes the activity only while it is 0, so opening the picker does not end an
     * import.
     */
    public int configLocation = 0;

    /**
     * Working copy of the settings. loadIni fills it from ConfigManager, resetToDefaults replaces
     * it with fresh defaults, and writeIniFile stamps a new ltmSetupRev on it.
     */
    public SettingsState config = new SettingsState();

    /**
     * Overwritten by each new activity in onCreate. Static fragments, listeners and dialogs use it
     * to reach the fragment manager, buildIniText and the package name of the current activity.
     */
    public static SettingsActivity instance;

    /**
     * Null whenever no idle countdown is pending; startIdleTimer schedules a countdown only while
     * it is null.
     */
    public Timer idleTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // iniFile and instance are assigned before super.onCreate. Anything reaching back through
        // instance during setup therefore finds both already set.
        iniFile = new File(getExternalFilesDir(null), "LTM_CFG.txt");

        instance = this;

        fragmentManager = getSupportFragmentManager();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page);
        // Inflating with the content root as parent attaches the app bar to that root. The bar
        // then sits over the settings page instead of replacing it.
        getLayoutInflater().inflate(R.layout.app_bar, (ViewGroup) findViewById(android.R.id.content));
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        applyButton = findViewById(R.id.apply);

        // A previous activity in this process may have put defaults into preferences without
        // writing a file. The static flag restores the visible apply button and the unsaved state
        // in that case.
        if (unsavedInitialValues) {
            applyButton.setEnabled(true);
            applyButton.setVisibility(View.VISIBLE);
            hasUnsavedChanges = true;
        }

        applyClickListener = new ApplyButtonClickListener(this);

        applyButton.setOnClickListener(applyClickListener);
        // The root screen is added without a back-stack entry. A back-stack count of 0 in
        // onSupportNavigateUp therefore means the root list is showing.
        fragmentManager.beginTransaction()
                .replace(R.id.frameLayout, new RootPreference())
                .commit();

        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Keeps the display on while this page is open; the idle timer ends the page after five
        // minutes without a touch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // An empty result means that location was never picked. For Download and Contents, this is
        // one of the conditions for offering the import below.
        String lastDownloadUriPath = sharedPrefs.getString("lastDownloadUri", "");
        String lastContentsUriPath = sharedPrefs.getString("lastContentsUri", "");

        downloadFileUri = Uri.parse(lastDownloadUriPath);
        contentsFileUri = Uri.parse(lastContentsUriPath);

        // Four getParentFile calls climb from .../files to the storage root on the standard
        // layout. A shallower path would make one of these calls return null and throw.
        externalRoot = getExternalFilesDir("").getParentFile().getParentFile().getParentFile().getParentFile();

        // Concatenating the File gives its absolute path text. These scheme-less Uris hold just
        // that path, and the File objects below are rebuilt from the same text.
        defaultDownloadUri = Uri.parse(externalRoot + "/Download/LTM_CFG.txt");
        defaultContentsUri = Uri.parse(externalRoot + "/Contents/LTM_CFG.txt");
        defaultRootUri = Uri.parse(externalRoot + "/LTM.ini");

        downloadFile = new File(defaultDownloadUri.toString());
        contentsFile = new File(defaultContentsUri.toString());
        rootIniFile = new File(defaultRootUri.toString());

        Log.d(logTag,"what's in downloadFileUri: " + downloadFileUri.getPath());

        // Only the first matching location is offered. Example: a root LTM.ini with no app file
        // gives 3. With the app file present, an existing Download LTM_CFG.txt gives 1 only if no
        // Download Uri was saved earlier, so a file that was already picked is not offered again.
        if (rootIniFile.exists() && (!iniFile.exists())) {
            Log.d(logTag, "root ini file exists");
            configLocation = 3;
            showPickerInstructions();
        }
        else if (lastDownloadUriPath.equals("") && downloadFile.exists()) {
            Log.d(logTag, "download config file exists");
            configLocation = 1;
            showPickerInstructions();
        }
        else if (lastContentsUriPath.equals("") && contentsFile.exists()) {
            Log.d(logTag, "content config file exists");
            configLocation = 2;
            showPickerInstructions();
        }

        /** create a listener to configure apply button behavior on settings changes */

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefChangeListener = new PrefChangeListener();
        // Registered before loadIni, so the preference writes made during loading also reach the
        // listener. loadIni hides the button again afterwards.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);


        // Runs after any picker dialog was queued, so configLocation is already set. When no app
        // file exists, loadIni writes defaults and shows the not-found dialog only if no import is
        // pending and no earlier load happened.
        loadIni();
        iniLoaded = true;

        Log.d(logTag,"ini loaded");

        // Starts the countdown only if the app file exists at this point.
        startIdleTimer();

        Log.d(logTag,"permissions at start: " + getContentResolver().getPersistedUriPermissions());
    }

    /** show the instructions for the file picker before it opens */

    public void showPickerInstructions() {

        // The positive button reports 201 to onResult, which opens the picker for the current
        // configLocation. Only the root LTM.ini case gets a negative button. That button sets
        // configLocation back to 0, so onStop may finish the activity again and no picker opens.
        InstructionFragment message = new InstructionFragment();

        if (configLocation == 3) {
            message.negativeClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configLocation = 0;
                    dialog.dismiss();
                }
            };
            message.showNegative = true;
            message.title = getString(R.string.msg_title_ini_picker_instructions);
            message.message = getString(R.string.msg_ini_picker_instructions);
        } else if (configLocation == 1) {
            message.title = getString(R.string.msg_title_txt_picker_instructions);
            message.message = getString(R.string.msg_download_txt_picker_instructions);
        } else if (configLocation == 2) {
            message.title = getString(R.string.msg_title_txt_picker_instructions);
            message.message = getString(R.string.msg_contents_txt_picker_instructions);
        }
        message.resultCode = 201;
        message.show(getSupportFragmentManager(), "Message");
    }

    /**
     * when the back button is pressed, go back to the parent menu
     * if the parent menu is reached, check for unsaved changes
     */

    @Override
    public boolean onSupportNavigateUp() {

        // Zero entries means the root list is showing. There, Continue on the exit prompt sends
        // 203, which finishes the activity. In a sub-screen with pending changes, Continue sends
        // 204: onResult reloads preferences through loadIni, dropping the edits, and then pops.
        // onBackPressed routes here too, so back and up behave the same.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            if (unsavedInitialValues) {
                InstructionFragment dialogFragment = new InstructionFragment();
                dialogFragment.message = getString(R.string.msg_unsaved_initial_values_exit);
                dialogFragment.title = getString(R.string.msg_title_unsaved_changes_exit);
                dialogFragment.show(getSupportFragmentManager(), "Message");
            } else {
                InstructionFragment message = new InstructionFragment();
                message.positiveLabel = "Continue";
                message.showNegative = true;
                message.message = getString(R.string.msg_exit);
                message.title = getString(R.string.msg_title_exit);
                message.resultCode = 203;
                message.show(getSupportFragmentManager(), "Dialog");
            }
        } else {
            if (!hasUnsavedChanges) {
                fragmentManager.popBackStack();
            } else {
                InstructionFragment message = new InstructionFragment();
                message.positiveLabel = "Continue";
                message.showNegative = true;
                message.message = getString(R.string.msg_unsaved_changes_exit);
                message.title = getString(R.string.msg_title_unsaved_changes_exit);
                message.resultCode = 204;
                message.show(getSupportFragmentManager(), "Dialog");
            }
        }
        return super.onSupportNavigateUp();
    }

    /** detect settings changes and use them to show the apply button */

    public class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Fires when a stored value changes, including writes made by this class itself through
         * saveConfigToPrefs, resetToDefaults or the fragment toggles. It always acts on the
         * current applyButton, so callers that load values must set the button state after
         * writing.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            applyButton.setEnabled(true);
            applyButton.setVisibility(View.VISIBLE);
            hasUnsavedChanges = true;
        }
    }

    /** copy the contents of the old ini file to a new ini file */

    public void copyConfigFile(String pathToIni) {

        // Reads the whole picked document through the content resolver and then overwrites
        // pathToIni with it. A read failure throws before the FileWriter opens, so the target
        // keeps its old contents. configLocation and unsavedInitialValues are reset whether or not
        // the copy succeeded.
        Uri sourceFileUri;

        Log.d(logTag, "configLocation = " + configLocation);
        // Location 0 also falls through to the Download Uri.
        if (configLocation == 3) sourceFileUri = rootFileUri;
        else if (configLocation == 2) sourceFileUri = contentsFileUri;
        else sourceFileUri = downloadFileUri;

        Log.d(logTag, "copying from " + sourceFileUri.toString() + " to " + pathToIni);

        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceFileUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String outputLines = "";
            while ((line = reader.readLine()) != null) {
                // readLine strips each line end and \n is added back, so CR LF line ends in the
                // source become LF in the copy.
                outputLines += line + "\n";
            }
            reader.close();
            inputStream.close();

            FileWriter writer = new FileWriter(pathToIni);
            BufferedWriter newWriter = new BufferedWriter(writer);
            newWriter.write(outputLines);
            newWriter.close();

            Log.d(logTag, "copied info: " + outputLines);
        } catch (Exception e) {
            // pass
        }
        configLocation = 0;
        unsavedInitialValues = false;
    }

    /** save values from the configuration file to app preferences */

    public void saveConfigToPrefs(SettingsState settingsValues) {

        // Converts SettingsState integers into the types the preference screens store: list
        // choices as decimal strings, pickers as ints and switches as booleans. HHMM times become
        // H:MM strings; for example 130 gives "1:30" and 905 gives "9:05", because the hundreds
        // are the hour and the last two digits are zero-padded minutes. The value -1 is kept as
        // "-1".
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        editor.putString("general_product_family", Integer.toString(settingsValues.productFamily));
        editor.putString("general_board_type", Integer.toString(settingsValues.microBType));
        editor.putString("general_battery_protection_type", Integer.toString(settingsValues.usbCType));

        // Any nonzero flag maps to true.
        if (settingsValues.permitLtmIcon == 0) editor.putBoolean("general_permit_ltm_icon", false);
        else editor.putBoolean("general_permit_ltm_icon", true);
        // This mapping is inverted: a chargeSetting of 0 means the modulation switch is on.
        if (settingsValues.chargeSetting == 0) editor.putBoolean("battery_mod_activated", true);
        else editor.putBoolean("battery_mod_activated", false);

        editor.putInt("battery_mod_upper_percent", settingsValues.upperThreshold);
        editor.putInt("battery_mod_lower_percent", settingsValues.lowerThreshold);
        editor.putInt("battery_mod_cycle_limit", settingsValues.bttyCycleLimit);

        editor.putInt("battery_cycle_limit_on_start", settingsValues.bttyCycleLimitOnStart);

        if (settingsValues.ethernetEnabled == 0) editor.putBoolean("ethernet_enable", false);
        else editor.putBoolean("ethernet_enable", true);
        editor.putString("ethernet_dhcp_mode", Integer.toString(settingsValues.ethernetResetMode));
        if (settingsValues.wifiOverridesEthernet == 0)
            editor.putBoolean("ethernet_wifi_overrides", false);
        else editor.putBoolean("ethernet_wifi_overrides", true);

        // The swap switch is on only when both times are set. If either is -1 the switch is off,
        // but a set time is still stored in H:MM form. Example: 2230 and -1 give switch off,
        // "22:30" and "-1".
        int time1 = settingsValues.brightnessLevelOneTime;
        int time2 = settingsValues.brightnessLevelTwoTime;

        if (time1 == -1 || time2 == -1) {
            editor.putBoolean("brightness_swap_enabled", false);
            if (time1 == -1) editor.putString("brightness_level_one_time", Integer.toString(-1));
            else
                editor.putString("brightness_level_one_time", Integer.toString(time1 / 100) + ":" + String.format("%02d", (time1 % 100)));
            if (time2 == -1) editor.putString("brightness_level_two_time", Integer.toString(-1));
            else
                editor.putString("brightness_level_two_time", Integer.toString(time2 / 100) + ":" + String.format("%02d", (time2 % 100)));
        } else {
            editor.putBoolean("brightness_swap_enabled", true);
            editor.putString("brightness_level_one_time", Integer.toString(settingsValues.brightnessLevelOneTime / 100) + ":" + String.format("%02d", (settingsValues.brightnessLevelOneTime % 100)));
            editor.putString("brightness_level_two_time", Integer.toString(settingsValues.brightnessLevelTwoTime / 100) + ":" + String.format("%02d", (settingsValues.brightnessLevelTwoTime % 100)));
        }

        editor.putInt("brightness_level_one_value", settingsValues.brightnessLevel1);
        editor.putInt("brightness_level_two_value", settingsValues.brightnessLevel2);

        if (settingsValues.extendedScreenTimeout == 0)
            editor.putBoolean("brightness_extended_screen_timeout", false);
        else editor.putBoolean("brightness_extended_screen_timeout", true);

        editor.putInt("keep_alive_timeout", settingsValues.keepAliveTimeout);

        editor.putInt("power_watchdog_timeout", settingsValues.powerWatchdogTimeout);

        editor.putInt("encourage_night_charging", settingsValues.encourageNightCharging);

        // Here the switch follows the frequency, not the times. Frequency 0 turns it off and keeps
        // -1 times as "-1". Any other frequency turns it on and formats both times in H:MM form;
        // for example 100 and 200 give "1:00" and "2:00".
        int resetFrequency = settingsValues.hardwareResetFrequency;

        time1 = settingsValues.hardwareResetTimeOne;
        time2 = settingsValues.hardwareResetTimeTwo;

        if (resetFrequency == 0) {
            editor.putBoolean("hardware_reset_enabled", false);
            if (time1 == -1) editor.putString("hardware_reset_time_one", Integer.toString(-1));
            else
                editor.putString("hardware_reset_time_one", Integer.toString(time1 / 100) + ":" + String.format("%02d", (time1 % 100)));
            if (time2 == -1) editor.putString("hardware_reset_time_two", Integer.toString(-1));
            else
                editor.putString("hardware_reset_time_two", Integer.toString(time2 / 100) + ":" + String.format("%02d", (time2 % 100)));
        } else {
            editor.putBoolean("hardware_reset_enabled", true);
            editor.putString("hardware_reset_time_one", Integer.toString(settingsValues.hardwareResetTimeOne / 100) + ":" + String.format("%02d", (settingsValues.hardwareResetTimeOne % 100)));
            editor.putString("hardware_reset_time_two", Integer.toString(settingsValues.hardwareResetTimeTwo / 100) + ":" + String.format("%02d", (settingsValues.hardwareResetTimeTwo % 100)));
        }

        editor.putInt("hardware_reset_frequency", resetFrequency);

        int hardwareResetBehavior = settingsValues.hardwareResetAction;

        // Actions above 1 are stored as "1", so 3 becomes "1"; other values are stored as they
        // are.
        if (hardwareResetBehavior > 1)
            editor.putString("hardware_reset_behavior", Integer.toString(1));
        else
            editor.putString("hardware_reset_behavior", Integer.toString(settingsValues.hardwareResetAction));

        if (settingsValues.updateTimeoutsAutomatically == 0)
            editor.putBoolean("usb_permit_timeouts_auto", false);
        else editor.putBoolean("usb_permit_timeouts_auto", true);
        if (settingsValues.recoveryTimeoutsEnabled == 0)
            editor.putBoolean("usb_permit_recover_timeouts", false);
        else editor.putBoolean("usb_permit_recover_timeouts", true);
        // Only the exact value 5 turns extended support on; any other number, including 1, stores
        // false.
        if (settingsValues.uphExtendedSupport == 5)
            editor.putBoolean("usb_enable_extended_support", true);
        else editor.putBoolean("usb_enable_extended_support", false);

        // A device slot counts as enabled when its package string is non-null and non-empty. The
        // package, VID and PID are stored either way, with the IDs as decimal strings.
        String deviceOne = settingsValues.uphPackage1;
        if (deviceOne != null && !deviceOne.equals("")) editor.putBoolean("usb_device_one_enabled", true);
        else editor.putBoolean("usb_device_one_enabled", false);
        editor.putString("usb_device_one_package_manual", deviceOne);
        editor.putString("usb_device_one_vid", Integer.toString(settingsValues.uphVid1));
        editor.putString("usb_device_one_pid", Integer.toString(settingsValues.uphPid1));

        String deviceTwo = settingsValues.uphPackage2;
        if (deviceTwo != null && !deviceTwo.equals("")) editor.putBoolean("usb_device_two_enabled", true);
        else editor.putBoolean("usb_device_two_enabled", false);
        editor.putString("usb_device_two_package_manual", deviceTwo);
        editor.putString("usb_device_two_vid", Integer.toString(settingsValues.uphVid2));
        editor.putString("usb_device_two_pid", Integer.toString(settingsValues.uphPid2));

        String deviceThree = settingsValues.uphPackage3;
        if (deviceThree != null && !deviceThree.equals("")) editor.putBoolean("usb_device_three_enabled", true);
        else editor.putBoolean("usb_device_three_enabled", false);
        editor.putString("usb_device_three_package_manual", deviceThree);
        editor.putString("usb_device_three_vid", Integer.toString(settingsValues.uphVid3));
        editor.putString("usb_device_three_pid", Integer.toString(settingsValues.uphPid3));

        String deviceFour = settingsValues.uphPackage4;
        if (deviceFour != null && !deviceFour.equals("")) editor.putBoolean("usb_device_four_enabled", true);
        else editor.putBoolean("usb_device_four_enabled", false);
        editor.putString("usb_device_four_package_manual", deviceFour);
        editor.putString("usb_device_four_vid", Integer.toString(settingsValues.uphVid4));
        editor.putString("usb_device_four_pid", Integer.toString(settingsValues.uphPid4));

        String deviceFive = settingsValues.uphPackage5;
        if (deviceFive != null && !deviceFive.equals("")) editor.putBoolean("usb_device_five_enabled", true);
        else editor.putBoolean("usb_device_five_enabled", false);
        editor.putString("usb_device_five_package_manual", deviceFive);
        editor.putString("usb_device_five_vid", Integer.toString(settingsValues.uphVid5));
        editor.putString("usb_device_five_pid", Integer.toString(settingsValues.uphPid5));

        editor.putInt("debug_log_file_rate", settingsValues.logFileRate);
        editor.putInt("debug_log_file_limit", settingsValues.logSizeLimit);
        editor.putString("debug_user_debug", Integer.toString(settingsValues.userDebug));
        editor.putString("debug_ethernet_debug", Integer.toString(settingsValues.ethernetToastLevel));

        editor.putString("ltm_setup_rev", settingsValues.ltmSetupRev);

        editor.putString("configuration", settingsValues.configuration);

        // apply updates the in-memory map at once and writes to disk in the background. Readers
        // that use the same default SharedPreferences, such as buildIniText, see the new values
        // immediately.
        editor.apply();
    }

    /** write app preferences to a new ini file */

    public void writeIniFile() {

        // Stamps a new revision, serialises preferences with buildIniText, and writes LTM_CFG.txt.
        // It may then overwrite that file with an external one. iniFile and newIniFile name the
        // same path.
        File externalFilesDirectory = getExternalFilesDir(null);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        LocalDateTime localDateTime = LocalDateTime.now();
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd,HH:mm:ss");
        // The revision follows the pattern yyyy-MM-dd,HH:mm:ss in local time. It is kept in config
        // and in preferences, so the ltm-setup-rev line of the new file carries it.
        config.ltmSetupRev = localDateTime.format(dateTimeFormatter);
        config.hasLtmSetupRev = true;
        editor.putString("ltm_setup_rev", config.ltmSetupRev);
        // commit writes synchronously, and the stamp is already in memory before buildIniText
        // reads ltm_setup_rev on the next line.
        editor.commit();

        String fileOutput = buildIniText();

        Log.d(logTag, "new config file changes\n" + fileOutput);

        File newIniFile = new File(externalFilesDirectory, "LTM_CFG.txt");

        /** if any of the other ini files have a date that is newer than the current ini file, update the info accordingly and perform the file operations */

        try {
            // FileOutputStream truncates an existing file, so the whole file is rewritten on every
            // call.
            FileOutputStream fileOutputStream = new FileOutputStream(newIniFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.append(fileOutput);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            fileOutputStream.close();

            Log.d(logTag, "done writing in generateIni()");

            // A Download or Contents copy is imported over the new file only if its modification
            // time is later than that of the file just written. A root LTM.ini is imported
            // whenever it exists and was picked, and is deleted afterwards. copyConfigFile picks
            // its source from configLocation, not from which branch matched.
            if  (downloadFile.exists() && downloadFile.lastModified() > newIniFile.lastModified()) {
                // The copy runs after the write, so the imported text replaces the text just
                // built. The lastModified comparison uses the file that was just written, so a
                // Download or Contents copy must be newer than that write to match.
                copyConfigFile(iniFile.getAbsolutePath());
            } else if (contentsFile.exists() && contentsFile.lastModified() > newIniFile.lastModified()) {
                copyConfigFile(iniFile.getAbsolutePath());
            } else if (rootIniFile.exists() && rootFileUri != null) {
                copyConfigFile(iniFile.getAbsolutePath());

                /** the root ini file has been imported, so remove it */
                try {
                    // Removes the picked root file through its document Uri. A failure is ignored
                    // and the log line below is still written.
                    DocumentsContract.deleteDocument(getContentResolver(), rootFileUri);
                } catch (Exception e) {
                    // pass
                }
                Log.d(logTag, "root ini file deleted");
            }
        }
        catch (IOException e) {
            // Only a failure while writing the new file lands here, because the copy and the
            // delete catch their own exceptions. The method returns early, so unsavedInitialValues
            // keeps its value.
            InstructionFragment message = new InstructionFragment();
            message.message = getString(R.string.msg_ini_file_export_failed) + e.getMessage();
            message.title = getString(R.string.msg_title_ini_file_export_failed);
            message.show(getSupportFragmentManager(), "Message");
            return;
        }

        // After an import, configLocation is already 0 because copyConfigFile reset it.
        // importedFromPicker is what separates that case from a plain save.
        if (configLocation == 0 && !importedFromPicker) {
            InstructionFragment message = new InstructionFragment();
            message.message = getString(R.string.msg_ini_file_generation_success);
            message.title = getString(R.string.msg_title_ini_file_generation_success);
            message.show(getSupportFragmentManager(), "Message");
        }

        unsavedInitialValues = false;
    }

    /**
     * Builds the full file text from preferences in this order: the stored header, a fixed comment
     * block, [LTM-START], one key=value line per setting, then every other key=value line from the
     * current file, and [LTM-END]. The getter defaults apply only to keys that were never stored.
     * PreviewIni also calls this without writing anything.
     */
    public String buildIniText() {

        /** store app preference values */

        String lineEnd = "\r" + System.getProperty("line.separator");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        StringBuilder sb = new StringBuilder()
                .append(prefs.getString("header", ""));

        sb.append(";").append(lineEnd);
        sb.append("; When product-family=1 is used, board-type defines the protection type.").append(lineEnd);
        sb.append("; When product-family=2 is used, btty-protection-type defines the protection type.").append(lineEnd);
        sb.append(";").append(lineEnd);
        sb.append("[LTM-START]").append(lineEnd);

        sb.append("product-family=").append(prefs.getString("general_product_family", "2")).append(lineEnd);
        sb.append("btty-protection-type=").append(prefs.getString("general_battery_protection_type", "1")).append(lineEnd);
        sb.append("board-type=").append(prefs.getString("general_board_type", "1")).append(lineEnd);
        // Each switch is written as 1 or 0 under its file key.
        sb.append(prefs.getBoolean("general_permit_ltm_icon", true) ? "permit-ltm-icon=1" : "permit-ltm-icon=0").append(lineEnd);
        sb.append(";").append(lineEnd);

        // Inverse of the switch: modulation on writes no-btty-modulation=0.
        sb.append(prefs.getBoolean("battery_mod_activated", true) ? "no-btty-modulation=0" : "no-btty-modulation=1").append(lineEnd);
        sb.append("btty-upper-threshold=").append(prefs.getInt("battery_mod_upper_percent", 75)).append(lineEnd);
        sb.append("btty-lower-threshold=").append(prefs.getInt("battery_mod_lower_percent", 45)).append(lineEnd);
        sb.append("btty-cycle-limit=").append(prefs.getInt("battery_mod_cycle_limit", 50)).append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append(prefs.getBoolean("ethernet_enable", true) ? "permit-ethernet=1" : "permit-ethernet=0").append(lineEnd);
        sb.append("dhcp-recovery=").append(prefs.getString("ethernet_dhcp_mode", "1")).append(lineEnd);
        sb.append(prefs.getBoolean("ethernet_wifi_overrides", false) ? "wifi-overrides-ethernet=1" : "wifi-overrides-ethernet=0").append(lineEnd);
        sb.append(";").append(lineEnd);

        // With the swap switch off, both times are written as -1 whatever is stored. Times kept in
        // preferences therefore do not reach the file until the switch is turned on.
        if (prefs.getBoolean("brightness_swap_enabled", false)) {
            sb.append("brightness-level1-time=").append(prefs.getString("brightness_level_one_time", "-1")).append(lineEnd);
            sb.append("brightness-level2-time=").append(prefs.getString("brightness_level_two_time", "-1")).append(lineEnd);
        } else {
            sb.append("brightness-level1-time=-1").append(lineEnd);
            sb.append("brightness-level2-time=-1").append(lineEnd);
        }
        sb.append("brightness-level1=").append(prefs.getInt("brightness_level_one_value", 15)).append(lineEnd);
        sb.append("brightness-level2=").append(prefs.getInt("brightness_level_two_value", 85)).append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append(prefs.getBoolean("brightness_extended_screen_timeout", false) ? "extended-screen-timeout=1" : "extended-screen-timeout=0").append(lineEnd);
        sb.append(";").append(lineEnd);

        // The frequency is written only with the switch on and is 0 otherwise. The reset times and
        // action are written as stored either way.
        if (!prefs.getBoolean("hardware_reset_enabled", false))
            sb.append("hardware-reset-frequency=").append("0").append(lineEnd);
        else
            sb.append("hardware-reset-frequency=").append(prefs.getInt("hardware_reset_frequency", 0)).append(lineEnd);

        sb.append("hardware-reset-time-1=").append(prefs.getString("hardware_reset_time_one", "-1")).append(lineEnd);
        sb.append("hardware-reset-time-2=").append(prefs.getString("hardware_reset_time_two", "-1")).append(lineEnd);
        sb.append("hardware-reset-action=").append(prefs.getString("hardware_reset_behavior", "1")).append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append(prefs.getBoolean("usb_permit_timeouts_auto", false) ? "update-timeouts-automatically=1" : "update-timeouts-automatically=0").append(lineEnd);
        sb.append(prefs.getBoolean("usb_permit_recover_timeouts", false) ? "recovery-timeouts-enabled=1" : "recovery-timeouts-enabled=0").append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append("log-file-rate=").append(prefs.getInt("debug_log_file_rate", 0)).append(lineEnd);
        sb.append("log-file-limit=").append(prefs.getInt("debug_log_file_limit", 0)).append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append("user-debug=").append(prefs.getString("debug_user_debug", "1")).append(lineEnd);
        sb.append("ethernet-debug=").append(prefs.getString("debug_ethernet_debug", "1")).append(lineEnd);
        sb.append(";").append(lineEnd);


        sb.append("btty-cycle-limit-on-start=").append(prefs.getInt("battery_cycle_limit_on_start", 2)).append(lineEnd);
        sb.append(";").append(lineEnd);

        sb.append("ltm-setup-rev=").append(prefs.getString("ltm_setup_rev", "")).append(lineEnd);

        Log.d(logTag, "ltm_setup_rev: " + prefs.getString("ltm_setup_rev", "nothing"));

        sb.append(";").append(lineEnd);

        // Each carried line has all whitespace removed, so "a = b" becomes "a=b". Comments,
        // section lines (including [LTM-END]), blank lines and lines without "=" are dropped. The
        // part before the first "=" is lower-cased only for the lookup, so the line keeps its own
        // case. Example: "Product-Family = 1" is skipped because product-family is written above,
        // while "custom-key=5" is appended.
        if (iniFile.exists()) {
            try {
                FileInputStream reader = new FileInputStream(iniFile);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    line = line.replaceAll("\\s", "");
                    if (line.startsWith(";") || line.startsWith("[") || line.length() < 1 || line.indexOf("=") == -1) {
                        continue;
                    }
                    String[] lineParts = line.split("=");
                    if (!getIgnoredKeys().contains(lineParts[0].toLowerCase())) sb.append(line).append(lineEnd);
                }
                bufferedReader.close();
                reader.close();
            } catch (Exception e) {
                InstructionFragment message = new InstructionFragment();
                message.message = getString(R.string.msg_ini_file_read_failed) + e.getMessage();
                message.title = getString(R.string.msg_title_ini_file_read_failed);
                message.show(getSupportFragmentManager(), "Message");
            }
        }

        sb.append("[LTM-END]");

        return sb.toString();
    }

    /** update the ini file, or create one, and import it to app preferences */

    public void loadIni() {

        // Loads settings through ConfigManager into config and then opens the app file. A missing
        // file means defaults are written instead, and the method returns before the normal save
        // below. On success it saves config to preferences and clears the unsaved state.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        ConfigManager mConfigManager = new ConfigManager(getApplicationContext());

        mConfigManager.loadConfig();

        config.copyFrom(mConfigManager.config);

        // The file is read here only for the log; the values themselves come from ConfigManager
        // above.
        try {
            FileInputStream reader = new FileInputStream(iniFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));
            String line;
            StringBuilder contentsBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                contentsBuilder.append(line).append("\n");
            }

            Log.d(logTag, "current saved file\n" + contentsBuilder);

            bufferedReader.close();
            reader.close();

            Log.d(logTag, "loadIni: done reading file");
        } catch (FileNotFoundException e) {

            // The header for a fresh file holds the app name and, when the lookup works, " v" plus
            // the version name. It is committed before resetToDefaults so that a later
            // buildIniText finds it.
            String lineEnd = "\r" + System.getProperty("line.separator");
            String versionName = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = " v" + packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                // pass
            }
            try {
                editor.putString("header", "; Generated by " + getString(R.string.app_name_fuller) + versionName + lineEnd);
            } catch (Exception e2) {
                // pass
            }
            editor.commit();
            // Shown only on the first load in the process and only while no import is in progress.
            if (!iniLoaded && configLocation == 0) {
                InstructionFragment message = new InstructionFragment();
                message.message = getString(R.string.msg_ini_file_not_found);
                message.title = getString(R.string.msg_title_ini_file_not_found);
                message.show(getSupportFragmentManager(), "Message");
            }
            resetToDefaults();
            // Defaults are now in preferences but not yet in a file. Returning here skips the
            // button hiding below, and the listener has already shown the button after
            // resetToDefaults wrote the values.
            unsavedInitialValues = true;
            return;
        } catch (Exception e) {
            InstructionFragment message = new InstructionFragment();
            message.message = getString(R.string.msg_ini_file_read_failed) + e.getMessage();
            message.title = getString(R.string.msg_title_ini_file_read_failed);
            message.show(getSupportFragmentManager(), "Message");
        }

        // The writes made here reach PrefChangeListener, which shows the apply button and sets
        // hasUnsavedChanges. The button state and the flag are therefore set only after this call.
        saveConfigToPrefs(config);

        // While defaults are still unsaved, the button stays visible.
        if (!unsavedInitialValues) {
            applyButton.setEnabled(false);
            applyButton.setVisibility(View.INVISIBLE);
        }
        hasUnsavedChanges = false;
        iniLoaded = true;
    }

    /** reset app preferences to the default values, keeping the selected board, protection type and product family */

    public void resetToDefaults() {

        // The three identity values are stored as list strings and parsed back to ints. Never-set
        // values default to board 1, protection 1 and family 2. A fresh SettingsState supplies
        // every other default before the three are written back over it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int boardType = Integer.parseInt(prefs.getString("general_board_type", Integer.toString(1)));
        int protectionType = Integer.parseInt(prefs.getString("general_battery_protection_type", Integer.toString(1)));
        int productFamily = Integer.parseInt(prefs.getString("general_product_family", Integer.toString(2)));

        SettingsState settingsValues = new SettingsState();

        config.copyFrom(settingsValues);
        config.microBType = boardType;
        config.usbCType = protectionType;
        config.productFamily = productFamily;
        saveConfigToPrefs(config);

        // The apply button itself is raised by PrefChangeListener when saveConfigToPrefs changes
        // stored values.
        hasUnsavedChanges = true;
    }

    /** confirm if the directed action should be performed */

    @Override
    public void onResult(int resultCode) {
        // Codes from InstructionFragment: 201 opens the picker, 202 resets to defaults, 203
        // finishes the activity, 204 reloads preferences and pops a screen, and 205 opens the
        // system write-settings page. Any other code does nothing.
        if (resultCode == 201) {

            // ACTION_OPEN_DOCUMENT returns a document Uri. Its access can be kept across restarts
            // by takePersistableUriPermission in the callback, which is why the persistable grant
            // flag is added.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            if (configLocation == 1) intent.setData(defaultDownloadUri);
            else if (configLocation == 2) intent.setData(defaultContentsUri);
            else if (configLocation == 3) intent.setData(defaultRootUri);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // setType alone would clear the start location set above
            if (rootIniFile.exists()) intent.setDataAndType(intent.getData(), "application/*");
            else intent.setDataAndType(intent.getData(), "text/plain");
            filePickerLauncher.launch(intent, null);
        } else if (resultCode == 202) {
            resetToDefaults();
            InstructionFragment message = new InstructionFragment();
            message.message = getString(R.string.msg_reset_to_defaults_success);
            message.title = getString(R.string.msg_title_reset_to_defaults_success);
            message.show(getSupportFragmentManager(), "Message");
        } else if (resultCode == 203) {
            finish();
        } else if (resultCode == 204) {
            // loadIni rebuilds preferences from the saved settings before the sub-screen is
            // popped, so its edits are dropped.
            loadIni();
            fragmentManager.popBackStack();
        } else if (resultCode == 205) {
            // Below Android 12 the settings are reloaded into preferences before leaving. The
            // system page opens in a new task for this package.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) loadIni();
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + instance.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /** handle the file chosen in the picker and import it */

    public ActivityResultLauncher<Intent> filePickerLauncher;
    {
        // Registered from an instance initializer, which runs while the activity is constructed.
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // cannot be done in onResult.
        filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new FilePickerCallback() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled pick does nothing except the log line below, and configLocation
                    // stays set.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();

                        if (configLocation == 1) {
                            downloadFileUri = intent.getData();
                            // The Download choice is accepted only when the display name of the
                            // picked Uri equals LTM_CFG.txt.
                            if ("LTM_CFG.txt".equals(androidx.documentfile.provider.DocumentFile.fromSingleUri(SettingsActivity.instance, downloadFileUri).getName())) {
                                // Only the read and write grant bits are kept from the result
                                // flags, which is the form takePersistableUriPermission accepts.
                                // The kept grant lets the saved Uri be opened again after a
                                // restart.
                                int takeFlags = intent.getFlags();
                                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                getContentResolver().takePersistableUriPermission(downloadFileUri, takeFlags);

                                SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.instance).edit();

                                // With a saved Download Uri, onCreate no longer offers the
                                // Download file.
                                sharedPrefsEditor.putString("lastDownloadUri", downloadFileUri.toString());
                                sharedPrefsEditor.commit();
                                importedFromPicker = true;
                                // Copy first, then load the copied file through loadIni, then
                                // write: writeIniFile rebuilds the file from those preferences and
                                // carries over extra lines from the copy. configLocation is
                                // already 0 here, and finish closes the settings page.
                                copyConfigFile(iniFile.getAbsolutePath());
                                loadIni();

                                writeIniFile();
                                finish();
                            } else {
                                InstructionFragment message = new InstructionFragment();
                                message.positiveClickListener = new WrongDownloadFileClickListener(this, message);
                                message.message = getString(R.string.msg_wrong_download_file_selected);
                                message.title = getString(R.string.msg_title_wrong_file_selected);
                                message.show(getSupportFragmentManager(), "Message");
                            }
                        } else if (configLocation == 2) {
                            contentsFileUri = intent.getData();
                            // Unlike the Download case, this checks the Uri path rather than the
                            // display name. A path ending in .../Contents/LTM_CFG.txt passes, but
                            // a file of that name in another folder fails.
                            if (contentsFileUri.getPath().contains("Contents/LTM_CFG.txt")) {
                                /** take an option to save access after restart */

                                int takeFlags = intent.getFlags();
                                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                getContentResolver().takePersistableUriPermission(contentsFileUri, takeFlags);

                                SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.instance).edit();

                                sharedPrefsEditor.putString("lastContentsUri", contentsFileUri.toString());
                                sharedPrefsEditor.commit();
                                importedFromPicker = true;
                                copyConfigFile(iniFile.getAbsolutePath());
                                loadIni();

                                writeIniFile();
                                finish();
                            } else {
                                InstructionFragment message = new InstructionFragment();
                                message.positiveClickListener = new WrongContentsFileClickListener(this, message);
                                message.message = getString(R.string.msg_wrong_contents_file_selected);
                                message.title = getString(R.string.msg_title_wrong_file_selected);
                                message.show(getSupportFragmentManager(), "Message");
                            }
                        } else if (configLocation == 3) {
                            rootFileUri = intent.getData();
                            // The path must contain primary:LTM.ini, the document-id form for a
                            // file at the root of primary external storage.
                            if (rootFileUri.getPath().contains("primary:LTM.ini")) {
                                /** take an option to save access after restart */

                                int takeFlags = intent.getFlags();
                                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                getContentResolver().takePersistableUriPermission(rootFileUri, takeFlags);

                                try (InputStream inputStream = getContentResolver().openInputStream(rootFileUri);
                                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                                    String line;
                                    String lines = "";
                                    while ((line = reader.readLine()) != null) {
                                        lines += line + "\n";
                                    }
                                } catch (Exception e) {
                                    // pass
                                }

                                // The order differs from the other two cases. writeIniFile runs
                                // first, and with rootFileUri set and configLocation 3 it copies
                                // the root file over the new one and deletes it. loadIni then
                                // loads the result.
                                importedFromPicker = true;
                                writeIniFile();
                                loadIni();
                                finish();
                            } else {
                                InstructionFragment message = new InstructionFragment();
                                message.positiveClickListener = new WrongRootFileClickListener(this, message);
                                message.message = getString(R.string.msg_wrong_root_file_selected);
                                message.title = getString(R.string.msg_title_wrong_file_selected);
                                message.show(getSupportFragmentManager(), "Message");
                            }
                        }
                    }
                    Log.d(logTag, "permissions after using picker: " + instance.getContentResolver().getPersistedUriPermissions());
                }
            });
    }

    /**
     * The picker-result callback. The wrong-file dialogs hand it to their click listeners
     * (WrongDownloadFileClickListener and the others), which reach this activity through it.
     */
    public abstract class FilePickerCallback implements ActivityResultCallback<ActivityResult> {
        public final SettingsActivity settingsActivity = SettingsActivity.this;
    }

    /** after a wrong file was picked, open the picker again for the same location */
    public void setIni() {
        // configLocation still holds the location of the rejected pick, so 201 reopens the picker
        // at the same start location.
        onResult(201);
    }

    /**
     * when a preference start is reached, set the activity title and start the next fragment
     *
     * @param preferenceFragment the fragment where the preference click originates
     * @param preference the actual preference that is clicked
     */

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragment, Preference preference) {

        // The fragment class named in the preference XML is created through the fragment factory.
        // It replaces the current screen with a back-stack entry, so up and back return to the
        // previous screen.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());

        fragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(R.id.frameLayout, fragment)
            .addToBackStack(null)
            .commit();

        CharSequence title = preference.getTitle();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        // Returning true tells the preference library that this navigation is handled.
        return true;
    }

    /** create a list of the keys that the app writes itself, so they are not repeated from the old ini file */

    public ArrayList getIgnoredKeys() {
        // Entries are lower case to match the lower-cased key read from the file. Every listed key
        // is one that buildIniText writes itself, so only those are dropped from the carried-over
        // lines.
        ArrayList ignoredKeys = new ArrayList();

        ignoredKeys.add("product-family".toLowerCase());
        ignoredKeys.add("board-type".toLowerCase());
        ignoredKeys.add("btty-protection-type".toLowerCase());
        ignoredKeys.add("permit-ltm-icon".toLowerCase());
        ignoredKeys.add("no-btty-modulation".toLowerCase());
        ignoredKeys.add("btty-upper-threshold".toLowerCase());
        ignoredKeys.add("btty-lower-threshold".toLowerCase());
        ignoredKeys.add("btty-cycle-limit".toLowerCase());
        ignoredKeys.add("btty-cycle-limit-on-start".toLowerCase());
        ignoredKeys.add("update-timeouts-automatically".toLowerCase());
        ignoredKeys.add("recovery-timeouts-enabled".toLowerCase());
        ignoredKeys.add("permit-ethernet".toLowerCase());
        ignoredKeys.add("dhcp-recovery".toLowerCase());
        ignoredKeys.add("wifi-overrides-ethernet".toLowerCase());
        ignoredKeys.add("brightness-level1-time".toLowerCase());
        ignoredKeys.add("brightness-level2-time".toLowerCase());
        ignoredKeys.add("brightness-level1".toLowerCase());
        ignoredKeys.add("brightness-level2".toLowerCase());
        ignoredKeys.add("extended-screen-timeout".toLowerCase());
        ignoredKeys.add("hardware-reset-frequency".toLowerCase());
        ignoredKeys.add("hardware-reset-time-1".toLowerCase());
        ignoredKeys.add("hardware-reset-time-2".toLowerCase());
        ignoredKeys.add("hardware-reset-action".toLowerCase());
        ignoredKeys.add("log-file-rate".toLowerCase());
        ignoredKeys.add("log-file-limit".toLowerCase());
        ignoredKeys.add("user-debug".toLowerCase());
        ignoredKeys.add("ethernet-debug".toLowerCase());
        ignoredKeys.add("btty-cycle-limit-on-start".toLowerCase());
        ignoredKeys.add("ltm-setup-rev".toLowerCase());

        return ignoredKeys;
    }

    /**
     * For a list preference, the summary is the display entry matching the new value; for example,
     * "2" with entry values "1","2" shows the second entry. A value that is not in the list clears
     * the summary. Other preferences show the raw value. Returning true lets the value be stored.
     */
    public static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            CharSequence summary = stringValue;
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    summary = listPreference.getEntries()[prefIndex];
                } else {
                    summary = null;
                }
            }
            preference.setSummary(summary);
            return true;
        }
    };

    /**
     * 300000 ms is five minutes. The task runs on the Timer's own thread and calls finish from
     * there. Any exception while scheduling is only logged.
     */
    public void startIdleTimer() {
        try {
            if (idleTimer == null && iniFile.exists()) {
                idleTimer = new Timer();
                TimerTask idleLaunchTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(logTag, "returning to ltm app");
                        finish();
                    }
                };
                idleTimer.schedule(idleLaunchTask, 300000);
            }
        } catch (Exception e) {
            Log.d(logTag, "timer start error");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Every touch cancels the pending countdown and starts a new one, so the five minutes
        // count from the last touch. A cancelled Timer cannot be reused, which is why a new one is
        // created.
        Log.d(logTag,"dispatchTouchEvent: restarting timer");

        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }

        startIdleTimer();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back runs through the same checks as the up arrow and does not call super.
        onSupportNavigateUp();
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the static listener with its own.
        if (instance == this) prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Leaving the screen always cancels the timer. The activity also finishes, unless an
        // import is in progress: opening the picker stops this activity, and finishing it then
        // would end the import.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (configLocation == 0) finish();
        super.onStop();
    }

    /**
     * The top-level list from pref_headers. Its view is rebuilt when the back stack returns to it,
     * and each rebuild resets the action bar title that sub-screens changed.
     */
    public static class RootPreference extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            SettingsActivity.instance.getSupportActionBar().setTitle(getString(R.string.app_name_configuration));
            // All four values are 0 dp. This clears the padding a sub-screen left on the shared
            // container, and the order of the arguments does not change the result.
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootBottomPadding, rootTopPadding, rootLeftRightPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_headers, rootKey);
        }
    }

    /**
     * Shows the board type or the battery protection type, depending on the product family, and
     * keeps the other one off the screen.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            // Each sub-screen pads the shared container: 10 dp on the sides and 60 dp at the
            // bottom, converted to pixels with the display density. At density 2.0, for example,
            // 60 dp becomes 120 px.
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            /** set up the board type and battery protection type options with their help buttons */

            ListPreferenceWithHelp boardTypePref = findPreference("general_board_type");
            boardTypePref.helpUrl = getString(R.string.board_type_url);
            boardTypePref.helpTitle = getString(R.string.board_type_help_button_string);
            /** bind a summary listener to the list preference */
            initSummary(boardTypePref);

            ListPreferenceWithHelp batteryProtectionTypePref = findPreference("general_battery_protection_type");
            batteryProtectionTypePref.helpUrl = getString(R.string.protection_type_url);
            batteryProtectionTypePref.helpTitle  = getString(R.string.battery_protection_type_help_button_string);
            initSummary(batteryProtectionTypePref);

            /** show only the protection setting that applies to the selected product family */

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            ListPreference productFamilyPreference = findPreference("general_product_family");
            // getEntry gives the display text for the stored value, so the summary shows the text
            // and not the code.
            productFamilyPreference.setSummary(productFamilyPreference.getEntry());

            // A never-set family reads as "", which is not "2", so the board type is shown.
            String productFamilySelection = prefs.getString(productFamilyPreference.getKey(), "");

            String productFamilyType = "2";

            if (productFamilySelection.equals(productFamilyType)) {
                preferenceScreen.removePreference(boardTypePref);
            } else {
                preferenceScreen.removePreference(batteryProtectionTypePref);
            }

            productFamilyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // When the value changes, one of the two preferences is swapped back onto the
                    // screen: "2" shows protection type and any other value shows board type. The
                    // value and summary are then set directly, and true lets the library store it.
                    if (productFamilyPreference.getValue() != newValue) {
                        String productFamilySelected = (String) newValue;
                        if (productFamilySelected.equals("2")) {
                            preferenceScreen.removePreference(boardTypePref);
                            preferenceScreen.addPreference(batteryProtectionTypePref);
                        }
                        else {
                            preferenceScreen.removePreference(batteryProtectionTypePref);
                            preferenceScreen.addPreference(boardTypePref);
                        }
                    }
                    productFamilyPreference.setValue((String) newValue);
                    productFamilyPreference.setSummary(productFamilyPreference.getEntry());
                    return true;
                }
            });

            bindHelpButton(findPreference("general_help"), "general");

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Lists with help use the ListPreferenceDialogFragmentCompat declared in this package.
            // Its entries and values are handed over through static fields before the fragment is
            // created, and the preference key goes in under "key".
            ListPreferenceDialogFragmentCompat dialogFragment = null;

            if (preference instanceof ListPreferenceWithHelp) {
                ListPreference mPreference = findPreference(preference.getKey());
                CharSequence[] entries = mPreference.getEntries();
                CharSequence[] entryValues = mPreference.getEntryValues();
                String preferenceKey = preference.getKey();
                ListPreferenceDialogFragmentCompat.entries = entries;
                ListPreferenceDialogFragmentCompat.entryValues = entryValues;
                dialogFragment = new ListPreferenceDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preferenceKey);
                dialogFragment.setArguments(bundle);
            }

            if (dialogFragment != null) {
                // The preference dialog finds its preference through the target fragment, so the
                // target must be set before show.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                // Other preferences fall back to the library's built-in dialogs.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Keeps the upper threshold above the lower one while modulation is on, and resets all three
     * battery values when the switch changes.
     */
    public static class BatteryModPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * prefs, lowerPercent and upperPercent are refreshed inside each listener before use. The
         * values read in onCreatePreferences matter only until the first change.
         */
        public SharedPreferences prefs;
        public int lowerPercent;
        public int upperPercent;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_battery_mod, rootKey);

            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            upperPercent = prefs.getInt("battery_mod_upper_percent", -1);
            lowerPercent = prefs.getInt("battery_mod_lower_percent", -1);

            SwitchPreferenceCompat modulationActivation = findPreference("battery_mod_activated");
            modulationActivation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    InstructionFragment message = new InstructionFragment();
                    // Turning modulation on stores 75/45/50, the same numbers buildIniText uses
                    // for missing keys. Turning it off stores 100/100/0. Summaries are refreshed
                    // by hand because the values went straight into preferences and not through
                    // the preference objects.
                    if ((boolean) newValue) {
                        editor.putInt("battery_mod_upper_percent", 75);
                        editor.putInt("battery_mod_lower_percent", 45);
                        editor.putInt("battery_mod_cycle_limit", 50);
                        editor.commit();
                        message.message = getString(R.string.msg_battery_mod_enabled);
                        message.title = getString(R.string.msg_title_battery_mod_enabled);
                    } else {
                        editor.putInt("battery_mod_upper_percent", 100);
                        editor.putInt("battery_mod_lower_percent", 100);
                        editor.putInt("battery_mod_cycle_limit", 0);
                        editor.commit();
                        message.message = getString(R.string.msg_battery_mod_disabled);
                        message.title = getString(R.string.msg_title_battery_mod_disabled);
                    }
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
                    findPreference("battery_mod_upper_percent").setSummary(Integer.toString(prefs.getInt("battery_mod_upper_percent", -1)));
                    findPreference("battery_mod_lower_percent").setSummary(Integer.toString(prefs.getInt("battery_mod_lower_percent", -1)));
                    findPreference("battery_mod_cycle_limit").setSummary(Integer.toString(prefs.getInt("battery_mod_cycle_limit", -1)));
                    upperPercent = prefs.getInt("battery_mod_upper_percent", -1);
                    lowerPercent = prefs.getInt("battery_mod_lower_percent", -1);
                    return true;
                }
            });

            Preference upperPercentPref = findPreference("battery_mod_upper_percent");
            upperPercentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    upperPercent = (int) newValue;
                    lowerPercent = prefs.getInt("battery_mod_lower_percent", -1);
                    // The check reads the stored switch, which counts as true when never set, and
                    // the other bound from preferences. Returning false rejects the value, so
                    // nothing is stored. Example: with lower 45, an upper of 40 or 45 is refused
                    // and 50 is accepted. With modulation off, any value passes.
                    if (prefs.getBoolean(modulationActivation.getKey(), true) && (upperPercent <= lowerPercent)) {
                        InstructionFragment message = new InstructionFragment();
                        message.message = getString(R.string.msg_battery_level_invalid_entry);
                        message.title = getString(R.string.msg_title_battery_level_invalid_entry);
                        message.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
                        return false;
                    }
                    else {
                        upperPercentPref.setSummary(newValue.toString());
                        return true;
                    }
                }
            });

            Preference lowerPercentPref = findPreference("battery_mod_lower_percent");
            lowerPercentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    lowerPercent = (int) newValue;
                    upperPercent = prefs.getInt("battery_mod_upper_percent", -1);
                    // The same rule from the other side: with upper 75, a lower of 75 is refused
                    // because the two bounds may not be equal.
                    if (prefs.getBoolean(modulationActivation.getKey(), true) && (upperPercent <= lowerPercent)) {
                        InstructionFragment message = new InstructionFragment();
                        message.message = getString(R.string.msg_battery_level_invalid_entry);
                        message.title = getString(R.string.msg_title_battery_level_invalid_entry);
                        message.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
                        return false;
                    }
                    else {
                        lowerPercentPref.setSummary(newValue.toString());
                        return true;
                    }
                }
            });

            bindHelpButton(findPreference("battery_mod_help"), "battery_mod");

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            NumberPickerDialogFragmentCompat dialogFragment = null;

            // Number pickers get the custom dialog fragment; every other kind of preference uses
            // the library's dialog.
            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerDialogFragmentCompat.newInstance(preference.getKey());
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Only binds the help entry; the ethernet preferences store their values through the XML keys
     * that saveConfigToPrefs and buildIniText use.
     */
    public static class EthernetPreferenceFragment extends PreferenceFragmentCompat{

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_ethernet, rootKey);

            bindHelpButton(findPreference("ethernet_help"), "ethernet");

        }
    }

    public static class BrightnessPreferenceFragment extends PreferenceFragmentCompat{

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_brightness, rootKey);

            bindHelpButton(findPreference("brightness_help"), "brightness");

            // Off stores -1 for both times and 0 for both levels, and shows N/A. On stores 1:00
            // and 6:00 with levels 15 and 85, in the H:MM form that saveConfigToPrefs produces.
            // The level summaries are refreshed from preferences in both cases.
            findPreference("brightness_swap_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    InstructionFragment message = new InstructionFragment();
                    if (!(boolean) newValue) {
                        editor.putString("brightness_level_one_time", Integer.toString(-1));
                        editor.putString("brightness_level_two_time", Integer.toString(-1));
                        editor.putInt("brightness_level_one_value", 0);
                        editor.putInt("brightness_level_two_value", 0);
                        editor.commit();
                        findPreference("brightness_level_one_time").setSummary("N/A");
                        findPreference("brightness_level_two_time").setSummary("N/A");
                        message.message = getString(R.string.msg_brightness_management_disabled);
                        message.title = getString(R.string.msg_title_brightness_management_disabled);
                    } else {
                        editor.putString("brightness_level_one_time", Integer.toString(1) + ":00");
                        editor.putString("brightness_level_two_time", Integer.toString(6) + ":00");
                        editor.putInt("brightness_level_one_value", 15);
                        editor.putInt("brightness_level_two_value", 85);
                        editor.commit();
                        findPreference("brightness_level_one_time").setSummary(prefs.getString("brightness_level_one_time", "-1"));
                        findPreference("brightness_level_two_time").setSummary(prefs.getString("brightness_level_two_time", "-1"));
                        message.message = getString(R.string.msg_brightness_management_enabled);
                        message.title = getString(R.string.msg_title_brightness_management_enabled);
                    }
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
                    findPreference("brightness_level_one_value").setSummary(Integer.toString(prefs.getInt("brightness_level_one_value", 0)));
                    findPreference("brightness_level_two_value").setSummary(Integer.toString(prefs.getInt("brightness_level_two_value", 0)));
                    return true;
                }
            });

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            PreferenceDialogFragmentCompat dialogFragment = null;

            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof TimePickerPreference) {
                String preferenceKey = preference.getKey();
                TimePickerDialogFragmentCompat timePickerFragment = new TimePickerDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preferenceKey);
                timePickerFragment.setArguments(bundle);
                dialogFragment = timePickerFragment;
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    public static class HardwareResetPreferenceFragment extends PreferenceFragmentCompat{

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_hardware_reset, rootKey);

            // Off stores frequency 0, times -1 and action "0". On stores frequency 240, times 1:00
            // and 2:00, and action "0". Both cases refresh the frequency summary and show a dialog
            // on the activity's fragment manager.
            findPreference("hardware_reset_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    ListPreference hardwareResetAction = findPreference("hardware_reset_behavior");
                    InstructionFragment message = new InstructionFragment();
                    if (!(boolean) newValue) {
                        editor.putInt("hardware_reset_frequency", 0);
                        editor.putString("hardware_reset_time_one", Integer.toString(-1));
                        editor.putString("hardware_reset_time_two", Integer.toString(-1));
                        editor.putString("hardware_reset_behavior", Integer.toString(0));
                        editor.commit();
                        findPreference("hardware_reset_time_one").setSummary("N/A");
                        findPreference("hardware_reset_time_two").setSummary("N/A");
                        message.message = getString(R.string.msg_hardware_reset_disabled);
                        message.title = getString(R.string.msg_title_hardware_reset_disabled);
                    } else {
                        editor.putInt("hardware_reset_frequency", 240);
                        editor.putString("hardware_reset_time_one", Integer.toString(1) + ":00");
                        editor.putString("hardware_reset_time_two", Integer.toString(2) + ":00");
                        editor.putString("hardware_reset_behavior", Integer.toString(0));
                        editor.commit();
                        findPreference("hardware_reset_time_one").setSummary(prefs.getString("hardware_reset_time_one", "-1"));
                        findPreference("hardware_reset_time_two").setSummary(prefs.getString("hardware_reset_time_two", "-1"));
                        message.message = getString(R.string.msg_hardware_reset_enabled);
                        message.title = getString(R.string.msg_title_hardware_reset_enabled);
                    }
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "Message");
                    findPreference("hardware_reset_frequency").setSummary(Integer.toString(prefs.getInt("hardware_reset_frequency", 0)));
                    // The action list is moved to its first entry. A summary of "%s" makes the
                    // list preference show that entry's display text.
                    hardwareResetAction.setValueIndex(0);
                    hardwareResetAction.setSummary("%s");
                    return true;
                }
            });

            bindHelpButton(findPreference("hardware_reset_help"), "hardware_reset");

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            PreferenceDialogFragmentCompat dialogFragment = null;

            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof TimePickerPreference) {
                String preferenceKey = preference.getKey();
                TimePickerDialogFragmentCompat timePickerFragment = new TimePickerDialogFragmentCompat();
                Bundle bundle = new Bundle(1);
                bundle.putString("key", preferenceKey);
                timePickerFragment.setArguments(bundle);
                dialogFragment = timePickerFragment;
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Only binds the help entry; the two USB timeout switches are read in saveConfigToPrefs and
     * buildIniText under their XML keys.
     */
    public static class USBTimeoutsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_usb_timeout, rootKey);

            bindHelpButton(findPreference("usb_timeouts_help"), "usb_timeouts");

        }
    }

    public static class DebugPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_debug, rootKey);

            bindHelpButton(findPreference("debug_help"), "debug");

        }

        /**
         * Debug number pickers use the same custom dialog fragment as the battery screen.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            NumberPickerDialogFragmentCompat dialogFragment = null;

            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerDialogFragmentCompat.newInstance(preference.getKey());
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "PreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    public static class DefaultsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_defaults, rootKey);

            Preference defaultsPref = findPreference("set_to_defaults_info");
            try {
                defaultsPref.setSummary(getString(R.string.pref_reset_to_defaults_description));
            } catch (Exception e) {
                // pass
            }

            // Continue in this dialog sends 202 to onResult. That resets preferences to defaults
            // but keeps the board, protection type and product family.
            findPreference("set_to_default").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    InstructionFragment message = new InstructionFragment();
                    message.showNegative = true;
                    message.positiveLabel = "Continue";
                    message.resultCode = 202;
                    message.message = getString(R.string.msg_reset_to_defaults);
                    message.title = getString(R.string.msg_title_reset_to_defaults);
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "Dialog");
                    return true;
                }
            });

            bindHelpButton(findPreference("defaults_help"), "defaults");

        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, parent, savedInstanceState);
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);
            return view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_about, rootKey);

            // If the package lookup fails, the version summary stays as the XML defines it.
            Preference version = findPreference("general_version_information");
            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                version.setSummary(pInfo.versionName);
            }
            catch(PackageManager.NameNotFoundException e) {
                // pass
            }

            findPreference("about_ltm_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    InstructionFragment message = new InstructionFragment();
                    message.title = getString(R.string.pref_title_about_ltm_app);
                    message.message = getString(R.string.about_ltm_app_text);
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "About LTM");
                    return true;
                }
            });

            findPreference("about_privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    PrivacyPolicyFragment message = new PrivacyPolicyFragment();
                    message.show(SettingsActivity.instance.getSupportFragmentManager(), "Privacy Policy");
                    return true;
                }
            });

            bindHelpButton(findPreference("about_help"), "about");

        }
    }

    /**
     * Shows the text buildIniText would write right now, without writing any file. The text is
     * rebuilt each time the view is created.
     */
    public static class PreviewIni extends Fragment {

        public TextView previewText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View preview = inflater.inflate(R.layout.preview_ini, parent, false);
            // 15 dp on the top and sides and 10 dp at the bottom, applied to the shared container
            // like the sub-screens' padding.
            int rootTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            int rootBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int rootLeftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            parent.setPadding(rootLeftRightPadding, rootTopPadding, rootLeftRightPadding, rootBottomPadding);

            previewText = preview.findViewById(R.id.preview_ini_text);

            String newIniFile = instance.buildIniText();

            previewText.setText(newIniFile);

            return preview;
        }
    }

    /** detects settings label changes after they are clicked and performs the update */

    public static void initSummary(Preference p) {
        // Reads the stored value as a string and runs the updater once, so the summary is correct
        // before any change. A preference that stores another type would make getString throw
        // here.
        p.setOnPreferenceChangeListener(summaryUpdater);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p.getContext());
        String pref = prefs.getString(p.getKey(), "");
        summaryUpdater.onPreferenceChange(p, pref);
    }

    /**
     * Attaches a click handler that opens HelpFragment on the activity's fragment manager, with
     * the given name in its arguments under "source". A null helpPreference throws when the
     * listener is set.
     */
    public static void bindHelpButton(Preference helpPreference, final String source) {
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                HelpFragment dialogFragment = new HelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("source", source);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(instance.getSupportFragmentManager(), "Help");
                return true;
            }
        });
    }
}
