/*
 * Keeps three files in the external files directory (an app debug log, an LTM log and a config
 * file) as File and file Uri pairs. It reports which of them exist and copies one into a document
 * opened through the ContentResolver. The source is read through its Uri path, so it needs a file
 * Uri such as the three built here. getExportFolderName builds a name from the device model and
 * the current local time.
 */
package app.config;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LogFileManager {

    public ContentResolver resolver;
    public File debugLogFile;
    public File ltmLogFile;
    public File configFile;
    public Uri appLogUri, ltmLogUri, configUri;
    public SharedPreferences prefs;

    public LogFileManager(ContentResolver resolver, File externalFilesDirectory, SharedPreferences prefs) {
        this.resolver = resolver;
        // Each path joins the directory and a fixed name by string concatenation; the Uris below
        // point at these same Files.
        this.debugLogFile = new File(externalFilesDirectory + "/LAVA_LTM_LOG.txt");
        this.ltmLogFile = new File(externalFilesDirectory + "/LTM_LOG.txt");
        this.configFile = new File(externalFilesDirectory + "/LTM_CFG.txt");
        this.appLogUri = Uri.fromFile(debugLogFile);
        this.ltmLogUri = Uri.fromFile(ltmLogFile);
        this.configUri = Uri.fromFile(configFile);
        this.prefs = prefs;
    }

    /**
     * Copies fromUri line by line into the document opened for writing. Every line, the last one
     * included, gets a CRLF ending whatever the source used. Bytes use the platform default
     * charset. Any IOException, or a document that opens with no descriptor, gives false.
     */
    public final boolean copyFile(Uri fromUri, Uri uriTree) {
        // The descriptor opened in "w" mode is closed by this try after the inner streams are
        // closed.
        try (ParcelFileDescriptor pfd = this.resolver.openFileDescriptor(uriTree,"w", null)) {
            if (pfd == null) {
                return false;
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                 BufferedReader reader = new BufferedReader(new FileReader(fromUri.getPath()))) {
                String line;
                // readLine strips any of the \n, \r or \r\n endings, so a source with mixed
                // endings comes out with CRLF throughout.
                while ((line = reader.readLine()) != null) {
                    fileOutputStream.write(line.getBytes());
                    fileOutputStream.write("\r\n".getBytes());
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean hasAppLog() {
        return debugLogFile.exists();
    }

    public boolean hasConfigFile() {
        return configFile.exists();
    }

    public boolean hasLtmLog() {
        return ltmLogFile.exists();
    }

    public String getExportFolderName() {
        LocalDateTime localDateTime = LocalDateTime.now();
        // Time has second resolution, so two exports within the same second get the same folder
        // name.
        String formatter = localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        return "LTM_" + Build.MODEL + "_" + formatter;
    }
}
