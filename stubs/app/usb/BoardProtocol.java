// Stand-in for the manager class of the FTDI D2xx USB-serial driver for Android (served by no registry).
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's device list is Android's own (UsbManager): the devices with an accepted VID/PID,
 * in the order UsbManager gives them. An opened port carries its bytes to the stand-in LtmBoard
 * of that device instead of making USB transfers.
 */
public class BoardProtocol {
    /** When set, every byte written to or read from a port is logged (logcat tag "UART"). */
    public static boolean verbose;
    private static BoardProtocol instance;
    private final List<int[]> deviceIds = new ArrayList<>();

    /** Thrown when the driver cannot be set up. */
    public static class DriverException extends IOException {
        public DriverException(String msg) {
            super(msg);
        }
    }

    private BoardProtocol() {
        this.deviceIds.add(new int[]{0x0403, 0x6001});
    }

    /** The one driver instance; fails when the device has no USB host service. */
    public static synchronized BoardProtocol getInstance(Context context) throws DriverException {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            throw new DriverException("no USB host service");
        }
        if (instance == null) {
            instance = new BoardProtocol();
        }
        return instance;
    }

    /** Accepts devices with this vendor and product id too. */
    public synchronized boolean addDeviceId(int vendorId, int productId) {
        for (int[] id : this.deviceIds) {
            if (id[0] == vendorId && id[1] == productId) {
                return true;
            }
        }
        this.deviceIds.add(new int[]{vendorId, productId});
        return true;
    }

    private synchronized List<UsbDevice> listDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] id : this.deviceIds) {
                if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                    devices.add(device);
                    break;
                }
            }
        }
        return devices;
    }

    public int countDevices(Context context) {
        return listDevices(context).size();
    }

    /** Opens the device with this serial number; null if there is none or no permission for it. */
    public UartDevice openByName(Context context, String serialNumber) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : listDevices(context)) {
            if (usbManager.hasPermission(device) && serialNumber != null && serialNumber.equals(device.getSerialNumber())) {
                return new UartDevice(LtmBoard.forDevice(device));
            }
        }
        return null;
    }

    /** Opens the index-th accepted device; null if there is none or no permission for it. */
    public UartDevice openByIndex(Context context, int index) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = listDevices(context);
        if (index < 0 || index >= devices.size() || !usbManager.hasPermission(devices.get(index))) {
            return null;
        }
        return new UartDevice(LtmBoard.forDevice(devices.get(index)));
    }
}
