/*
 * Drives each glasses command through the screen's buttons after connecting, and checks the toast
 * or et_info text that each step returns. The asserted starting values are volume 5, brightness 2,
 * left brightness 100, right brightness 120, mode 2D and light off, so each test relies on that
 * state at its start. The last test calls a processor that was never opened.
 */
package com.lanbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbevel.algrithom.G3ImuUsbProcessor;

import org.junit.Before;
import org.junit.Test;

public class GlassesCommandsTest extends RunningApp {

    @Before
    public void connectGlasses() throws Exception {
        // Runs before every test.
        connect();
    }

    @Test
    public void modeIsReadAndToggled() throws Exception {
        assertTrue(act("click btn_read_mode").contains("toast: 当前Glass Mode: 2D"));
        assertTrue(act("click btn_set_mode").contains("toast: 设置Glass Mode: 3D"));
        assertTrue(act("click btn_read_mode").contains("toast: 当前Glass Mode: 3D"));
        assertTrue(act("click btn_set_mode").contains("toast: 设置Glass Mode: 2D"));
    }

    @Test
    public void volumeStepsStayWithinZeroToTen() throws Exception {
        // Volume goes from 5 to 6, and four more steps reach 10.
        assertTrue(act("click btn_set_volume_add").contains("toast: 设置Glass音量+: 6"));
        String steps = act("click btn_set_volume_add", "click btn_set_volume_add", "click btn_set_volume_add", "click btn_set_volume_add");
        assertTrue(steps.contains("toast: 设置Glass音量+: 10"));
        // At 10 a further step gives no toast at all.
        assertFalse(act("click btn_set_volume_add").contains("toast"));
        assertTrue(act("click btn_get_volume").contains("toast: 当前Glass 音量: 10"));
        assertTrue(act("click btn_set_volume_reduce").contains("toast: 设置Glass音量-: 9"));
    }

    @Test
    public void brightnessStepsStayWithinZeroToFour() throws Exception {
        assertTrue(act("click btn_get_brightness").contains("toast: 当前Glass 亮度: 2"));
        assertTrue(act("click btn_set_brightness_add").contains("toast: 设置Glass 亮度+: 3"));
        // From 3, three reductions reach 0; one more gives no toast.
        assertTrue(act("click btn_set_brightness_reduce", "click btn_set_brightness_reduce", "click btn_set_brightness_reduce")
                .contains("toast: 设置Glass亮度-: 0"));
        assertFalse(act("click btn_set_brightness_reduce").contains("toast"));
        assertTrue(act("click btn_get_brightness").contains("toast: 当前Glass 亮度: 0"));
    }

    @Test
    public void snIsSetFromTheFieldAndRead() throws Exception {
        // An empty field is refused with a prompt.
        assertTrue(act("click btn_set_glass_sn").contains("toast: 请输入眼镜SN号"));
        assertTrue(act("type et_sn G310B0042", "click btn_set_glass_sn").contains("toast: 设置眼镜SN号成功!"));
        assertTrue(act("click btn_get_glass_sn").contains("toast: 读取眼镜SN: G310B0042"));
        // The 18-character SN fails with −1, which is refusal status 1 negated by status(); the
        // next read still shows the old SN.
        assertTrue(act("type et_sn G310B0042G310B0042", "click btn_set_glass_sn").contains("toast: Set Glass SN FAIL: -1"));
        assertTrue(act("click btn_get_glass_sn").contains("toast: 读取眼镜SN: G310B0042"));
    }

    @Test
    public void fillLightIsReadAndToggled() throws Exception {
        // The light state reads 0, becomes 1 after one toggle and returns to 0 after a second.
        assertTrue(act("click get_g5_glass_led").contains("toast: 读取眼镜补光灯开光状态: 0"));
        assertTrue(act("click set_g5_glass_led").contains("toast: 设置眼镜补光灯开关成功!"));
        assertTrue(act("click get_g5_glass_led").contains("toast: 读取眼镜补光灯开光状态: 1"));
        act("click set_g5_glass_led");
        assertTrue(act("click get_g5_glass_led").contains("toast: 读取眼镜补光灯开光状态: 0"));
    }

    @Test
    public void leftRightBrightnessStepsAndSets() throws Exception {
        assertTrue(act("click get_g5_left_brightness").contains("toast: 左光机的亮度值为:100"));
        assertTrue(act("click set_g5_left_brightness_add").contains("toast: 设置左光机增大亮度成功:101"));
        assertTrue(act("click get_g5_left_brightness").contains("toast: 左光机的亮度值为:101"));
        // Right starts at 120, so one reduction gives 119.
        assertTrue(act("click set_g5_right_brightness_reduce").contains("toast: 设置右光机减小亮度成功:119"));
        assertTrue(act("click get_g5_right_brightness").contains("toast: 右光机的亮度值为:119"));
        // 300 does not fit one byte and is sent as a high and a low byte (1 and 44), which the
        // read below gives back as 300.
        assertTrue(act("type et_left_right_brightness 300", "click set_g5_left_brightness").contains("toast: 设置左光机亮度成功"));
        assertTrue(act("click get_g5_left_brightness").contains("toast: 左光机的亮度值为:300"));
        // At 300 the add step does not raise the value; it shows the 255 maximum toast instead.
        assertTrue(act("click set_g5_left_brightness_add").contains("toast: 已经是左光机的最大亮度值:255"));
        assertTrue(act("type et_left_right_brightness 0", "click set_g5_right_brightness", "click set_g5_right_brightness_reduce")
                .contains("toast: 已经是右光机的最小亮度值:0"));
        assertTrue(act("type et_left_right_brightness 5000", "click set_g5_right_brightness").contains("toast: 设置右光机亮度失败"));
        // 99999999999 is beyond int range; the set fails, and the read below shows the left value
        // still at 300.
        assertTrue(act("type et_left_right_brightness 99999999999", "click set_g5_left_brightness").contains("toast: 设置左光机亮度失败"));
        assertTrue(act("click set_g5_right_brightness").contains("toast: 设置右光机亮度失败"));
        assertTrue(act("click get_g5_left_brightness").contains("toast: 左光机的亮度值为:300"));
    }

    @Test
    public void imuParamsAreReadAndWritten() throws Exception {
        String g3 = act("click btn_read_params_g3");
        // The text must hold 1.00 and not the 1.0, 0.0 form of Arrays.toString, so the values are
        // shown with two decimals.
        assertTrue(g3, g3.contains("et_info: JsonResult{code=0, msg='success', data=G3GlassParams{MMisal_gyro=[1.00"));
        assertFalse(g3.contains("MMisal_gyro=[1.0, 0.0"));
        assertTrue(act("click btn_set_params_g3").contains("toast: 设置Glass Params: SUCCESS"));
        // The G5 read shows its bare result code, 0 for success.
        assertTrue(act("click btn_read_params_g5").contains("toast: 读取Glass Params: 0"));
        assertTrue(act("click btn_set_params_g5").contains("toast: 设置Glass Params: SUCCESS"));
    }

    @Test
    public void versionsAndDeviceInfoAreShown() throws Exception {
        // The version is the reply's little-endian int, shown in hex: 0x102 is 258.
        assertTrue(act("click btn_get_protocol_ver").contains("et_info: 读取协议版本: 0x102"));
        assertTrue(act("click btn_get_device_info").contains(
                "et_info: JsonResult{code=0, msg='success', data=DeviceInfo{mainDeviceType='G310', deviceNums=2}}"));
        // Device 1 answers version 5; device 9 is refused, status 1, shown as −1.
        assertTrue(act("type et_device_id 1", "click btn_get_firmware_ver").contains("et_info: 读取固件版本:  5"));
        assertTrue(act("type et_device_id 9", "click btn_get_firmware_ver").contains("et_info: 读取固件版本:  获取失败: -1"));
    }

    @Test
    public void withoutAConnectionEveryCommandFailsTheWayTheScreenChecks() {
        // connection is null, so every transact returns null and every status is −NO_REPLY, −255;
        // setGlassLEDState is checked with != 0 because status() never gives a positive number.
        G3ImuUsbProcessor processor = new G3ImuUsbProcessor();
        assertTrue(processor.read3DMode() < 0 && processor.setGlassMode(1) < 0 && processor.getGlassVolume() < 0
                && processor.setGlassBrightness(1) < 0 && processor.setGlassLEDState(1) != 0 && processor.getProtocolVer() < 0);
        // The one-element array carries −status(null), 255.
        assertArrayEquals(new char[]{0xff}, processor.nativeGetLeftRightBrightness(0));
        assertNull(processor.getGlassSN());
        assertNull(processor.getDeviceInfo().data);
        assertEquals(-255, processor.startImu());
    }
}
