/*
 * Holds six public float arrays, three with a _gyro suffix and three with an _acc suffix, and
 * prints all of them through Arrays.toString, which renders a null array as "null".
 */
package com.lanbevel.bean;

import java.util.Arrays;

public class G3GlassParams {
    /**
     * No array length is fixed or checked here, so whoever fills these fields decides the sizes.
     */
    public float[] MMisal_gyro;
    public float[] MScale_gyro;
    public float[] bias_gyro;

    public float[] MMisal_acc;
    public float[] MScale_acc;
    public float[] bias_acc;

    @Override
    public String toString() {
        return "G3GlassParams{" +
                "MMisal_gyro=" + Arrays.toString(MMisal_gyro) +
                ", MScale_gyro=" + Arrays.toString(MScale_gyro) +
                ", bias_gyro=" + Arrays.toString(bias_gyro) +
                ", MMisal_acc=" + Arrays.toString(MMisal_acc) +
                ", MScale_acc=" + Arrays.toString(MScale_acc) +
                ", bias_acc=" + Arrays.toString(bias_acc) +
                '}';
    }
}
