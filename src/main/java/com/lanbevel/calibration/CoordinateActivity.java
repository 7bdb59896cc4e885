/*
 * Screen that reads a 3x3 matrix from nine text fields and shows the four values that
 * G3ImuUsbProcessor.getGlassQvecValues returns for it. onCreate collects the fields in row-major
 * order, so list index i matches glass_coordinate[i]. On each button press, the handler copies
 * every non-empty entry into that array, passes the array to the processor and formats the result
 * with six decimals.
 */
package com.lanbevel.calibration;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevel.algrithom.G3ImuUsbProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CoordinateActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity2";

    /**
     * Filled in onCreate from et_00 to et_22 in row-major order, so et_12, for example, is index
     * 5.
     */
    private List<EditText> editTextList = new ArrayList<>(9);
    private G3ImuUsbProcessor mProcessor;
    /**
     * Starts as the identity matrix in row-major order and is shared by every click, which
     * overwrite it in place.
     */
    private float[] glass_coordinate = {1f, 0, 0, 0, 1f, 0, 0, 0, 1};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate);

        mProcessor = new G3ImuUsbProcessor();


        editTextList.add(findViewById(R.id.et_00));
        editTextList.add(findViewById(R.id.et_01));
        editTextList.add(findViewById(R.id.et_02));

        editTextList.add(findViewById(R.id.et_10));
        editTextList.add(findViewById(R.id.et_11));
        editTextList.add(findViewById(R.id.et_12));

        editTextList.add(findViewById(R.id.et_20));
        editTextList.add(findViewById(R.id.et_21));
        editTextList.add(findViewById(R.id.et_22));
        for (EditText et : editTextList) {
            // Puts the cursor after any preset text in each field.
            et.setSelection(et.getText().length());
        }

        TextView tvResult = findViewById(R.id.tv_result);
        View btnCaculate = findViewById(R.id.btn_caculate);
        btnCaculate.setOnClickListener(v -> {
            for (int i=0;i< editTextList.size();i++ ) {
                String temp = editTextList.get(i).getText().toString();
                // Empty fields keep their last value, so identity entries stand until overwritten.
                // Entries are parsed as decimal numbers; one that is not a number stops the
                // calculation.
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        glass_coordinate[i] = Float.parseFloat(temp);
                    } catch (NumberFormatException e) {
                        tvResult.setText("请输入合法的坐标值");
                        // Entries before the bad one have already been written into
                        // glass_coordinate and stay there.
                        return;
                    }
                }
            }
            Log.d(TAG, "onCreate:Input glass_coordinate = "+ Arrays.toString(glass_coordinate));
            // Indexes 0 to 3 of the result are read and labelled x, y, z, w.
            float[] qvec = mProcessor.getGlassQvecValues(glass_coordinate);
            // Locale.ENGLISH keeps a dot as the decimal point on every device locale, so 0.5
            // prints as 0.500000.
            String values = String.format(Locale.ENGLISH,"qvec(x,y,z,w)=(%.6f, %.6f, %.6f, %.6f)",qvec[0],qvec[1],qvec[2],qvec[3]);
            tvResult.setText(values);


        });

    }
}
