// Stand-in for an open port of the FTDI D2xx USB-serial driver for Android (served by no registry).
package app.usb;

import android.util.Log;
import java.util.Arrays;

/**
 * Written bytes go to the stand-in LtmBoard; its replies wait here until read or purged.
 */
public class UartDevice {
    /** Driver parameters; readTimeout in ms. */
    public static class Settings {
        public int readTimeout = 5000;
    }

    public final Settings settings = new Settings();
    private final LtmBoard board;
    private byte[] received = new byte[0];
    private boolean open = true;

    UartDevice(LtmBoard board) {
        this.board = board;
    }

    /** No line settings to make: the bytes go straight to the board. */
    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return this.open;
    }

    /**
     * The rate is ignored and only the open flag is returned, unlike the D2xx driver, which sets
     * the chip's baud rate.
     */
    public boolean setBaudRate(int baudRate) {
        return this.open;
    }

    /** Flags: 1 clears the received bytes, 2 the bytes still to send (none wait here). */
    public synchronized boolean purge(byte flags) {
        if ((flags & 1) != 0) {
            this.received = new byte[0];
        }
        return this.open;
    }

    /** Sends length bytes of data to the board; returns the count sent, -1 when closed. */
    public synchronized int write(byte[] data, int length, boolean wait) {
        if (!this.open) {
            return -1;
        }
        byte[] reply = this.board.receive(Arrays.copyOf(data, length));
        if (BoardProtocol.verbose) {
            Log.d("UART", "tx " + Arrays.toString(Arrays.copyOf(data, length)) + " rx " + Arrays.toString(reply));
        }
        int old = this.received.length;
        this.received = Arrays.copyOf(this.received, old + reply.length);
        System.arraycopy(reply, 0, this.received, old, reply.length);
        return length;
    }

    public synchronized int bytesAvailable() {
        return this.received.length;
    }

    public int read(byte[] data, int length) {
        return readWithTimeout(data, length, this.settings.readTimeout);
    }

    /** Copies up to length received bytes into data; the board has answered already, so no wait. */
    public synchronized int readWithTimeout(byte[] data, int length, long waitMs) {
        if (!this.open) {
            return -1;
        }
        int n = Math.min(length, this.received.length);
        System.arraycopy(this.received, 0, data, 0, n);
        this.received = Arrays.copyOfRange(this.received, n, this.received.length);
        return n;
    }

    public boolean isOpen() {
        return this.open;
    }

    public synchronized void close() {
        this.open = false;
        this.received = new byte[0];
    }
}
