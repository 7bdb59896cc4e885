package com.lanbevel.algrithom;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.view.KeyEvent;

import com.lanbevel.bean.DeviceInfo;
import com.lanbevel.bean.G3GlassParams;
import com.lanbevel.bean.JsonResult;
import com.lanbevel.usb.UsbControlBlock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the glasses over the connection of a UsbControlBlock. Every frame, either way, is
 * FRAME_SIZE bytes: command, status (0 done, 1 refused), payload length, payload; numbers in the
 * payload are little-endian. Commands go out on the bulk OUT endpoint one at a time, and each waits
 * for the reply with the same command. A reader thread owns the bulk IN endpoint: it hands replies
 * to the waiting command, IMU samples to the ImuDataCallBack and key frames to the
 * KeyEventListener. A command that gets no reply in time, or finds no open connection, has status
 * NO_REPLY. Int results are the value read, or minus the status.
 * getGlassQvecValues needs no glasses.
 */
public class G3ImuUsbProcessor {
    private static final String TAG = "G3ImuUsbProcessor";

    private static final int FRAME_SIZE = 64;
    private static final int HEADER = 3;
    private static final int MAX_PAYLOAD = FRAME_SIZE - HEADER;
    private static final int TIMEOUT_MS = 1000;
    private static final int STATUS_OK = 0;
    private static final int FILE_UNREADABLE = 0xfe;
    private static final int NO_REPLY = 0xff;

    private static final int GET_MODE = 0x01;
    private static final int SET_MODE = 0x02;
    private static final int GET_VOLUME = 0x03;
    private static final int SET_VOLUME = 0x04;
    private static final int GET_BRIGHTNESS = 0x05;
    private static final int SET_BRIGHTNESS = 0x06;
    private static final int GET_SN = 0x07;
    private static final int SET_SN = 0x08;
    private static final int GET_LED = 0x09;
    private static final int SET_LED = 0x0A;
    private static final int GET_LR_BRIGHTNESS = 0x0B;
    private static final int SET_LR_BRIGHTNESS = 0x0C;
    private static final int GET_PARAMS = 0x0D;
    private static final int SET_PARAMS = 0x0E;
    private static final int GET_PROTOCOL_VER = 0x0F;
    private static final int GET_DEVICE_INFO = 0x10;
    private static final int GET_FIRMWARE_VER = 0x11;
    private static final int UPLOAD_START = 0x12;
    private static final int UPLOAD_DATA = 0x13;
    private static final int UPLOAD_END = 0x14;
    private static final int UPLOAD_STOP = 0x15;
    private static final int IMU_START = 0x16;
    private static final int KEY_START = 0x17;
    private static final int KEY_STOP = 0x18;
    private static final int EVENT_IMU = 0x80;
    private static final int EVENT_KEY = 0x81;

    private static final int KEY_BACK = 1;
    private static final int KEY_ENTER = 2;
    private static final int G3_PARAMS = 3;
    private static final int G5_PARAMS = 5;

    public interface ImuDataCallBack {
        void OnImuData(float[] ypr);
    }

    public interface KeyEventListener {
        void onKeyEvent(int keyEvent);
    }

    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    /** The parameter sets as last read from the glasses; nominal until then. */
    private final G3GlassParams g3Params = nominalParams();
    private final G3GlassParams g5Params = nominalParams();
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    private volatile ImuDataCallBack mImuDataCallBack;
    private volatile KeyEventListener keyEventListener;

    public void setmImuDataCallBack(ImuDataCallBack imuDataCallBack) {
        mImuDataCallBack = imuDataCallBack;
    }

    public void setKeyEventListener(KeyEventListener listener) {
        keyEventListener = listener;
    }

    /**
     * Claims the first interface with a bulk IN and a bulk OUT endpoint on the block's connection
     * and starts the reader. False when there is none to claim.
     */
    public synchronized boolean open(UsbControlBlock ctrlBlock) {
        destroy();
        UsbDeviceConnection conn = ctrlBlock.getConnection();
        UsbDevice device = ctrlBlock.getDevice();
        for (int i = 0; conn != null && i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in == null || out == null || !conn.claimInterface(intf, true)) continue;
            UsbRequest req = new UsbRequest();
            if (!req.initialize(conn, in)) {
                conn.releaseInterface(intf);
                continue;
            }
            connection = conn;
            usbInterface = intf;
            outEndpoint = out;
            request = req;
            new Thread(() -> readLoop(conn, req), TAG).start();
            return true;
        }
        Log.e(TAG, "open: no bulk interface to claim");
        return false;
    }

    /** Stops the reader and releases the interface; commands then fail with NO_REPLY. */
    public synchronized void destroy() {
        if (connection == null) return;
        request.close();
        connection.releaseInterface(usbInterface);
        connection = null;
    }

    private void readLoop(UsbDeviceConnection conn, UsbRequest req) {
        ByteBuffer buffer = ByteBuffer.allocate(FRAME_SIZE);
        try {
            while (req.queue(buffer, FRAME_SIZE) && conn.requestWait() == req) {
                byte[] frame = buffer.array().clone();
                buffer.clear();
                ImuDataCallBack imuCallBack = mImuDataCallBack;
                KeyEventListener keyListener = keyEventListener;
                if ((frame[0] & 0xff) == EVENT_IMU) {
                    if (imuCallBack != null) {
                        float[] ypr = new float[3];
                        payload(frame).asFloatBuffer().get(ypr);
                        imuCallBack.OnImuData(ypr);
                    }
                } else if ((frame[0] & 0xff) == EVENT_KEY) {
                    int keyCode = frame[HEADER] == KEY_BACK ? KeyEvent.KEYCODE_BACK
                            : frame[HEADER] == KEY_ENTER ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_UNKNOWN;
                    if (keyListener != null) keyListener.onKeyEvent(keyCode);
                } else {
                    replies.offer(frame);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "readLoop: " + e.getLocalizedMessage());
        }
        Log.d(TAG, "readLoop: connection closed");
    }

    /** Sends one command and returns its reply, or null when none came. */
    private synchronized byte[] transact(int command, byte... payload) {
        if (connection == null) return null;
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) command;
        frame[2] = (byte) Math.min(payload.length, MAX_PAYLOAD);
        System.arraycopy(payload, 0, frame, HEADER, frame[2]);
        replies.clear();
        if (connection.bulkTransfer(outEndpoint, frame, FRAME_SIZE, TIMEOUT_MS) != FRAME_SIZE) return null;
        try {
            byte[] reply = replies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return reply != null && reply[0] == frame[0] ? reply : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean ok(byte[] reply) {
        return reply != null && reply[1] == STATUS_OK;
    }

    private static int status(byte[] reply) {
        return reply == null ? -NO_REPLY : -(reply[1] & 0xff);
    }

    /** The first payload byte of a good reply, else minus the status. */
    private static int value(byte[] reply) {
        return ok(reply) ? reply[HEADER] & 0xff : status(reply);
    }

    private static ByteBuffer payload(byte[] frame) {
        return ByteBuffer.wrap(frame, HEADER, frame[2]).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** 0 for 2D, 1 for 3D. */
    public int read3DMode() {
        return value(transact(GET_MODE));
    }

    /** The mode now set. */
    public int setGlassMode(int mode) {
        return value(transact(SET_MODE, (byte) mode));
    }

    public int getGlassVolume() {
        return value(transact(GET_VOLUME));
    }

    /** The volume now set. */
    public int setGlassVolume(int volume) {
        return value(transact(SET_VOLUME, (byte) volume));
    }

    public int getGlassBrightness() {
        return value(transact(GET_BRIGHTNESS));
    }

    /** The brightness now set. */
    public int setGlassBrightness(int brightness) {
        return value(transact(SET_BRIGHTNESS, (byte) brightness));
    }

    public int setGlassSN(String sn) {
        return status(transact(SET_SN, sn.getBytes(StandardCharsets.UTF_8)));
    }

    /** Null when the glasses did not answer. */
    public String getGlassSN() {
        byte[] reply = transact(GET_SN);
        return ok(reply) ? new String(reply, HEADER, reply[2], StandardCharsets.UTF_8) : null;
    }

    /** 0 off, 1 on. */
    public int getGlassLEDState(int led) {
        return value(transact(GET_LED, (byte) led));
    }

    public int setGlassLEDState(int state) {
        return status(transact(SET_LED, (byte) state));
    }

    /** {status, side, high byte, low byte}, or {status} alone when the read failed. */
    public char[] nativeGetLeftRightBrightness(int side) {
        byte[] reply = transact(GET_LR_BRIGHTNESS, (byte) side);
        if (!ok(reply)) return new char[]{(char) -status(reply)};
        return new char[]{STATUS_OK, (char) (reply[HEADER] & 0xff), (char) (reply[HEADER + 1] & 0xff),
                (char) (reply[HEADER + 2] & 0xff)};
    }

    /** value: {side, high byte, low byte}. */
    public int setGlassLeftRightBrightness(char[] value) {
        return status(transact(SET_LR_BRIGHTNESS, (byte) value[0], (byte) value[1], (byte) value[2]));
    }

    public int getProtocolVer() {
        byte[] reply = transact(GET_PROTOCOL_VER);
        return ok(reply) ? payload(reply).getInt() : status(reply);
    }

    public JsonResult<DeviceInfo> getDeviceInfo() {
        byte[] reply = transact(GET_DEVICE_INFO);
        if (!ok(reply)) return new JsonResult<>(status(reply), "fail", null);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceNums = reply[HEADER];
        deviceInfo.mainDeviceType = new String(reply, HEADER + 1, reply[2] - 1, StandardCharsets.UTF_8);
        return new JsonResult<>(STATUS_OK, "success", deviceInfo);
    }

    /** The sub-device's firmware version as a decimal number, or a failure text. */
    public String getFirmwareVer(int deviceId) {
        byte[] reply = transact(GET_FIRMWARE_VER, (byte) deviceId);
        return ok(reply) ? String.valueOf(payload(reply).getInt()) : "获取失败: " + status(reply);
    }

    private static G3GlassParams nominalParams() {
        G3GlassParams params = new G3GlassParams();
        params.MMisal_gyro = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        params.MScale_gyro = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        params.bias_gyro = new float[3];
        params.MMisal_acc = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        params.MScale_acc = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        params.bias_acc = new float[3];
        return params;
    }

    private static float[][] arrays(G3GlassParams params) {
        return new float[][]{params.MMisal_gyro, params.MScale_gyro, params.bias_gyro,
                params.MMisal_acc, params.MScale_acc, params.bias_acc};
    }

    /** Reads the glasses' parameter set into params, one array a command. */
    private int readParams(int set, G3GlassParams params) {
        float[][] arrays = arrays(params);
        for (int i = 0; i < arrays.length; i++) {
            byte[] reply = transact(GET_PARAMS, (byte) set, (byte) i);
            if (!ok(reply)) return status(reply);
            payload(reply).asFloatBuffer().get(arrays[i]);
        }
        return STATUS_OK;
    }

    private int writeParams(int set, G3GlassParams params) {
        float[][] arrays = arrays(params);
        for (int i = 0; i < arrays.length; i++) {
            ByteBuffer command = ByteBuffer.allocate(2 + 4 * arrays[i].length).order(ByteOrder.LITTLE_ENDIAN);
            command.put((byte) set).put((byte) i).asFloatBuffer().put(arrays[i]);
            byte[] reply = transact(SET_PARAMS, command.array());
            if (!ok(reply)) return status(reply);
        }
        return STATUS_OK;
    }

    public JsonResult<G3GlassParams> readG3GlassParams() {
        int code = readParams(G3_PARAMS, g3Params);
        return new JsonResult<>(code, code == STATUS_OK ? "success" : "fail", g3Params);
    }

    public int readG5GlassParams() {
        return readParams(G5_PARAMS, g5Params);
    }

    public int setG3GlassParams() {
        return writeParams(G3_PARAMS, g3Params);
    }

    public int setG5GlassParams() {
        return writeParams(G5_PARAMS, g5Params);
    }

    /**
     * Sends the file at path to the sub-device as the given firmware version: a start command
     * with id, version and size, the data, then an end command that the glasses accept once all
     * of it came.
     */
    public int startUpload(int deviceId, int firmwareVersion, String path) {
        byte[] data;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            data = new byte[(int) file.length()];
            file.readFully(data);
        } catch (IOException e) {
            Log.e(TAG, "startUpload: " + e.getLocalizedMessage());
            return -FILE_UNREADABLE;
        }
        ByteBuffer start = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        start.put((byte) deviceId).putInt(firmwareVersion).putInt(data.length);
        byte[] reply = transact(UPLOAD_START, start.array());
        for (int offset = 0; ok(reply) && offset < data.length; offset += MAX_PAYLOAD) {
            reply = transact(UPLOAD_DATA, Arrays.copyOfRange(data, offset, Math.min(offset + MAX_PAYLOAD, data.length)));
        }
        return ok(reply) ? status(transact(UPLOAD_END)) : status(reply);
    }

    /** Ends an unfinished upload on the glasses. */
    public int stopUpload() {
        return status(transact(UPLOAD_STOP));
    }

    public int startImu() {
        return status(transact(IMU_START));
    }

    public int startListenerKeyEvent() {
        return status(transact(KEY_START));
    }

    public int stopListenerKeyEvent() {
        return status(transact(KEY_STOP));
    }

    /**
     * The unit quaternion {x, y, z, w} of a row-major 3x3 rotation matrix, taken from whichever of
     * w, x, y, z is largest, so that no division is by a small number.
     */
    public float[] getGlassQvecValues(float[] m) {
        double trace = m[0] + m[4] + m[8];
        double x, y, z, w;
        if (trace > 0) {
            double s = 2 * Math.sqrt(1 + trace);
            w = s / 4;
            x = (m[7] - m[5]) / s;
            y = (m[2] - m[6]) / s;
            z = (m[3] - m[1]) / s;
        } else if (m[0] > m[4] && m[0] > m[8]) {
            double s = 2 * Math.sqrt(1 + m[0] - m[4] - m[8]);
            w = (m[7] - m[5]) / s;
            x = s / 4;
            y = (m[1] + m[3]) / s;
            z = (m[2] + m[6]) / s;
        } else if (m[4] > m[8]) {
            double s = 2 * Math.sqrt(1 + m[4] - m[0] - m[8]);
            w = (m[2] - m[6]) / s;
            x = (m[1] + m[3]) / s;
            y = s / 4;
            z = (m[5] + m[7]) / s;
        } else {
            double s = 2 * Math.sqrt(1 + m[8] - m[0] - m[4]);
            w = (m[3] - m[1]) / s;
            x = (m[2] + m[6]) / s;
            y = (m[5] + m[7]) / s;
            z = s / 4;
        }
        double norm = Math.sqrt(x * x + y * y + z * z + w * w);
        return new float[]{(float) (x / norm), (float) (y / norm), (float) (z / norm), (float) (w / norm)};
    }
}
