package com.lanbevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the glasses, a device that is not rebuilt here: a UsbDevice (G310 ids unless told
 * otherwise) with one vendor-class interface holding a bulk OUT and a bulk IN endpoint, and the
 * glasses' side of the protocol. Each connection the app opens is served by a thread that reads
 * the app's command frames (64 bytes: command, status, length, payload) and answers from the
 * glasses' own state, refusing out-of-range values and unknown commands with status 1. It streams
 * IMU samples of its own motion while the IMU is started and sends a key frame for a key press
 * while key reporting is on.
 */
public class GlassesStandIn {
    public static final int KEY_BACK = 1;
    public static final int KEY_ENTER = 2;

    private static final int FRAME_SIZE = 64;
    private static final int HEADER = 3;
    private static final int REFUSED = 1;
    private static final int SN_LENGTH = 16;
    private static final int MAX_LEFT_RIGHT_BRIGHTNESS = 1023;
    private static final int IMU_PERIOD_MS = 100;
    private static final Map<String, GlassesStandIn> PLUGGED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

    public final UsbDevice device;

    private int mode = 0;
    private int volume = 5;
    private int brightness = 2;
    private String sn = "G310A0001";
    private int led = 0;
    private final int[] leftRightBrightness = {100, 120};
    private final Map<Integer, float[][]> params = new ConcurrentHashMap<>();
    private final int[] firmwareVersions = {3, 5};
    private int uploadDevice = -1;
    private int uploadVersion;
    private int uploadSize;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private volatile boolean imuOn;
    private volatile boolean keysOn;
    private volatile UsbDeviceConnection connection;

    public GlassesStandIn() {
        this(0x1235, 0x0002);
    }

    public GlassesStandIn(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "imu", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, FRAME_SIZE, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, FRAME_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String path = "/dev/bus/usb/001/" + String.format("%03d", NEXT_ADDRESS.getAndIncrement());
        device = new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "glasses maker", "glasses",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The stub ignores packageName and gives the serial to any caller, even
                        // one without permission for the device. On Android 10 and later the
                        // system's reader throws SecurityException in that case.
                        return "0001";
                    }
                });
        // Factory calibration: a slight misalignment, scale and bias of each sensor.
        for (int set : new int[]{3, 5}) {
            float[][] arrays = new float[6][];
            for (int i = 0; i < 6; i++) {
                arrays[i] = new float[i % 3 == 2 ? 3 : 9];
                for (int j = 0; j < arrays[i].length; j++) {
                    arrays[i][j] = i % 3 == 2 ? 0.01f * (j + set) : (j % 4 == 0 ? 1 : 0) + 0.001f * (i + j + set);
                }
            }
            params.put(set, arrays);
        }
    }

    static GlassesStandIn plugged(UsbDevice device) {
        return PLUGGED.get(device.getDeviceName());
    }

    /** Plugs the glasses in; the app has no permission for them yet. */
    public void plug() {
        PLUGGED.put(device.getDeviceName(), this);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
    }

    /** Pulls the glasses out, as the system tells the app with ACTION_USB_DEVICE_DETACHED. */
    public void unplug() {
        PLUGGED.remove(device.getDeviceName());
        connection = null;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A press of one of the glasses' keys (KEY_BACK, KEY_ENTER). */
    public void pressKey(int key) {
        UsbDeviceConnection current = connection;
        if (keysOn && current != null) send(current, frame(0x81, 0, new byte[]{(byte) key}));
    }

    void serve(UsbDeviceConnection opened) {
        connection = opened;
        new Thread(() -> session(opened), "glasses").start();
    }

    private void session(UsbDeviceConnection opened) {
        long start = System.currentTimeMillis();
        ScheduledExecutorService imu = Executors.newSingleThreadScheduledExecutor();
        imu.scheduleAtFixedRate(() -> {
            double t = (System.currentTimeMillis() - start) / 1000.0;
            ByteBuffer sample = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            sample.putFloat((float) (10 * t % 360)).putFloat((float) (5 * Math.sin(t))).putFloat((float) (3 * Math.cos(t)));
            if (imuOn) send(opened, frame(0x80, 0, sample.array()));
        }, IMU_PERIOD_MS, IMU_PERIOD_MS, TimeUnit.MILLISECONDS);
        byte[] command = new byte[FRAME_SIZE];
        boolean served = false;
        try {
            while (connection == opened) {
                Object listener = ReflectionHelpers.getField(shadowOf(opened), "dataListener");
                if (served && listener == null) return; // the app closed its request
                served |= listener != null;
                try {
                    // Robolectric's pipe tells a blocked reader of new data only once a second,
                    // so the glasses look at it every few milliseconds instead.
                    InputStream in = shadowOf(opened).getOutgoingDataStream();
                    if (in.available() >= FRAME_SIZE && in.read(command, 0, FRAME_SIZE) == FRAME_SIZE) {
                        send(opened, answer(command));
                        continue;
                    }
                } catch (NullPointerException | IOException notClaimedOrClosed) {
                    // no interface claimed yet, or released
                }
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            imu.shutdownNow();
            imuOn = false;
            keysOn = false;
        }
    }

    private synchronized void send(UsbDeviceConnection opened, byte[] frame) {
        try {
            shadowOf(opened).writeIncomingData(frame);
            // Wakes the app's reader at once; unflushed, Robolectric's pipe lets it sleep a second.
            Object listener = ReflectionHelpers.getField(shadowOf(opened), "dataListener");
            ((OutputStream) ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "this$0"),
                    "incomingDataPipedOutputStream")).flush();
        } catch (IllegalStateException | NullPointerException | IOException requestClosed) {
            // the app no longer reads this connection
        }
    }

    private static byte[] frame(int command, int status, byte[] payload) {
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) command;
        frame[1] = (byte) status;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        return frame;
    }

    private synchronized byte[] answer(byte[] command) {
        int length = command[2];
        int arg = command[HEADER] & 0xff;
        ByteBuffer in = ByteBuffer.wrap(command, HEADER, length).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(FRAME_SIZE - HEADER).order(ByteOrder.LITTLE_ENDIAN);
        boolean done = true;
        switch (command[0]) {
            case 0x01:
                out.put((byte) mode);
                break;
            case 0x02:
                if (done = arg <= 1) mode = arg;
                out.put((byte) mode);
                break;
            case 0x03:
                out.put((byte) volume);
                break;
            case 0x04:
                if (done = arg <= 10) volume = arg;
                out.put((byte) volume);
                break;
            case 0x05:
                out.put((byte) brightness);
                break;
            case 0x06:
                if (done = arg <= 4) brightness = arg;
                out.put((byte) brightness);
                break;
            case 0x07:
                out.put(sn.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x08:
                if (done = length > 0 && length <= SN_LENGTH) sn = new String(command, HEADER, length, StandardCharsets.UTF_8);
                break;
            case 0x09:
                out.put((byte) led);
                break;
            case 0x0A:
                if (done = arg <= 1) led = arg;
                break;
            case 0x0B:
                if (done = arg <= 1) out.put((byte) arg).put((byte) (leftRightBrightness[arg] >> 8)).put((byte) leftRightBrightness[arg]);
                break;
            case 0x0C: {
                int value = (command[HEADER + 1] & 0xff) << 8 | command[HEADER + 2] & 0xff;
                if (done = arg <= 1 && value <= MAX_LEFT_RIGHT_BRIGHTNESS) leftRightBrightness[arg] = value;
                break;
            }
            case 0x0D:
            case 0x0E: {
                float[][] set = params.get(arg);
                int index = command[HEADER + 1];
                done = set != null && index >= 0 && index < set.length
                        && (command[0] == 0x0D || length == 2 + 4 * set[index].length);
                if (!done) break;
                in.position(HEADER + 2);
                for (int i = 0; i < set[index].length; i++) {
                    if (command[0] == 0x0D) out.putFloat(set[index][i]);
                    else set[index][i] = in.getFloat();
                }
                break;
            }
            case 0x0F:
                out.putInt(0x0102);
                break;
            case 0x10:
                out.put((byte) firmwareVersions.length).put("G310".getBytes(StandardCharsets.UTF_8));
                break;
            case 0x11:
                if (done = arg < firmwareVersions.length) out.putInt(firmwareVersions[arg]);
                break;
            case 0x12:
                if (done = length == 9 && arg < firmwareVersions.length) {
                    uploadDevice = in.get();
                    uploadVersion = in.getInt();
                    uploadSize = in.getInt();
                    upload.reset();
                }
                break;
            case 0x13:
                if (done = uploadDevice >= 0 && upload.size() + length <= uploadSize) upload.write(command, HEADER, length);
                break;
            case 0x14:
                if (done = uploadDevice >= 0 && upload.size() == uploadSize) firmwareVersions[uploadDevice] = uploadVersion;
                uploadDevice = -1;
                break;
            case 0x15:
                done = uploadDevice >= 0;
                uploadDevice = -1;
                break;
            case 0x16:
                imuOn = true;
                break;
            case 0x17:
            case 0x18:
                keysOn = command[0] == 0x17;
                break;
            default:
                done = false;
        }
        byte[] payload = new byte[out.position()];
        out.flip();
        out.get(payload);
        return frame(command[0], done ? 0 : REFUSED, payload);
    }
}
