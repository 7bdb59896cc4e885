package com.lanbevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ImuKeysUploadTest extends RunningApp {
    private static final String FIRMWARE = "/sdcard/glass_upload/1.bin";

    @Before
    public void connectGlasses() throws Exception {
        act("storage allow");
        connect();
        Files.createDirectories(Paths.get(FIRMWARE).getParent());
        Files.write(Paths.get(FIRMWARE), new byte[1000]);
    }

    @Test
    public void imuSamplesAreShownAndRecorded() throws Exception {
        // 3.5 s is enough for IMU samples to fill et_info once the app starts the IMU. A second
        // read 1 s later must differ, which shows the text keeps updating.
        String first = act("wait 3500");
        String later = act("wait 1000");
        assertTrue(first, first.contains("et_info: ["));
        assertNotEquals(first, later);
        String[] row = Files.readAllLines(Paths.get("/storage/emulated/0/imu_g350/imu.csv")).get(0).split(",");
        assertTrue(row.length == 3 && Float.parseFloat(row[0]) >= 0);
    }

    @Test
    public void keysReachTheScreenOnlyWhileListening() throws Exception {
        assertFalse(act("key back").contains("toast"));
        act("click start_listener_keyevent");
        assertTrue(act("key back").contains("toast: 已点击返回键"));
        assertTrue(act("key enter").contains("toast: 已点击确认键"));
        act("click stop_listener_keyevent");
        assertFalse(act("key back").contains("toast"));
    }

    @Test
    public void uploadNeedsAVersionAndInstallsTheFile() throws Exception {
        assertTrue(act("click btn_start_upload").contains("toast: 请先获取指定固件版本号！"));
        act("click btn_get_firmware_ver");
        assertTrue(act("click btn_start_upload").contains("toast: 上传结果: 0"));
        // Device id 1 with the version field left empty gives a different refusal, so a typed
        // version is required.
        assertTrue(act("type et_device_id 1", "click btn_start_upload").contains("toast: 请先填写固件版本号！"));
        assertTrue(act("type et_firmware_ver 7", "click btn_start_upload").contains("toast: 上传结果: 0"));
        assertTrue(act("click btn_get_firmware_ver").contains("et_info: 读取固件版本:  7"));
    }

    @Test
    public void uploadFailuresAreNegative() throws Exception {
        act("click btn_get_firmware_ver");
        assertTrue(act("type et_device_id 9", "type et_firmware_ver 7", "click btn_start_upload").contains("toast: 上传结果: -1"));
        new File(FIRMWARE).delete();
        assertTrue(act("type et_device_id 1", "click btn_start_upload").contains("toast: 上传结果: -254"));
        assertTrue(act("click btn_stop_upload").contains("toast: 停止结果: -1"));
    }

    @Test
    public void leavingTheAppReleasesUsbAndEndsTheProcess() throws Exception {
        assertFalse(act("back").contains("toast"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
