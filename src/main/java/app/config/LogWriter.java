/*
 * Appends one-line entries to a file in the app's external files directory. The first write to an
 * empty file adds a header describing the device. Each entry holds epoch seconds, an optional
 * local timestamp and the message, ended by CRLF. Failures are sent only to logcat.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LogWriter {
    /**
     * Counts every write that reaches the file. An empty message still adds a bare line break and
     * is counted.
     */
    public long entryCount = 0;
    public boolean includeTimestamp = true;
    public Context context;
    public String fileName;
    public String title;

    public LogWriter(String fileName, String title, Context context) {
        this.fileName = fileName;
        // A null title becomes empty, so the header never prints "null".
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
        }
        this.context = context;
    }

    public File getLogDirectory() {
        return this.context.getExternalFilesDir(null);
    }

    public long getFileSize() {
        long length = 0;
        try {
            File fileLogDirectory = getLogDirectory();
            File file = new File(fileLogDirectory, "/" + this.fileName);
            // File.length returns 0 for a missing file, so 0 means absent or empty.
            length = file.length();
            return length;
        } catch (Exception e) {
            return length;
        }
    }

    public void writeEntry(String message) {
        FileWriter fileWriter = null;
        try {
            // The timestamp uses the local time zone, while the first field below is UTC epoch
            // seconds.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss"));
            File fileLogDirectory = getLogDirectory();
            File file = new File(fileLogDirectory, "/" + this.fileName);
            long size = 0;
            if (file.exists()) {
                size = file.length();
            }
            // The limit is 50 × 1024 × 1024 bytes. At or above it, writeEntry silently drops
            // entries, and entryCount stays unchanged.
            if (size < 52428800) {
                fileWriter = new FileWriter(file, true);
                // The header is written only when the file is new or empty.
                if (size == 0) {
                    fileWriter.write("; ---------------------------------------------------------------\r\n");
                    fileWriter.write("; File Title    : " + this.title + "\r\n");
                    fileWriter.write(";\r\n");
                    fileWriter.write("; Manufacturer  : " + Build.MANUFACTURER + "\r\n");
                    fileWriter.write("; Model         : " + Build.MODEL + "\r\n");
                    fileWriter.write("; Product       : " + Build.PRODUCT + "\r\n");
                    fileWriter.write("; Android       : " + Build.VERSION.RELEASE + "\r\n");
                    fileWriter.write("; Build Number  : " + Build.DISPLAY + "\r\n");
                    fileWriter.write("; Security Patch: " + Build.VERSION.SECURITY_PATCH + "\r\n");
                    fileWriter.write("; SDK Number    : " + Build.VERSION.SDK_INT + "\r\n");
                    fileWriter.write("; ---------------------------------------------------------------\r\n");
                }
                if (message.length() > 0) {
                    // Line breaks are removed so that each entry stays on a single line.
                    message = message.replace("\n", "").replace("\r", "");
                    fileWriter.write((System.currentTimeMillis() / 1000) + ",");
                    if (this.includeTimestamp) {
                        fileWriter.write(timestamp + ",");
                    }
                    fileWriter.write(message);
                }
                this.entryCount++;
                fileWriter.write("\r\n");
                fileWriter.flush();
                fileWriter.close();
                Log.d("LTM", "DebugLog -> " + message);
            }
            return;
        } catch (FileNotFoundException e) {
            Log.d("LTM", "DebugLog e=" + e.getMessage());
            // Control reaches the close below only if the writer was opened before the exception.
            if (fileWriter == null) {
                return;
            }
        } catch (IOException e) {
            Log.d("LTM", "DebugLog e=" + e.getMessage());
            if (fileWriter == null) {
                return;
            }
        }
        try {
            fileWriter.close();
        } catch (IOException e) {
        }
    }
}
