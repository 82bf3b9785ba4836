/*
 * Drives a board over a serial port taken from uartBus. The setters only record requests as
 * pending flags plus mode and parameter fields; a later sendConfig probes the port and turns each
 * pending flag into one sendCommand call. getDeviceInfo is a separate probe that sends version and
 * pair-count queries and stores what it parses in static fields. Each port operation holds the
 * uartBus lock while it counts devices, opens the port by name or index, sets 9600 baud without
 * flow control, purges, talks and closes. While uartBus is null, every operation returns a failure
 * code.
 */
package app.config;

import android.content.Context;
import android.util.Log;
import app.usb.BoardProtocol;
import app.usb.UartDevice;
import java.nio.charset.Charset;

public class BoardLink {
    /**
     * These are static, so they are shared by every instance and keep their values between calls.
     * A read that fails or doesn't match leaves earlier results in place. Only the has* flags tell
     * whether a value was ever filled in.
     */
    public static boolean hasBootVersion;
    public static boolean hasExtraVersion;
    public static boolean hasPairCounts;
    public static boolean hasRomVersion;
    public static int bootVersionMajor;
    public static int bootVersionMinor;
    public static int extraVersion;
    public static int pairCountA;
    public static int pairCountB;
    public static int romVersionMajor;
    public static int romVersionMinor;
    /**
     * Passed to every countDevices and open call, and to the LogWriter built in the constructor.
     */
    public Context appContext;
    /**
     * Controls logging: sendCommand logs only when this is non-zero, some command messages need
     * more than 1, logDebug needs 3, and writeDebugLog needs 10, so with the default 0 nothing is
     * written.
     */
    public int debugLevel;
    /**
     * Target of writeDebugLog's file output.
     */
    public LogWriter debugLog;
    /**
     * Parameters for commands 12 to 15; each is read only when sendCommand builds its text, so the
     * value at send time is the one used.
     */
    public int ercParam;
    public int idleCount;
    /**
     * Set by sendConfig to the wall-clock milliseconds of the last probe whose reply kept the
     * pending requests.
     */
    public long lastRunTime;
    public int katParam;
    /**
     * Read by sendConfig when it picks which command a pending start or stop request becomes, so
     * the values stored last before the cycle win.
     */
    public int modeKind;
    public int modeValue;
    /**
     * Pending-request flags. sendConfig clears each one just before it sends the matching command,
     * so every request goes out at most once, whatever sendCommand returns.
     */
    public boolean pendingCmd1;
    public boolean pendingCmd10;
    public boolean pendingCmd11;
    public boolean pendingCmd2;
    public boolean pendingCmd8;
    public boolean pendingCmd9;
    public boolean pendingErc;
    public boolean pendingKat;
    public boolean pendingPwa;
    public boolean pendingPwt;
    /**
     * Used when useNamedPort is false.
     */
    public int portIndex;
    /**
     * Used when useNamedPort is true.
     */
    public String portName;
    public int pwaParam;
    public int pwtParam;
    /**
     * Its object monitor serialises port access across methods. Every port operation needs it to
     * be assigned first.
     */
    public BoardProtocol uartBus;
    /**
     * Selects openByName with portName (true) or openByIndex with portIndex (false) in all three
     * port methods.
     */
    public boolean useNamedPort;
    public boolean knownAdapterIgnored;
    public boolean unknownAdapterMonitored;

    /**
     * All requests start cleared. The parameter defaults are what the next parameter commands send
     * if no setter is called.
     */
    public BoardLink(Context ctx) {
        this.pendingCmd1 = false;
        this.pendingCmd2 = false;
        this.pendingCmd8 = false;
        this.pendingCmd9 = false;
        this.pendingCmd10 = false;
        this.pendingCmd11 = false;
        this.pendingPwt = false;
        this.pendingPwa = false;
        this.pendingKat = false;
        this.pendingErc = false;
        // With kind 2 and value 1, a pending start sends command 1 ("!1P") and a pending stop
        // sends command 3 ("!3P").
        this.modeKind = 2;
        this.modeValue = 1;
        this.pwtParam = 7;
        this.pwaParam = 1;
        this.katParam = 5;
        this.ercParam = 2;
        this.debugLevel = 0;
        this.useNamedPort = false;
        this.portName = "";
        this.portIndex = 0;
        this.idleCount = 0;
        this.lastRunTime = 0;
        // Until a caller assigns the bus, getDeviceInfo returns -1, sendCommand returns 1 and
        // sendConfig drops all pending requests.
        this.uartBus = null;
        this.appContext = ctx;
        // The log is created at construction, so writeDebugLog's null check only matters if the
        // field is later set to null.
        this.debugLog = new LogWriter("ACME_LTM_LOG.txt", "ACME LTM LOG", ctx);
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 becomes 255 and 127 stays 127.
     */
    public int toUnsigned(byte b) {
        return b < 0 ? b + 256 : b;
    }


    /**
     * This requires level 3, but writeDebugLog itself returns below level 10. So these messages
     * only reach the log at level 10 or above.
     */
    public final void logDebug(String msg) {
        try {
            if (this.debugLevel >= 3) {
                writeDebugLog(msg);
            }
        } catch (Exception e) {
        }
    }

    // Three ASCII digits to a number, -1 if any is not a digit
    public final int parseVersion3(int h, int t, int u) {
        int hv = digitValue(h);
        int tv = digitValue(t);
        int uv = digitValue(u);
        if (hv < 0 || tv < 0 || uv < 0) {
            return -1;
        }
        // For example '2','1','5' (50, 49, 53) gives 2*100 + 1*10 + 5 = 215, while '2','x','5'
        // gives -1.
        return (hv * 100) + (tv * 10) + uv;
    }

    /**
     * ASCII '0'..'9' (48..57) map to 0..9, and everything else to -1, so a non-digit version byte
     * is stored as -1.
     */
    public final int digitValue(int ch) {
        if (ch < 48 || ch > 57) {
            return -1;
        }
        return ch - 48;
    }

    /**
     * Result codes: 6 to 9 or 121 echo the first probe reply byte. Negative values are failures:
     * -1 no bus, -2 no device, -3 open returned null, -4 not open, -5 no reply, -6 or -7
     * exception, -10 unknown version layout, -20 bad pair-count reply, -30 loader read threw, -99
     * unrecognised probe reply.
     */
    public int getDeviceInfo() {
        // Declared outside the try so the catch can close a port that was opened before an
        // exception.
        UartDevice u = null;
        // rc stays 0 only while the probe reply is unrecognised; that case becomes -99 near the
        // end.
        int rc = 0;
        try {
            BoardProtocol bus = this.uartBus;
            if (bus == null) {
                rc = -1;
            } else {
                // Every port operation in this class holds the bus lock, so a version read, a
                // probe and a command never interleave on the wire for callers sharing this bus.
                synchronized (bus) {
                    int devCount = this.uartBus.countDevices(this.appContext);
                    if (devCount <= 0) {
                        rc = -2;
                    } else {
                        // The name or index is read afresh on every call, so changing the fields
                        // takes effect on the next operation.
                        if (this.useNamedPort) {
                            u = this.uartBus.openByName(this.appContext, this.portName);
                        } else {
                            u = this.uartBus.openByIndex(this.appContext, this.portIndex);
                        }
                        if (u == null) {
                            rc = -3;
                        } else if (u.isOpen()) {
                            int readLen;
                            byte[] inbuf = new byte[64];
                            char[] outbuf = new char[64];
                            int b, bp;
                            StringBuilder outStr;
                            byte[] probe1, resp1;
                            int bv;
                            // The port is configured on every open, since it is opened and closed
                            // for each operation. The initial purge uses mode 3, the purges before
                            // later writes use mode 1.
                            u.setFlowControl((short) 0, (byte) 0, (byte) 0);
                            u.setBaudRate(9600);
                            u.purge((byte) 3);
                            // Each write is followed by a fixed 150 ms wait before counting the
                            // available bytes. A device that answers more slowly yields a short
                            // count, which then fails the exact-length checks below.
                            Thread.sleep(150);
                            // Stale bytes are purged before each probe because the reply is
                            // identified by its exact length.
                            u.purge((byte) 1);
                            // Probe byte; the first reply byte selects how the version is read
                            probe1 = new byte[]{Byte.MAX_VALUE};
                            // The single probe byte is the same one sendConfig sends, so both
                            // methods classify the device the same way.
                            u.write(probe1, probe1.length, true);
                            Thread.sleep(150);
                            readLen = u.bytesAvailable();
                            // Reads are capped at 64 bytes to fit the buffers; any excess stays
                            // unread until the next purge.
                            if (readLen > 64) {
                                readLen = 64;
                            }
                            // With no reply, rc -5 matches none of the branches below, so the port
                            // is just closed.
                            if (readLen <= 0) {
                                rc = -5;
                            } else {
                                u.read(inbuf, readLen);
                                // The first reply byte picks the path below: 6 to 9 take the ASCII
                                // version queries, and 121 takes the loader request.
                                if (inbuf[0] == 121) {
                                    rc = 121;
                                } else if (inbuf[0] == 6) {
                                    rc = 6;
                                } else if (inbuf[0] == 7) {
                                    rc = 7;
                                } else if (inbuf[0] == 8) {
                                    rc = 8;
                                } else if (inbuf[0] == 9) {
                                    rc = 9;
                                } else {
                                    // Any other first byte, including a 121 arriving second or
                                    // later, leaves rc 0.
                                    rc = 0;
                                }
                            }
                            // Runs three queries in order: the version groups, the pair counts,
                            // and a final "!5c" request. Their replies only fill fields and can
                            // turn rc into -10 or -20.
                            if (rc == 6 || rc == 7 || rc == 8 || rc == 9) {
                                u.purge((byte) 1);
                                byte[] probe2s = "!0v!1v!2v".getBytes();
                                u.write(probe2s, probe2s.length, true);
                                Thread.sleep(150);
                                readLen = u.bytesAvailable();
                                if (readLen > 64) {
                                    readLen = 64;
                                }
                                // When no bytes arrive, readLen stays 0 and the inbuf contents
                                // from the probe are left as they were; 0 matches no layout below,
                                // so rc becomes -10.
                                if (readLen >= 1) {
                                    u.read(inbuf, readLen);
                                    outStr = new StringBuilder();
                                    int idx = 0;
                                    while (idx < readLen) {
                                        outbuf[idx] = (char) inbuf[idx];
                                        outStr.append(String.format(" %02X", new Object[]{Byte.valueOf(inbuf[idx])}));
                                        idx++;
                                    }
                                }
                                // The reply length tells which of the version layouts was sent
                                if (readLen == 33) {
                                    // Each 11-byte group is '@', an unchecked byte, ',', a major
                                    // digit, ',', three minor digits, 'V' and two unchecked bytes,
                                    // at offsets 0, 11 and 22, so three groups give 33 bytes. If
                                    // any marker is wrong, nothing is stored and rc stays at the
                                    // probe value.
                                    if (inbuf[0] == 64 && inbuf[2] == 44 && inbuf[4] == 44 && inbuf[8] == 86 && inbuf[11] == 64 && inbuf[13] == 44 && inbuf[15] == 44 && inbuf[19] == 86 && inbuf[22] == 64 && inbuf[24] == 44 && inbuf[26] == 44 && inbuf[30] == 86) {
                                        bp = inbuf[1];
                                        bp = inbuf[3];
                                        // Non-digit version bytes are stored as -1 while the has*
                                        // flag is still set to true, so the flag only says that a
                                        // matching reply arrived.
                                        bootVersionMajor = digitValue(bp);
                                        // The bytes widen to int with their sign, so any non-ASCII
                                        // byte is negative and fails the digit test in digitValue.
                                        bootVersionMinor = parseVersion3(inbuf[5], inbuf[6], inbuf[7]);
                                        hasBootVersion = true;
                                        bp = inbuf[12];
                                        bp = inbuf[14];
                                        romVersionMajor = digitValue(bp);
                                        romVersionMinor = parseVersion3(inbuf[16], inbuf[17], inbuf[18]);
                                        hasRomVersion = true;
                                        bp = inbuf[23];
                                        bp = inbuf[25];
                                        bp = parseVersion3(inbuf[27], inbuf[28], inbuf[29]);
                                        extraVersion = bp;
                                        hasExtraVersion = true;
                                    }
                                } else if (readLen == 31) {
                                    // In this layout the second group has a one-digit minor, which
                                    // shifts the third group to offset 20, so its markers sit two
                                    // bytes earlier than in the 33-byte layout.
                                    if (inbuf[0] == 64 && inbuf[2] == 44 && inbuf[4] == 44 && inbuf[8] == 86 && inbuf[11] == 64 && inbuf[13] == 44 && inbuf[15] == 44 && inbuf[17] == 86 && inbuf[20] == 64 && inbuf[22] == 44 && inbuf[24] == 44 && inbuf[28] == 86) {
                                        bp = inbuf[1];
                                        bp = inbuf[3];
                                        bootVersionMajor = digitValue(bp);
                                        bootVersionMinor = parseVersion3(inbuf[5], inbuf[6], inbuf[7]);
                                        hasBootVersion = true;
                                        bp = inbuf[12];
                                        bp = inbuf[14];
                                        romVersionMajor = digitValue(bp);
                                        // Minor digit at 16 and its 'V' at 17, so this group is
                                        // two bytes shorter than in the 33-byte layout.
                                        romVersionMinor = digitValue(inbuf[16]);
                                        hasRomVersion = true;
                                        bp = inbuf[21];
                                        bp = inbuf[23];
                                        bp = parseVersion3(inbuf[25], inbuf[26], inbuf[27]);
                                        extraVersion = bp;
                                        hasExtraVersion = true;
                                    }
                                } else if (readLen == 22) {
                                    // Two-group replies carry no third value, so hasExtraVersion
                                    // is cleared here, while the boot and ROM flags are set.
                                    if (inbuf[0] == 64 && inbuf[2] == 44 && inbuf[4] == 44 && inbuf[8] == 86 && inbuf[11] == 64 && inbuf[13] == 44 && inbuf[15] == 44 && inbuf[19] == 86) {
                                        bp = inbuf[1];
                                        bp = inbuf[3];
                                        bootVersionMajor = digitValue(bp);
                                        bootVersionMinor = parseVersion3(inbuf[5], inbuf[6], inbuf[7]);
                                        hasBootVersion = true;
                                        bp = inbuf[12];
                                        bp = inbuf[14];
                                        romVersionMajor = digitValue(bp);
                                        romVersionMinor = parseVersion3(inbuf[16], inbuf[17], inbuf[18]);
                                        hasRomVersion = true;
                                        hasExtraVersion = false;
                                    }
                                } else if (readLen == 20) {
                                    // Two groups, the second with a one-digit minor: 11 + 9 = 20
                                    // bytes, with the second 'V' at offset 17.
                                    if (inbuf[0] == 64 && inbuf[2] == 44 && inbuf[4] == 44 && inbuf[8] == 86 && inbuf[11] == 64 && inbuf[13] == 44 && inbuf[15] == 44 && inbuf[17] == 86) {
                                        bp = inbuf[1];
                                        bp = inbuf[3];
                                        bootVersionMajor = digitValue(bp);
                                        bootVersionMinor = parseVersion3(inbuf[5], inbuf[6], inbuf[7]);
                                        hasBootVersion = true;
                                        bp = inbuf[12];
                                        bp = inbuf[14];
                                        romVersionMajor = digitValue(bp);
                                        romVersionMinor = digitValue(inbuf[16]);
                                        hasRomVersion = true;
                                        hasExtraVersion = false;
                                    }
                                } else {
                                    // An unknown length still lets the pair-count and "!5c"
                                    // queries run; a later -20 overwrites this code.
                                    rc = -10;
                                }
                                // Stale bytes from the version reply are dropped first, since this
                                // reply is also identified by its exact length.
                                u.purge((byte) 1);
                                byte[] probe3 = "!1c!3c!2c".getBytes();
                                u.write(probe3, probe3.length, true);
                                Thread.sleep(150);
                                readLen = u.bytesAvailable();
                                if (readLen > 64) {
                                    readLen = 64;
                                }
                                // The pair-count reply must be exactly 21 bytes: three 7-byte
                                // groups at offsets 0, 7 and 14, each laid out as '@', a byte,
                                // ',', a digit, 'C'. The digits at 3 and 10 are kept. Any other
                                // length sets -20, which also replaces an earlier -10.
                                if (readLen == 21) {
                                    u.read(inbuf, readLen);
                                    outStr = new StringBuilder();
                                    for (int idx = 0; idx < readLen; idx++) {
                                        outbuf[idx] = (char) inbuf[idx];
                                        outStr.append(String.format(" %02X", new Object[]{Byte.valueOf(inbuf[idx])}));
                                    }
                                    if (inbuf[0] == 64 && inbuf[2] == 44 && inbuf[4] == 67 && inbuf[7] == 64 && inbuf[9] == 44 && inbuf[11] == 67 && inbuf[14] == 64 && inbuf[16] == 44 && inbuf[18] == 67) {
                                        // Only the first two groups' digits are kept; the third
                                        // group's digit at offset 17 is not stored. A marker
                                        // mismatch leaves earlier counts and hasPairCounts
                                        // unchanged.
                                        pairCountA = digitValue(inbuf[3]);
                                        pairCountB = digitValue(inbuf[10]);
                                        hasPairCounts = true;
                                    }
                                } else {
                                    rc = -20;
                                }
                                u.purge((byte) 1);
                                // Its reply changes neither rc nor any field.
                                byte[] probe4 = "!5c".getBytes();
                                u.write(probe4, probe4.length, true);
                                Thread.sleep(150);
                                readLen = u.bytesAvailable();
                                if (readLen > 64) {
                                    readLen = 64;
                                }
                                if (readLen == 7) {
                                    u.read(inbuf, readLen);
                                    outStr = new StringBuilder();
                                    for (int idx = 0; idx < readLen; idx++) {
                                        outbuf[idx] = (char) inbuf[idx];
                                        outStr.append(String.format(" %02X", new Object[]{Byte.valueOf(inbuf[idx])}));
                                    }
                                    if (inbuf[0] == 64 && inbuf[2] == 44) {
                                        b = inbuf[4];
                                    }
                                }
                            } else if (rc == 121) {
                                // The loader answered; request its version
                                byte[] cmd1 = new byte[]{(byte) 0, (byte) -1};
                                // The loader reply must be exactly 9 bytes; readWithTimeout
                                // returns how many arrived.
                                resp1 = new byte[9];
                                try {
                                    u.purge((byte) 1);
                                    u.write(cmd1, cmd1.length, true);
                                    // Unlike the ASCII queries, this uses a read with timeout 200
                                    // rather than a fixed sleep before counting bytes.
                                    readLen = u.readWithTimeout(resp1, resp1.length, 200);
                                    if (readLen == 9) {
                                        bv = toUnsigned(resp1[0]);
                                        bp = toUnsigned(resp1[2]);
                                        b = toUnsigned(resp1[3]);
                                        // toUnsigned is needed because byte 170 read as a signed
                                        // byte is -86, so comparing raw bytes with 170 would never
                                        // match.
                                        if (bv == 121 && bp == 85 && b == 170) {
                                            b = resp1[6];
                                            // The major is byte 7 taken as 0..255, not parsed as
                                            // an ASCII digit as on the ASCII path.
                                            romVersionMajor = toUnsigned(resp1[7]);
                                            // The minor combines two bytes, e.g. bytes 4 and 5 of
                                            // 2 and 15 give 2*100+15 = 215.
                                            romVersionMinor = (toUnsigned(resp1[4]) * 100) + toUnsigned(resp1[5]);
                                            hasRomVersion = true;
                                            // Only one version comes back from the loader, so the
                                            // boot version mirrors the ROM major with minor 0.
                                            bootVersionMajor = romVersionMajor;
                                            bootVersionMinor = 0;
                                            hasBootVersion = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Only an exception from the loader exchange gives -30. A
                                    // short or unmatched reply leaves rc at 121.
                                    rc = -30;
                                    writeDebugLog("CMD - READ VER: requesting loader version");
                                }
                            } else if (rc == 0) {
                                // Turns an unrecognised probe reply into a failure code so that 0
                                // is never returned.
                                rc = -99;
                            }
                            // Reached on every path where the port opened, including -5, -10, -20,
                            // -30 and -99.
                            u.close();
                        } else {
                            rc = -4;
                        }
                    }
                }
            }
        } catch (Exception e2) {
            // The device is closed before rc is set. If the close itself throws, the result
            // becomes -7 instead of -6.
            try {
                if (u != null) {
                    u.close();
                }
                writeDebugLog("CMD - READ VER: error 6 : " + e2.toString());
                rc = -6;
            } catch (Exception e22) {
                writeDebugLog("CMD - READ VER: error 7 : " + e22.toString());
                rc = -7;
            }
        }
        return rc;
    }

    /**
     * The mode kind and value are read when the next cycle runs, not now. A later stopCharging
     * overwrites them before the pending command 1 is sent.
     */
    public void startCharging(int kind, int value) {
        this.modeKind = kind;
        this.modeValue = value;
        this.pendingCmd1 = true;
    }

    /**
     * Also overwrites modeKind and modeValue. If a start is pending too, sendConfig sends the
     * start and leaves this request for the next cycle, when it uses whatever mode values are
     * stored then.
     */
    public void stopCharging(int kind, int value) {
        this.modeKind = kind;
        this.modeValue = value;
        this.pendingCmd2 = true;
    }

    /**
     * Sent as command 10 ("!1R") in the same cycle as any pending command 9 or 8 and start or
     * stop, unless command 11 is pending.
     */
    public void softReset() {
        this.pendingCmd10 = true;
    }

    /**
     * Command 11 ("!100R") is sent alone in its cycle; other pending mode commands stay set and go
     * out on a later sendConfig.
     */
    public void hardReset() {
        this.pendingCmd11 = true;
    }

    /**
     * Command 9 ("!1E") takes precedence over command 8 in a cycle; a pending command 8 then waits
     * for the next cycle.
     */
    public void resetEthernet() {
        this.pendingCmd9 = true;
    }

    /**
     * Has an effect only before sendConfig consumes the flag; after that the reset has already
     * been written.
     */
    public void cancelPendingCmd11() {
        this.pendingCmd11 = false;
    }

    /**
     * The value is sent on the next sendConfig as "!1,<value>C", e.g. 7 gives "!1,7C".
     * Calling this again before then sends only the last value.
     */
    public void setPowerWatchdogTimeout(int val) {
        this.pwtParam = val;
        this.pendingPwt = true;
    }

    /**
     * Sent as command 13, "!2,<value>C"; the default 1 gives "!2,1C".
     */
    public void setPowerWatchdogAction(int val) {
        this.pwaParam = val;
        this.pendingPwa = true;
    }

    /**
     * Sent as command 14, "!3,<value>C"; the default 5 gives "!3,5C".
     */
    public void setKeepAliveTimeout(int val) {
        this.katParam = val;
        this.pendingKat = true;
    }

    /**
     * Sent as "!6,<value>C". The default 2 gives "!6,2C".
     */
    public void setErc(int val) {
        this.ercParam = val;
        this.pendingErc = true;
    }


    /**
     * Returns -1 until a version has been read. A stored minor that failed digit parsing is also
     * -1, so the two cases look the same to callers.
     */
    public int getFirmwareVersion() {
        return hasRomVersion ? romVersionMinor : -1;
    }

    /**
     * Resets requests only. The parameter and mode values stay, so a later request reuses them.
     */
    public void clearAllPending() {
        this.pendingCmd1 = false;
        this.pendingCmd2 = false;
        this.pendingCmd10 = false;
        this.pendingCmd11 = false;
        this.pendingCmd8 = false;
        this.pendingCmd9 = false;
        this.pendingPwt = false;
        this.pendingPwa = false;
        this.pendingKat = false;
        this.pendingErc = false;
    }

    /**
     * Probes the port with the same one-byte request as getDeviceInfo, then sends whatever is
     * pending. Returns false, and drops all pending requests, unless the device answered with 6 to
     * 9.
     */
    public boolean sendConfig() {
        int uc;
        // Stays -1 when uartBus is null, because neither branch assigns it then, so the switch
        // below drops every request.
        int portVal = -1;
        UartDevice u = null;
        // Becomes false only when the probe fails; the results of the sendCommand calls below
        // never change it.
        boolean anySuccess = true;
        if (this.useNamedPort) {
            String portId = this.portName;
            try {
                BoardProtocol bus = this.uartBus;
                if (bus != null) {
                    synchronized (bus) {
                        int uartCount = this.uartBus.countDevices(this.appContext);
                        if (uartCount <= 0) {
                            portVal = -2;
                        } else {
                            u = this.uartBus.openByName(this.appContext, portId);
                            if (u == null) {
                                portVal = -3;
                            } else {
                                int available;
                                byte[] inbuf2 = new byte[64];
                                int readLen = 64;
                                // Unlike getDeviceInfo, this probe sleeps before purging and
                                // doesn't check isOpen before writing.
                                u.setFlowControl((short) 0, (byte) 0, (byte) 0);
                                u.setBaudRate(9600);
                                Thread.sleep(150);
                                u.purge((byte) 3);
                                byte[] txbuf = new byte[]{Byte.MAX_VALUE};
                                u.write(txbuf, txbuf.length, true);
                                Thread.sleep(150);
                                available = u.bytesAvailable();
                                // When more than 64 bytes are waiting, readLen keeps its initial
                                // 64 so the read fits the buffer.
                                if (available <= 64) {
                                    readLen = available;
                                }
                                if (readLen <= 0) {
                                    portVal = -5;
                                } else {
                                    // Uses the device's own configured read timeout. The returned
                                    // count is not checked; only the first byte is classified.
                                    u.readWithTimeout(inbuf2, readLen, u.settings.readTimeout);
                                    uc = inbuf2[0];
                                    // 121 and 6 to 9 are copied as they are, and anything else
                                    // becomes 0, so only four values can keep the requests.
                                    if (uc == 121) {
                                        portVal = inbuf2[0];
                                    } else if (uc == 6 || uc == 7 || uc == 8 || uc == 9) {
                                        portVal = inbuf2[0];
                                    } else {
                                        portVal = 0;
                                    }
                                }
                                u.close();
                            }
                        }
                    }
                }
            } catch (Exception e7) {
                // The error codes here are -7 and -8, not the -6 and -7 of getDeviceInfo; both go
                // to the switch's default and drop the requests.
                try {
                    if (u != null) {
                        u.close();
                    }
                    logDebug("CMDERR e7 = " + e7.toString());
                    portVal = -7;
                } catch (Exception e8) {
                    logDebug("CMDERR e8 = " + e8.toString());
                    portVal = -8;
                }
            }
            if (this.debugLevel >= 2) {
                // Logs the probe result (port and code) only at debugLevel 10 or above, since
                // writeDebugLog returns below that.
                writeDebugLog("CMD - id[" + portId + "]=" + portVal);
            }
        } else {
            // Same probe as the named-port branch, opened by index instead.
            int portIndex2 = this.portIndex;
            try {
                BoardProtocol bus2 = this.uartBus;
                if (bus2 != null) {
                    synchronized (bus2) {
                        int uartCount2 = this.uartBus.countDevices(this.appContext);
                        if (uartCount2 <= 0) {
                            portVal = -2;
                        } else {
                            u = this.uartBus.openByIndex(this.appContext, portIndex2);
                            if (u == null) {
                                portVal = -3;
                            } else {
                                int available;
                                byte[] inbuf4 = new byte[64];
                                int readLen = 64;
                                u.setFlowControl((short) 0, (byte) 0, (byte) 0);
                                u.setBaudRate(9600);
                                Thread.sleep(150);
                                u.purge((byte) 3);
                                byte[] txbuf2 = new byte[]{Byte.MAX_VALUE};
                                u.write(txbuf2, txbuf2.length, true);
                                Thread.sleep(150);
                                available = u.bytesAvailable();
                                if (available <= 64) {
                                    readLen = available;
                                }
                                if (readLen <= 0) {
                                    portVal = -5;
                                } else {
                                    u.readWithTimeout(inbuf4, readLen, u.settings.readTimeout);
                                    uc = inbuf4[0];
                                    if (uc == 121) {
                                        portVal = inbuf4[0];
                                    } else if (uc == 6 || uc == 7 || uc == 8 || uc == 9) {
                                        portVal = inbuf4[0];
                                    } else {
                                        portVal = 0;
                                    }
                                }
                                u.close();
                            }
                        }
                    }
                }
            } catch (Exception e72) {
                try {
                    if (u != null) {
                        u.close();
                    }
                    logDebug("CMDERR e7 = " + e72.toString());
                    portVal = -7;
                } catch (Exception e82) {
                    logDebug("CMDERR e8 = " + e82.toString());
                    portVal = -8;
                }
            }
            // Same debugLevel gates as the named-port branch, so this line is written only at
            // level 10 or above.
            if (this.debugLevel >= 2) {
                writeDebugLog("CMD - id[" + portIndex2 + "]=" + portVal);
            }
        }
        // Only a first reply byte of 6 to 9 keeps the pending requests. Every other result,
        // including 121 from the loader, a missing bus (-1) or an exception, clears every pending
        // flag and returns false. Nothing below is then sent, and those requests are lost rather
        // than retried.
        int rt = portVal;
        switch (rt) {
            case 6:
            case 7:
            case 8:
            case 9:
                // Records the time of the last probe that kept the pending requests.
                this.lastRunTime = System.currentTimeMillis();
                break;
            default:
                clearAllPending();
                anySuccess = false;
                break;
        }
        // Parameter commands go out before the mode commands. Each sendCommand opens and closes
        // the port on its own, so one cycle can open the port up to eight times.
        if (this.pendingPwt) {
            this.pendingPwt = false;
            // The send result is ignored, so a request whose port open fails is gone after this
            // cycle.
            sendCommand(12);
        }
        if (this.pendingPwa) {
            this.pendingPwa = false;
            sendCommand(13);
        }
        if (this.pendingKat) {
            this.pendingKat = false;
            sendCommand(14);
        }
        if (this.pendingErc) {
            this.pendingErc = false;
            sendCommand(15);
        }
        // A pending command 11 is sent alone; the other mode commands wait
        if (this.pendingCmd11) {
            this.pendingCmd11 = false;
            sendCommand(11);
        } else {
            // Only one of commands 9 and 8 goes out per cycle.
            if (this.pendingCmd9) {
                this.pendingCmd9 = false;
                sendCommand(9);
            } else if (this.pendingCmd8) {
                this.pendingCmd8 = false;
                sendCommand(8);
            }
            // Can go out in the same cycle as command 9 or 8 and a start or stop.
            if (this.pendingCmd10) {
                this.pendingCmd10 = false;
                sendCommand(10);
            }
            // A start takes precedence over a stop; both can't go out in one cycle.
            if (this.pendingCmd1) {
                this.pendingCmd1 = false;
                // Mode mapping: kind 1, or any value other than 2, sends command 1. Only a kind
                // other than 1 together with value 2 sends command 5. With the constructor
                // defaults (kind 2, value 1), command 1 is sent.
                if (this.modeKind == 1 || this.modeValue != 2) {
                    sendCommand(1);
                } else {
                    sendCommand(5);
                }
            } else if (this.pendingCmd2) {
                this.pendingCmd2 = false;
                // Kind 1 maps value 1 to command 3, value 3 to command 4, and anything else to
                // command 2. For other kinds, value 2 gives command 6 and anything else gives
                // command 3.
                if (this.modeKind == 1) {
                    // For example, kind 1 with value 3 sends command 4 ("!4P"), and kind 1 with
                    // value 5 sends command 2 ("!2P").
                    uc = this.modeValue;
                    if (uc == 1) {
                        sendCommand(3);
                    } else if (uc != 3) {
                        sendCommand(2);
                    } else {
                        sendCommand(4);
                    }
                } else if (this.modeValue != 2) {
                    sendCommand(3);
                } else {
                    sendCommand(6);
                }
            }
        }
        // True means the probe accepted the port, not that the commands were delivered.
        return anySuccess;
    }

    /**
     * Writes to both logcat and the log file, and only at debugLevel 10 or higher. Exceptions are
     * swallowed so logging never disturbs a port operation.
     */
    public final void writeDebugLog(String msg) {
        try {
            if (this.debugLevel < 10) {
                return;
            }
            if (this.debugLog == null) {
                // Only logcat gets this notice; the message itself is dropped.
                Log.d("CMD", "writeDbgLog() - dbgLog is NULL");
                return;
            }
            Log.d("CMD", msg);
            this.debugLog.writeEntry(msg);
        } catch (Exception e) {
        }
    }

    // Returns 0 when sent, 1-4 when the port is unavailable, 5 for an unknown command, 7 on error
    public int sendCommand(int cmdId) {
        // Stays 0 for every known command once the port is open; no reply is read, so 0 means only
        // that the write was issued.
        int returnValue = 0;
        UartDevice u = null;
        try {
            // Messages from here also need logDebug's level 3 and writeDebugLog's level 10 before
            // they appear.
            if (this.debugLevel != 0) {
                if (this.useNamedPort) {
                    logDebug("CMD - cmd=" + cmdId + " [" + this.portName + "]");
                } else {
                    logDebug("CMD - cmd=" + cmdId + " [" + this.portIndex + "]");
                }
            }
            BoardProtocol bus = this.uartBus;
            if (bus == null) {
                logDebug("CMD - uart e1");
                returnValue = 1;
            } else {
                synchronized (bus) {
                    int uartCount = this.uartBus.countDevices(this.appContext);
                    if (uartCount <= 0) {
                        logDebug("CMD - uart e2");
                        returnValue = 2;
                    } else {
                        if (this.useNamedPort) {
                            u = this.uartBus.openByName(this.appContext, this.portName);
                        } else {
                            u = this.uartBus.openByIndex(this.appContext, this.portIndex);
                        }
                        if (u == null) {
                            logDebug("CMD - uart e3");
                            returnValue = 3;
                        } else if (u.isOpen()) {
                            byte[] txbuf;
                            u.setFlowControl((short) 0, (byte) 0, (byte) 0);
                            u.setBaudRate(9600);
                            // No probe or wait comes before the write, unlike sendConfig and
                            // getDeviceInfo, so the device's state isn't checked here.
                            u.purge((byte) 3);
                            // Commands 1 to 6 send "!<n>P", 8 and 9 send "!2E" and "!1E", 10 and
                            // 11 the two "R" texts, and 12 to 15 the parameter texts.
                            switch (cmdId) {
                                case 1:
                                    txbuf = "!1P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel != 0) {
                                        logDebug("CMD - c=ch (bp=1)");
                                        break;
                                    }
                                    break;
                                case 2:
                                    txbuf = "!2P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel != 0) {
                                        logDebug("CMD - c=sch (bp=1/OWP)");
                                        break;
                                    }
                                    break;
                                case 3:
                                    txbuf = "!3P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel != 0) {
                                        logDebug("CMD - c=sch (bp=1/SNP)");
                                        break;
                                    }
                                    break;
                                case 4:
                                    txbuf = "!4P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel != 0) {
                                        logDebug("CMD - c=sch (bp=1/ONP)");
                                        break;
                                    }
                                    break;
                                case 5:
                                    txbuf = "!5P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=ch (bp=2)");
                                        break;
                                    }
                                    break;
                                case 6:
                                    txbuf = "!6P".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=sch (bp=2)");
                                        break;
                                    }
                                    break;
                                case 7:
                                    // sendConfig never selects command 7.
                                    u.purge((byte) 1);
                                    txbuf = "!U".getBytes();
                                    u.purge((byte) 1);
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=ka");
                                        break;
                                    }
                                    break;
                                case 8:
                                    txbuf = "!2E".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=de");
                                        break;
                                    }
                                    break;
                                case 9:
                                    txbuf = "!1E".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    // A short pause after this write, before the port is closed.
                                    Thread.sleep(5);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=ee");
                                        break;
                                    }
                                    break;
                                case 10:
                                    txbuf = "!1R".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    // Same short pause as command 9, before the port closes.
                                    Thread.sleep(5);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=nr");
                                        break;
                                    }
                                    break;
                                case 11:
                                    txbuf = "!100R".getBytes();
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=hr");
                                        break;
                                    }
                                    break;
                                case 12:
                                    // String.valueOf keeps any sign, so a negative parameter is
                                    // sent as e.g. "!1,-3C".
                                    String dbg2 = "!1," + String.valueOf(this.pwtParam) + "C";
                                    // Digits and '-' are ASCII, so each character is one UTF-8
                                    // byte; a pwtParam of 7 gives the five bytes of "!1,7C".
                                    txbuf = dbg2.getBytes(Charset.forName("UTF-8"));
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=pwt (" + dbg2 + ")");
                                        break;
                                    }
                                    break;
                                case 13:
                                    String dbg3 = "!2," + String.valueOf(this.pwaParam) + "C";
                                    txbuf = dbg3.getBytes(Charset.forName("UTF-8"));
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=pwa (" + dbg3 + ")");
                                        break;
                                    }
                                    break;
                                case 14:
                                    String dbg4 = "!3," + String.valueOf(this.katParam) + "C";
                                    txbuf = dbg4.getBytes(Charset.forName("UTF-8"));
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=kat (" + dbg4 + ")");
                                        break;
                                    }
                                    break;
                                case 15:
                                    String dbg5 = "!6," + String.valueOf(this.ercParam) + "C";
                                    txbuf = dbg5.getBytes(Charset.forName("UTF-8"));
                                    u.write(txbuf, txbuf.length, true);
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=erc (" + dbg5 + ")");
                                        break;
                                    }
                                    break;
                                default:
                                    // The port is still closed below, and nothing is written for
                                    // an unknown id.
                                    returnValue = 5;
                                    if (this.debugLevel > 1) {
                                        logDebug("CMD - c=???");
                                        break;
                                    }
                                    break;
                            }
                            u.close();
                        } else {
                            logDebug("CMD - uart e4");
                            returnValue = 4;
                        }
                    }
                }
            }
        } catch (Exception e7) {
            // Unlike getDeviceInfo and sendConfig, the close here isn't wrapped in its own try, so
            // an exception from it leaves the method instead of returning 7.
            logDebug("CMD - uart e7");
            returnValue = 7;
            if (u != null) {
                u.close();
            }
        }
        return returnValue;
    }
}
