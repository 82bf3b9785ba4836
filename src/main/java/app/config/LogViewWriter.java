package app.config;

import android.util.Log;
import android.widget.TextView;

/**
 * Small adapter that writes log entries both to Android's {@link Log} output and
 * to a bound {@link TextView}.
 */
public class LogViewWriter {

    public TextView textView;
    public String logTag;

    public LogViewWriter(TextView view, String logTag) {
        this.textView = view;
        this.logTag = logTag;
    }

    /**
     * Passing null empties the view.
     */
    public void clear() {
        textView.setText(null);
    }

    /**
     * Must run on the thread that owns textView, since a TextView may only change there. The
     * newline goes to the view only, not to Log.d.
     */
    public void addLine(String message) {
        textView.append(message);
        textView.append("\n");
        textView.invalidate();
        Log.d(this.logTag, message);
    }
}
