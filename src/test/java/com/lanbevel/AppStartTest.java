/*
 * Checks the app with no glasses: the labelled views on both screens, the replugging toast from
 * command buttons, and what storage denial and grant do to the imu file.
 */
package com.lanbevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbevel.calibration.R;
import com.lanbevel.util.FileUtils;

import org.junit.Test;

import java.io.File;

public class AppStartTest extends RunningApp {
    private static final File IMU_FILE = new File("/storage/emulated/0/imu_g350/imu.csv");

    @Test
    public void bothScreensShowTheirLabelledViews() throws Exception {
        String main = act("show");
        assertTrue(main.contains("btn_read_mode: 读取3D模式") && main.contains("et_left_right_brightness: ")
                && main.contains("btn_coordinate: 坐标转换") && main.contains("et_info: "));
        for (String line : main.split("\n")) {
            // Only et_ fields may show an empty value after the colon; every other view has to
            // show its label text.
            if (!line.trim().startsWith("et_")) assertFalse(line, line.endsWith(": "));
        }
        String coordinate = act("click btn_coordinate", "show");
        for (String id : new String[]{"et_00", "et_01", "et_02", "et_10", "et_11", "et_12", "et_20", "et_21", "et_22", "btn_caculate", "tv_result"}) {
            assertTrue(id, coordinate.contains("  " + id + ": "));
        }
    }

    @Test
    public void buttonsWithoutGlassesAskForReplugging() throws Exception {
        assertTrue(act("click btn_get_volume").contains("toast: 未识别到眼镜，请重新插拔一下~"));
        assertTrue(act("click set_g5_left_brightness").contains("toast: 未识别到眼镜，请重新插拔一下~"));
    }

    @Test
    public void storageDenialSaysSoAndGrantCreatesTheImuFile() throws Exception {
        // Removes the whole imu_g350 directory first, so the file found after allow must have been
        // created by that grant.
        FileUtils.delete(IMU_FILE.getParent());
        // The expected toast is read from the string resource rather than written out.
        assertTrue(act("storage deny").contains("toast: " + app.screen().getString(R.string.grant_write_fail)));
        assertFalse(IMU_FILE.exists());
        act("storage allow");
        assertTrue(IMU_FILE.isFile());
    }
}
