/*
 * Checks the conversion of a row-major 3x3 rotation matrix to the quaternion {x, y, z, w}, through
 * the coordinate screen's nine fields and directly on getGlassQvecValues.
 */
package com.lanbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanbevel.algrithom.G3ImuUsbProcessor;

import org.junit.Test;

public class CoordinateTest extends RunningApp {

    @Test
    public void matrixFieldsGiveTheQuaternion() throws Exception {
        act("click btn_coordinate");
        // With nothing typed the result is (0, 0, 0, 1), so the fields start as the identity
        // matrix.
        assertTrue(act("click btn_caculate").contains("tv_result: qvec(x,y,z,w)=(0.000000, 0.000000, 0.000000, 1.000000)"));
        // 90 degrees about z: trace 1, s = 2·sqrt(2) ≈ 2.8284, w = s/4 ≈ 0.707107, z = (m[3] −
        // m[1])/s = 2/2.8284 ≈ 0.707107.
        String rotated = act("type et_00 0", "type et_01 -1", "type et_10 1", "type et_11 0", "click btn_caculate");
        assertTrue(rotated.contains("tv_result: qvec(x,y,z,w)=(0.000000, 0.000000, 0.707107, 0.707107)"));
        // cos 0.6, sin 0.8: trace 2.2, s = 2·sqrt(3.2) ≈ 3.5777, w ≈ 0.894427, z = 1.6/3.5777 ≈
        // 0.447214.
        String fractional = act("type et_00 0.6", "type et_01 -0.8", "type et_10 0.8", "type et_11 0.6", "click btn_caculate");
        assertTrue(fractional, fractional.contains("tv_result: qvec(x,y,z,w)=(0.000000, 0.000000, 0.447214, 0.894427)"));
        // A lone minus sign is not a number, so the screen shows its invalid-input text instead of
        // a quaternion.
        assertTrue(act("type et_00 -", "click btn_caculate").contains("tv_result: 请输入合法的坐标值"));
        assertTrue(act("back").contains("et_info: "));
    }

    @Test
    public void eachLargestComponentGivesTheSameRotation() {
        G3ImuUsbProcessor processor = new G3ImuUsbProcessor();
        float h = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[]{0, 0, h, h}, processor.getGlassQvecValues(new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1}), 1e-6f);
        // Trace −1 with m[0] largest takes the x branch: s = 2·sqrt(1 + 1 + 1 + 1) = 4, so x = s/4
        // = 1 and the other components are 0.
        assertArrayEquals(new float[]{1, 0, 0, 0}, processor.getGlassQvecValues(new float[]{1, 0, 0, 0, -1, 0, 0, 0, -1}), 1e-6f);
        assertArrayEquals(new float[]{0, 1, 0, 0}, processor.getGlassQvecValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, -1}), 1e-6f);
        assertArrayEquals(new float[]{0, 0, 1, 0}, processor.getGlassQvecValues(new float[]{-1, 0, 0, 0, -1, 0, 0, 0, 1}), 1e-6f);
        // 120 degrees about (1,1,1): trace 0, x, y, z equal
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f, 0.5f}, processor.getGlassQvecValues(new float[]{0, 0, 1, 1, 0, 0, 0, 1, 0}), 1e-6f);
        // 180 degrees about (1,1,0)/sqrt2: x and y tie as largest
        assertArrayEquals(new float[]{h, h, 0, 0}, processor.getGlassQvecValues(new float[]{0, 1, 0, 1, 0, 0, 0, 0, -1}), 1e-6f);
    }
}
