package app.config;

/**
 * Holds the settings values; {@link #copyFrom(SettingsState)} copies them from
 * another instance and {@link #resetDefaults()} restores the defaults.
 */
public class SettingsState {

    /**
     * All fields are public and mutable with no locking. Each value and its matching ...Set flag
     * are copied together by copyFrom, and the flag is false after resetDefaults.
     */
    public boolean averageEnabled;
    public int endpointLimit;
    public int auxiliaryHigh;
    public int thresholdPercent;
    public int endpointMargin;
    public boolean auxiliaryActive;
    public int stepSize;
    public boolean endpointSet;
    public boolean auxiliaryVisible;
    public boolean stepSizeSet;
    public int calibrationMode;
    public boolean auxiliaryLocked;
    public int offsetValue;
    public int calibrationValue;
    public String extraName;
    public boolean offsetValueSet;
    public boolean calibrationSet;
    public int extraLow;
    public boolean offsetLocked;
    public int gainPercent;
    public int extraHigh;
    public int reservedValue;
    public int filterMode;
    public String titleText;
    public int retryCount;
    public boolean gainSet;
    public boolean titleTextSet;
    public boolean retryCountSet;
    public int filterLevel;
    public String footerText;
    public int retryDelay;
    public boolean filterSet;
    public boolean footerTextSet;
    public boolean retryDelaySet;
    public int frequencyDivisor;
    public int footerStyle;
    public int pollInterval;
    public boolean audioEnabled;
    public boolean footerStyleSet;
    public int pollTimeout;
    public String serialText;
    public int reportInterval;
    public boolean verboseLog;
    public boolean reportIntervalSet;
    public String modelText;
    public int historyDays;
    public boolean passLog;
    public boolean historyDaysSet;
    public int logOffset;
    public int alertMode;
    public boolean initialScan;
    public boolean alertModeSet;
    public int sampleRate;
    public int alertRepeat;
    public boolean sampleRateSet;
    public boolean alertRepeatSet;
    public int displayMode;
    public int alertLevel;
    public boolean displayModeSet;
    public boolean alertLevelSet;
    public boolean displayLocked;
    public int stopHour;
    public int displayScale;
    public int stopMinute;
    public int profileMode;
    public long configId;
    public int startHour;
    public int startMode;
    public String configName;
    public int startMinute;
    public int profileIndex;
    public boolean configNameSet;
    public int weeklyEventMode;
    public boolean profileIndexSet;
    public String configLabel;
    public int scheduleMode;
    public boolean promptOnStart;
    public boolean configLabelSet;
    public int scheduleStartHour;
    public boolean promptOnStop;
    public int inputMode;
    public int scheduleEndHour;
    public boolean autoRestart;
    public boolean inputModeSet;
    public int scheduleDays;
    public String primaryName;
    public int outputMode;
    public int scheduleRepeat;
    public int primaryLow;
    public boolean outputModeSet;
    public int scheduleStep;
    public int primaryHigh;
    public int unitMode;
    public int dayStartMinute;
    public boolean primaryActive;
    public boolean unitModeSet;
    public int dayEndMinute;
    public boolean primaryVisible;
    public int startDelay;
    public int nightStartMinute;
    public boolean primaryLocked;
    public boolean startDelaySet;
    public int nightEndMinute;
    public String secondaryName;
    public int channelCount;
    public boolean scheduleEnabled;
    public int secondaryLow;
    public int channelOffset;
    public int notifyMode;
    public int secondaryHigh;
    public int probeType;
    public int notifyLevel;
    public boolean secondaryActive;
    public boolean probeTypeSet;
    public boolean notifyEnabled;
    public boolean secondaryVisible;
    public int sensorType;
    public int passMode;
    public boolean secondaryLocked;
    public boolean sensorTypeSet;
    public int debugLogLevel;
    public String tertiaryName;
    public boolean upperLevelSet;
    public int logMode;
    public int tertiaryLow;
    public boolean lowerLevelSet;
    public int logLimit;
    public int tertiaryHigh;
    public int upperLevel;
    public int logCount;
    public boolean tertiaryActive;
    public int lowerLevel;
    public boolean logEnabled;
    public boolean tertiaryVisible;
    public boolean levelsSet;
    public boolean passModeSet;
    public boolean tertiaryLocked;
    public int levelsMode;
    public int passCount;
    public String auxiliaryName;
    public int averageCount;
    public boolean passCountSet;
    public int auxiliaryLow;

    /**
     * A new instance starts from resetDefaults. Fields that method does not assign keep Java's
     * initial values, so the channel names, extraName, serialText and modelText start as null, not
     * as empty strings.
     */
    public SettingsState() {
        resetDefaults();
    }

    /**
     * Copies the values from {@code other} into this instance, field by field.
     */
    public void copyFrom(SettingsState other) {
        configId = other.configId;
        configName = other.configName;
        configNameSet = other.configNameSet;
        configLabel = other.configLabel;
        configLabelSet = other.configLabelSet;
        profileIndex = other.profileIndex;
        profileIndexSet = other.profileIndexSet;
        profileMode = other.profileMode;
        titleText = other.titleText;
        titleTextSet = other.titleTextSet;
        footerText = other.footerText;
        footerTextSet = other.footerTextSet;
        footerStyle = other.footerStyle;
        footerStyleSet = other.footerStyleSet;
        displayMode = other.displayMode;
        displayModeSet = other.displayModeSet;
        displayLocked = other.displayLocked;
        displayScale = other.displayScale;
        inputMode = other.inputMode;
        inputModeSet = other.inputModeSet;
        outputMode = other.outputMode;
        outputModeSet = other.outputModeSet;
        unitMode = other.unitMode;
        unitModeSet = other.unitModeSet;
        startDelay = other.startDelay;
        startDelaySet = other.startDelaySet;
        channelCount = other.channelCount;
        channelOffset = other.channelOffset;
        startMode = other.startMode;
        sensorType = other.sensorType;
        sensorTypeSet = other.sensorTypeSet;
        probeType = other.probeType;
        probeTypeSet = other.probeTypeSet;
        upperLevel = other.upperLevel;
        lowerLevel = other.lowerLevel;
        upperLevelSet = other.upperLevelSet;
        lowerLevelSet = other.lowerLevelSet;
        levelsMode = other.levelsMode;
        levelsSet = other.levelsSet;
        averageCount = other.averageCount;
        averageEnabled = other.averageEnabled;
        thresholdPercent = other.thresholdPercent;
        stepSize = other.stepSize;
        stepSizeSet = other.stepSizeSet;
        offsetValue = other.offsetValue;
        offsetValueSet = other.offsetValueSet;
        offsetLocked = other.offsetLocked;
        retryCount = other.retryCount;
        retryCountSet = other.retryCountSet;
        retryDelay = other.retryDelay;
        retryDelaySet = other.retryDelaySet;
        pollInterval = other.pollInterval;
        pollTimeout = other.pollTimeout;
        reportInterval = other.reportInterval;
        reportIntervalSet = other.reportIntervalSet;
        historyDays = other.historyDays;
        historyDaysSet = other.historyDaysSet;
        alertMode = other.alertMode;
        alertModeSet = other.alertModeSet;
        alertRepeat = other.alertRepeat;
        alertRepeatSet = other.alertRepeatSet;
        alertLevel = other.alertLevel;
        alertLevelSet = other.alertLevelSet;
        weeklyEventMode = other.weeklyEventMode;
        stopHour = other.stopHour;
        stopMinute = other.stopMinute;
        startHour = other.startHour;
        startMinute = other.startMinute;
        scheduleMode = other.scheduleMode;
        scheduleStartHour = other.scheduleStartHour;
        scheduleEndHour = other.scheduleEndHour;
        scheduleDays = other.scheduleDays;
        scheduleRepeat = other.scheduleRepeat;
        scheduleStep = other.scheduleStep;
        dayStartMinute = other.dayStartMinute;
        dayEndMinute = other.dayEndMinute;
        nightStartMinute = other.nightStartMinute;
        nightEndMinute = other.nightEndMinute;
        scheduleEnabled = other.scheduleEnabled;
        notifyMode = other.notifyMode;
        notifyLevel = other.notifyLevel;
        notifyEnabled = other.notifyEnabled;
        passMode = other.passMode;
        frequencyDivisor = other.frequencyDivisor;
        audioEnabled = other.audioEnabled;
        debugLogLevel = other.debugLogLevel;
        logMode = other.logMode;
        logLimit = other.logLimit;
        logCount = other.logCount;
        logEnabled = other.logEnabled;
        passModeSet = other.passModeSet;
        passCount = other.passCount;
        passCountSet = other.passCountSet;
        endpointLimit = other.endpointLimit;
        endpointMargin = other.endpointMargin;
        endpointSet = other.endpointSet;
        calibrationMode = other.calibrationMode;
        calibrationValue = other.calibrationValue;
        calibrationSet = other.calibrationSet;
        gainPercent = other.gainPercent;
        filterMode = other.filterMode;
        gainSet = other.gainSet;
        filterSet = other.filterSet;
        filterLevel = other.filterLevel;
        sampleRate = other.sampleRate;
        sampleRateSet = other.sampleRateSet;
        serialText = other.serialText;
        verboseLog = other.verboseLog;
        modelText = other.modelText;
        passLog = other.passLog;
        logOffset = other.logOffset;
        initialScan = other.initialScan;
        promptOnStart = other.promptOnStart;
        promptOnStop = other.promptOnStop;
        autoRestart = other.autoRestart;
        primaryName = other.primaryName;
        primaryLow = other.primaryLow;
        primaryHigh = other.primaryHigh;
        primaryActive = other.primaryActive;
        primaryVisible = other.primaryVisible;
        primaryLocked = other.primaryLocked;
        secondaryName = other.secondaryName;
        secondaryLow = other.secondaryLow;
        secondaryHigh = other.secondaryHigh;
        secondaryActive = other.secondaryActive;
        secondaryVisible = other.secondaryVisible;
        secondaryLocked = other.secondaryLocked;
        tertiaryName = other.tertiaryName;
        tertiaryLow = other.tertiaryLow;
        tertiaryHigh = other.tertiaryHigh;
        tertiaryActive = other.tertiaryActive;
        tertiaryVisible = other.tertiaryVisible;
        tertiaryLocked = other.tertiaryLocked;
        auxiliaryName = other.auxiliaryName;
        auxiliaryLow = other.auxiliaryLow;
        auxiliaryHigh = other.auxiliaryHigh;
        auxiliaryActive = other.auxiliaryActive;
        auxiliaryVisible = other.auxiliaryVisible;
        auxiliaryLocked = other.auxiliaryLocked;
        extraName = other.extraName;
        extraLow = other.extraLow;
        extraHigh = other.extraHigh;
    }

    /**
     * Sets the fields to their default values.
     */
    public void resetDefaults() {
        // Every ...Set flag and every lock and visibility flag ends up false here, so a reset
        // instance reports nothing as set.
        configId = 0L;
        configName = "";
        configNameSet = false;
        configLabel = "";
        configLabelSet = false;
        profileIndex = 0;
        profileIndexSet = false;
        // Several modes default to 1 rather than 0: profileMode, inputMode, outputMode, alertMode,
        // notifyMode, logMode, passMode and calibrationMode. Code reading them must not assume 0
        // means untouched.
        profileMode = 1;
        titleText = "";
        titleTextSet = false;
        footerText = "";
        footerTextSet = false;
        footerStyle = 0;
        footerStyleSet = false;
        displayMode = 0;
        displayModeSet = false;
        displayLocked = false;
        displayScale = 1;
        inputMode = 1;
        inputModeSet = false;
        outputMode = 1;
        outputModeSet = false;
        unitMode = 0;
        unitModeSet = false;
        startDelay = 2;
        startDelaySet = false;
        sampleRate = 1;
        sampleRateSet = false;
        channelCount = 1;
        channelOffset = 0;
        startMode = 0;
        sensorType = 2;
        sensorTypeSet = false;
        probeType = 2;
        probeTypeSet = false;
        levelsSet = false;
        levelsMode = 0;
        upperLevel = 75;
        lowerLevel = 45;
        upperLevelSet = false;
        lowerLevelSet = false;
        averageCount = 2;
        thresholdPercent = 50;
        stepSize = 1;
        stepSizeSet = false;
        offsetValue = 0;
        offsetValueSet = false;
        offsetLocked = false;
        retryCount = 0;
        retryCountSet = false;
        retryDelay = 0;
        retryDelaySet = false;
        // pollTimeout defaults to twice pollInterval, 2 against 1.
        pollInterval = 1;
        pollTimeout = 2;
        reportInterval = 5;
        reportIntervalSet = false;
        historyDays = 7;
        historyDaysSet = false;
        alertMode = 1;
        alertModeSet = false;
        alertRepeat = 1;
        alertRepeatSet = false;
        alertLevel = 1;
        alertLevelSet = false;
        weeklyEventMode = 0;
        // The start time defaults to 0:00, while the stop time and the schedule hours use -1, a
        // value outside 0 to 23 and 0 to 59. Readers must allow these fields to be negative.
        startHour = 0;
        startMinute = 0;
        stopHour = -1;
        stopMinute = -1;
        scheduleMode = 0;
        scheduleStartHour = -1;
        scheduleEndHour = -1;
        // scheduleDays, scheduleRepeat and scheduleStep default to 1, not 0.
        scheduleDays = 1;
        scheduleRepeat = 1;
        scheduleStep = 1;
        // All day and night minute bounds default to 0, so each window's start equals its end
        // until set.
        dayStartMinute = 0;
        dayEndMinute = 0;
        nightStartMinute = 0;
        nightEndMinute = 0;
        scheduleEnabled = false;
        notifyMode = 1;
        notifyLevel = 1;
        notifyEnabled = false;
        debugLogLevel = 0;
        logMode = 1;
        logLimit = 0;
        logCount = 0;
        logEnabled = false;
        passMode = 1;
        passModeSet = false;
        passCount = 1;
        passCountSet = false;
        endpointLimit = 45;
        endpointMargin = 10;
        endpointSet = false;
        calibrationMode = 1;
        calibrationValue = 3700;
        calibrationSet = false;
        gainPercent = 100;
        gainSet = false;
        filterMode = 0;
        filterSet = false;
        filterLevel = 0;
        sampleRate = 1;
        sampleRateSet = false;
        frequencyDivisor = 1;
        // audioEnabled and initialScan are the only flags here that default to true.
        audioEnabled = true;
        verboseLog = false;
        passLog = false;
        logOffset = 0;
        initialScan = true;
        promptOnStart = false;
        promptOnStop = false;
        autoRestart = false;
        // Only the active, visible and locked flags of the channels are reset. Their names and low
        // and high values, the extra* fields and reservedValue keep whatever they held, so
        // resetting a used instance leaves those unchanged.
        primaryActive = false;
        primaryVisible = false;
        primaryLocked = false;
        secondaryActive = false;
        secondaryVisible = false;
        secondaryLocked = false;
        tertiaryActive = false;
        tertiaryVisible = false;
        tertiaryLocked = false;
        auxiliaryActive = false;
        auxiliaryVisible = false;
        auxiliaryLocked = false;
        averageCount = 2;
        averageEnabled = false;
    }
}
