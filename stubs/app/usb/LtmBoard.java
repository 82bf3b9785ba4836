// Stand-in for the LTM charge-control board on the USB-serial link (no board exists here).
package app.usb;

import android.hardware.usb.UsbDevice;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One board per USB device (by serial number, else device name), reachable through forSerial so a
 * run can see what the app commanded. It answers from the state it keeps:
 * 0x7F probe: the application status byte (6..9), or 'y' (121) in loader mode;
 * "!<n>v": version group n as "@n,<major>,<minor 3 digits>V\r\n" (no reply for a missing group);
 * "!<n>c": parameter n as "@n,<digit>C\r\n"; "!<n>,<v>C": sets parameter n;
 * "!1P"/"!5P": charging on; "!2P"/"!3P"/"!4P"/"!6P": charging off; "!1R": reset, "!100R": hard reset;
 * "!1E"/"!2E": ethernet on/off; "!U": keep-alive; loader mode only: {0x00,0xFF} gives 9 bytes
 * {'y',0,0x55,0xAA,minor/100,minor%100,0,major,0} of version group 1.
 */
public class LtmBoard {
    private static final Map<String, LtmBoard> boards = new HashMap<>();

    /** Application status byte sent for the probe (6..9). */
    public int status = 6;
    public boolean loaderMode;
    /** Version groups 0, 1 and (optionally) 2 as {major, minor}. */
    public int[][] versions = {{1, 205}, {2, 310}, {1, 104}};
    /** Parameters 0..9 (1 pwt, 2 pwa, 3 kat, 6 erc). */
    public int[] params = {0, 7, 1, 5, 0, 0, 2, 0, 0, 0};
    public volatile boolean charging;
    public boolean ethernetOn = true;
    public int resets;
    public int hardResets;
    public int keepAlives;
    public String lastCommand = "";
    /** Every command received, in order, e.g. "!1P", "!3,5C", "probe". */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private StringBuilder command;
    private int previous = -1;

    public static synchronized LtmBoard forSerial(String serialNumber) {
        LtmBoard board = boards.get(serialNumber);
        if (board == null) {
            board = new LtmBoard();
            boards.put(serialNumber, board);
        }
        return board;
    }

    /** Forgets every board, e.g. between runs. */
    public static synchronized void removeAll() {
        boards.clear();
    }

    static LtmBoard forDevice(UsbDevice device) {
        String serialNumber = device.getSerialNumber();
        return forSerial(serialNumber != null ? serialNumber : device.getDeviceName());
    }

    /** Takes the bytes the app wrote and returns the board's reply to them. */
    public synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c == 0x7F) {
                this.commands.add("probe");
                reply.write(this.loaderMode ? 121 : this.status);
            } else if (this.loaderMode) {
                if (this.previous == 0x00 && c == 0xFF) {
                    this.commands.add("loader version");
                    int major = this.versions[1][0];
                    int minor = this.versions[1][1];
                    reply.write(new byte[]{121, 0, 0x55, (byte) 0xAA, (byte) (minor / 100), (byte) (minor % 100), 0, (byte) major, 0}, 0, 9);
                }
            } else if (c == '!') {
                this.command = new StringBuilder();
            } else if (this.command != null) {
                if (Character.isLetter(c)) {
                    String args = this.command.toString();
                    this.command = null;
                    byte[] answer = execute(args, (char) c).getBytes(StandardCharsets.US_ASCII);
                    reply.write(answer, 0, answer.length);
                } else {
                    this.command.append((char) c);
                }
            }
            this.previous = c;
        }
        return reply.toByteArray();
    }

    private String execute(String args, char letter) {
        String text = "!" + args + letter;
        this.commands.add(text);
        this.lastCommand = text;
        try {
            switch (letter) {
                case 'v':
                    int group = Integer.parseInt(args);
                    if (group < this.versions.length) {
                        return String.format("@%d,%d,%03dV\r\n", group, this.versions[group][0], this.versions[group][1]);
                    }
                    break;
                case 'c':
                    int id = Integer.parseInt(args);
                    return "@" + id + "," + this.params[id] + "C\r\n";
                case 'C':
                    String[] idValue = args.split(",");
                    this.params[Integer.parseInt(idValue[0])] = Integer.parseInt(idValue[1]);
                    break;
                case 'P':
                    int power = Integer.parseInt(args);
                    if (power == 1 || power == 5) {
                        this.charging = true;
                    } else if (power == 2 || power == 3 || power == 4 || power == 6) {
                        this.charging = false;
                    }
                    break;
                case 'R':
                    if (args.equals("1")) {
                        this.resets++;
                    } else if (args.equals("100")) {
                        this.hardResets++;
                    }
                    break;
                case 'E':
                    if (args.equals("1")) {
                        this.ethernetOn = true;
                    } else if (args.equals("2")) {
                        this.ethernetOn = false;
                    }
                    break;
                case 'U':
                    this.keepAlives++;
                    break;
            }
        } catch (RuntimeException e) {
            // A malformed command is ignored, as by the board.
        }
        return "";
    }
}
