/*
 * Drives USB-connected glasses from a test screen: buttons send device commands, and incoming IMU
 * samples are appended to a CSV file and echoed into the info box. When a recognized device
 * connects, the USB monitor creates and opens one G3ImuUsbProcessor. Most buttons in onClick post
 * a message code to threadHandler, whose background looper makes the blocking processor call and
 * reports back through runOnUiThread toasts or through uiHandler. A few calls run directly on the
 * UI thread: parameter set/read, protocol version, firmware version and device info. The processor
 * field is shared by the UI thread, the USB callbacks and the command thread. Upload needs a
 * firmware version, read or typed, before it starts.
 */
package com.lanbevel.calibration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lanbevel.algrithom.G3ImuUsbProcessor;
import com.lanbevel.bean.DeviceInfo;
import com.lanbevel.bean.G3GlassParams;
import com.lanbevel.bean.JsonResult;
import com.lanbevel.usb.USBDeviceCheck;
import com.lanbevel.usb.USBMonitor;
import com.lanbevel.usb.UsbControlBlock;
import com.lanbevel.util.FileUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";

	/**
	 * Directory holding the IMU log. When write permission is held, onConnect deletes the whole
	 * directory and then recreates the file, so each connection starts a new log.
	 */
	private static final String IMU_DIR = "/storage/emulated/0/imu_g350/";
	/**
	 * OnImuData appends one comma-separated line per sample here, but only while
	 * mHasGrantWritePermission is true.
	 */
	private static final String IMU_FILE = IMU_DIR + "imu.csv";

	/**
	 * Each code is a Message.what value for threadHandler's switch. MSG_START_UPLOAD,
	 * MSG_STOP_UPLOAD and MSG_SET_GLASS_MODE are reused as what on uiHandler to carry results
	 * back. Values must stay distinct within each switch.
	 */
	public static final int MSG_START_UPLOAD = 100;
	public static final int MSG_STOP_UPLOAD = 101;
	public static final int MSG_SET_GLASS_MODE = 102;
	public static final int MSG_READ_GLASS_MODE = 103;
	public static final int MSG_GET_GLASS_VOLUME=104;
	public static final int MSG_SET_GLASS_VOLUME_ADD=105;
	public static final int MSG_SET_GLASS_VOLUME_REDUCE=106;
	public static final int MSG_GET_GLASS_BRIGHTNESS=107;
	public static final int MSG_SET_GLASS_BRIGHTNESS_ADD=108;
	public static final int MSG_SET_GLASS_BRIGHTNESS_REDUCE=109;
	public static final int MSG_SET_GLASS_SN=110;
	public static final int MSG_GET_GLASS_SN=111;

	public static final int MSG_SET_GLASS_LED=112;
	public static final int MSG_GET_GLASS_LED=113;
	public static final int MSG_START_KEYEVENT=114;
	public static final int MSG_STOP_KEYEVENT=115;
	public static final int MSG_GET_LEFT_BRIGHTNESS=116;
	public static final int MSG_GET_RIGHT_BRIGHTNESS=117;
	public static final int MSG_SET_LEFT_BRIGHTNESS_ADD=118;
	public static final int MSG_SET_LEFT_BRIGHTNESS_REDUCE=119;
	public static final int MSG_SET_RIGHT_BRIGHTNESS_ADD=120;
	public static final int MSG_SET_RIGHT_BRIGHTNESS_REDUCE=121;
	public static final int MSG_SET_G5_LEFT_BRIGHTNESS=122;
	public static final int MSG_SET_G5_RIGHT_BRIGHTNESS=123;

	/**
	 * Single background looper, so commands run one at a time in the order they were posted, and a
	 * slow USB call delays every later button. It is started in onCreate and quit in onDestroy.
	 */
	private HandlerThread handlerThread = new HandlerThread("HandlerThread");




	/**
	 * Bound to handlerThread's looper in onCreate. onClick posts to it, and its handleMessage
	 * holds every device command that must not block the UI thread.
	 */
	private Handler threadHandler;

	private Button btnReadMode;
	private Button btnSetMode;
	private Button btnSetParamsG3;
	private Button btnReadParamsG3;
	private Button btnSetParamsG5;
	private Button btnReadParamsG5;
	private Button btnGetProtocolVer;
	private Button btnGetFirmwareVer;
	private Button btnStartUpload;
	private Button btnStopUpload;
	private Button btnGetDeviceInfo;
	private EditText etInfo;
	private EditText etDeviceId;
	private EditText etFirmwareVersion;

	private Button btnGetVolume;
	private Button btnSetVolumeAdd;
	private Button btnSetVolumeReduce;
	private Button btnGetBrightness;
	private Button btnSetBrightnessAdd;
	private Button btnSetBrightnessReduce;
	private Button btnGetGlassSN;
	private Button btnSetGlassSN;
	private EditText etSN;

	private Button btnGetLedState;
	private Button btnSetLedState;
	private Button btnStartListenerkeyEvent;
	private Button btnStopListenerkeyEvent;
	private Button btnLeftBrightness;
	private Button btnRightBrightness;
	private Button btnAddLeftBrightness;
	private Button btnReduceLeftBrightness;
	private Button btnAddRightBrightness;
	private Button btnReduceRightBrightness;

	private Button btnSetLeftBrightness;
	private Button btnSetRightBrightness;
	private EditText etBrightness;

	/**
	 * volatile because the USB callbacks and onDestroy write it while the command thread reads it.
	 * Null until a recognized device connects, and again after a disconnect.
	 */
	private volatile G3ImuUsbProcessor g3ImuUsbProcessor;
	private G3ImuUsbProcessor g5ImuUsbProcessor;
	/**
	 * Created on the UI thread in onCreate, so its messages and the runnables OnImuData posts to
	 * it run on that thread and may touch views.
	 */
	private Handler uiHandler;
	private USBMonitor usbMonitor;
	/**
	 * -1 means no version is known yet, and MSG_START_UPLOAD refuses to run in that state. It is
	 * set from a digit-only reply to btn_get_firmware_ver, or from the typed field when deviceId
	 * is nonzero.
	 */
	private int firmwareVersion = -1;
	private boolean hasStartUploaded = false;
	/**
	 * Filled by initDeviceId from etDeviceId. 0 is both the start value and the fallback after bad
	 * input. A nonzero id makes MSG_START_UPLOAD take the firmware version from the text field.
	 */
	private int deviceId = 0x00;

	/**
	 * Gates creating the IMU file, the delete/recreate in onConnect, and every CSV write. Set by
	 * requestPermission or onRequestPermissionsResult.
	 */
	private boolean mHasGrantWritePermission = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btnReadMode = findViewById(R.id.btn_read_mode);
		btnSetMode = findViewById(R.id.btn_set_mode);
		btnSetParamsG3 = findViewById(R.id.btn_set_params_g3);
		btnReadParamsG3 = findViewById(R.id.btn_read_params_g3);
		btnSetParamsG5 = findViewById(R.id.btn_set_params_g5);
		btnReadParamsG5 = findViewById(R.id.btn_read_params_g5);
		btnGetProtocolVer = findViewById(R.id.btn_get_protocol_ver);
		btnGetFirmwareVer = findViewById(R.id.btn_get_firmware_ver);
		btnStartUpload = findViewById(R.id.btn_start_upload);
		btnStopUpload = findViewById(R.id.btn_stop_upload);
		btnGetDeviceInfo = findViewById(R.id.btn_get_device_info);
		etInfo = findViewById(R.id.et_info);
		etDeviceId = findViewById(R.id.et_device_id);
		etFirmwareVersion = findViewById(R.id.et_firmware_ver);
		btnGetVolume = findViewById(R.id.btn_get_volume);
		btnSetVolumeAdd = findViewById(R.id.btn_set_volume_add);
		btnSetVolumeReduce = findViewById(R.id.btn_set_volume_reduce);
		btnGetBrightness = findViewById(R.id.btn_get_brightness);
		btnSetBrightnessAdd = findViewById(R.id.btn_set_brightness_add);
		btnSetBrightnessReduce = findViewById(R.id.btn_set_brightness_reduce);
		btnGetGlassSN = findViewById(R.id.btn_get_glass_sn);
		btnSetGlassSN = findViewById(R.id.btn_set_glass_sn);
		etSN = findViewById(R.id.et_sn);
		btnGetLedState = findViewById(R.id.get_g5_glass_led);
		btnSetLedState = findViewById(R.id.set_g5_glass_led);
		btnStartListenerkeyEvent = findViewById(R.id.start_listener_keyevent);
		btnStopListenerkeyEvent = findViewById(R.id.stop_listener_keyevent);
		btnLeftBrightness = findViewById(R.id.get_g5_left_brightness);
		btnRightBrightness = findViewById(R.id.get_g5_right_brightness);
		btnAddLeftBrightness = findViewById(R.id.set_g5_left_brightness_add);
		btnReduceLeftBrightness = findViewById(R.id.set_g5_left_brightness_reduce);
		btnAddRightBrightness = findViewById(R.id.set_g5_right_brightness_add);
		btnReduceRightBrightness = findViewById(R.id.set_g5_right_brightness_reduce);
		etBrightness = findViewById(R.id.et_left_right_brightness);
		btnSetLeftBrightness = findViewById(R.id.set_g5_left_brightness);
		btnSetRightBrightness = findViewById(R.id.set_g5_right_brightness);
		btnReadMode.setOnClickListener(this);
		btnSetMode.setOnClickListener(this);
		btnSetParamsG3.setOnClickListener(this);
		btnReadParamsG3.setOnClickListener(this);
		btnSetParamsG5.setOnClickListener(this);
		btnReadParamsG5.setOnClickListener(this);
		btnGetProtocolVer.setOnClickListener(this);
		btnGetFirmwareVer.setOnClickListener(this);
		btnStartUpload.setOnClickListener(this);
		btnStopUpload.setOnClickListener(this);
		btnGetDeviceInfo.setOnClickListener(this);
		btnSetVolumeAdd.setOnClickListener(this);
		btnSetVolumeReduce.setOnClickListener(this);
		btnGetVolume.setOnClickListener(this);
		btnGetBrightness.setOnClickListener(this);
		btnSetBrightnessAdd.setOnClickListener(this);
		btnSetBrightnessReduce.setOnClickListener(this);
		btnSetGlassSN.setOnClickListener(this);
		btnGetGlassSN.setOnClickListener(this);
		btnSetLedState.setOnClickListener(this);
		btnGetLedState.setOnClickListener(this);
		btnStartListenerkeyEvent.setOnClickListener(this);
		btnStopListenerkeyEvent.setOnClickListener(this);
		btnLeftBrightness.setOnClickListener(this);
		btnRightBrightness.setOnClickListener(this);
		btnAddLeftBrightness.setOnClickListener(this);
		btnReduceLeftBrightness.setOnClickListener(this);
		btnAddRightBrightness.setOnClickListener(this);
		btnReduceRightBrightness.setOnClickListener(this);
		btnSetLeftBrightness.setOnClickListener(this);
		btnSetRightBrightness.setOnClickListener(this);
		// The thread must be started first, because HandlerThread.getLooper on the next statement
		// returns null for a thread that is not alive.
		handlerThread.start();

		// Runs on handlerThread. Results go to the UI either through runOnUiThread lambdas, which
		// capture effectively final locals, or through uiHandler messages with arg1 or obj set.
		threadHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(@NonNull Message msg) {
				// A disconnect may null the field while a command waits here; this copy then
				// answers with errors once destroyed, and nothing runs without one.
				G3ImuUsbProcessor g3ImuUsbProcessor = MainActivity.this.g3ImuUsbProcessor;
				// The message is dropped without any toast. onClick already warned the user when
				// the field was null at click time.
				if (g3ImuUsbProcessor == null) return;
				switch (msg.what) {
					case MSG_START_UPLOAD:
						// Needs a version from btn_get_firmware_ver first. The toast is posted to
						// the UI thread because this code runs on the command thread.
						if(firmwareVersion == -1){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this, "请先获取指定固件版本号！", Toast.LENGTH_SHORT).show();
							});
							return;
						}
						// Cleared on the UI thread when the MSG_START_UPLOAD result reaches
						// uiHandler, or below when no version was typed. onClick refuses a second
						// start while it is set.
						hasStartUploaded = true;
						// Reads etDeviceId on this thread. An empty field leaves the previous
						// deviceId in place.
						initDeviceId();
						// Example: with device id 3 and "12" typed, firmwareVersion becomes 12.
						// With device id 0, the field is ignored and the value read by
						// btn_get_firmware_ver is used.
						if(deviceId != 0){
							if(TextUtils.isEmpty(etFirmwareVersion.getText().toString())){
								Toast.makeText(MainActivity.this, "请先填写固件版本号！", Toast.LENGTH_SHORT).show();
								hasStartUploaded = false;
								return;
							}
							// If parsing fails, only a toast is shown. firmwareVersion keeps its
							// earlier value, which the check above proved is not -1, and the
							// upload still proceeds with it.
							try{
								firmwareVersion = Integer.parseInt(etFirmwareVersion.getText().toString());
							}
							catch (Exception e){
								runOnUiThread(()->{
									Toast.makeText(MainActivity.this, "请输入合法的固件版本号", Toast.LENGTH_SHORT).show();
								});
								e.printStackTrace();
							}
						}
						// The upload always uses this fixed file path. The returned status travels
						// to uiHandler as arg1.
						int readStartValue = g3ImuUsbProcessor.startUpload(deviceId, firmwareVersion, "/sdcard/glass_upload/1.bin");
						Message uiMsg = Message.obtain();
						uiMsg.what = msg.what;
						uiMsg.arg1 = readStartValue;
						uiHandler.sendMessage(uiMsg);
						break;
					case MSG_STOP_UPLOAD:
						// Stopping leaves hasStartUploaded alone. Only the start result reaching
						// uiHandler clears it.
						int readStopValue = g3ImuUsbProcessor.stopUpload();
						Message stopMsg = Message.obtain();
						stopMsg.what = msg.what;
						stopMsg.arg1 = readStopValue;
						uiHandler.sendMessage(stopMsg);
						break;
					case MSG_SET_GLASS_MODE:
						//获取当前模式，并设置为相反的模式
						int mode = g3ImuUsbProcessor.read3DMode();
						Log.e(TAG, "zzh: read3DMode = " + mode);
						// Stays -1 when read3DMode returns anything other than 0 or 1. In that
						// case no set is sent and the result shows as "未知".
						int setValue = -1;
						if (mode == 0) {
							setValue = g3ImuUsbProcessor.setGlassMode(1);
						} else if (mode == 1) {
							setValue = g3ImuUsbProcessor.setGlassMode(0);
						}
						// The value returned by setGlassMode is labelled here: 0 as 2D, 1 as 3D,
						// any other value as "未知". The string goes to uiHandler in obj.
						String modeStr = "未知";
						if (setValue == 0) {
							modeStr = "2D";
						} else if (setValue == 1) {
							modeStr = "3D";
						}
						Message setGlassUIMsg = Message.obtain();
						setGlassUIMsg.what = msg.what;
						setGlassUIMsg.obj = modeStr;
						uiHandler.sendMessage(setGlassUIMsg);
						break;
					case MSG_READ_GLASS_MODE:
						// Read-only query. The raw value is captured by the lambda and turned into
						// a label on the UI thread.
						int value = g3ImuUsbProcessor.read3DMode();
						Log.e(TAG, "zzh: read3DMode =  " + value);
						runOnUiThread(()->{
							String mModeStr = "未知";
							Log.e(TAG, "zzh handler value = " + value);
							if (value == 0) {
								mModeStr = "2D";
							} else if (value == 1) {
								mModeStr = "3D";
							}
							Toast.makeText(MainActivity.this, "当前Glass Mode: " + mModeStr, Toast.LENGTH_SHORT).show();
						});
						break;
					case MSG_GET_GLASS_VOLUME:
						Log.e(TAG, "xgq handler MSG_GET_GLASS_VOLUME" );
						int volume =  g3ImuUsbProcessor.getGlassVolume();
						Log.e(TAG, "xgq handler value = " + volume);
						runOnUiThread(()->{
							Log.e(TAG, "xgq handler value = " + volume);
							Toast.makeText(MainActivity.this, "当前Glass 音量: " + volume, Toast.LENGTH_LONG).show();
						});
						break;
					case MSG_SET_GLASS_VOLUME_ADD:
						Log.e(TAG, "xgq handler MSG_SET_GLASS_VOLUME_ADD" );
						// Read, add one, then write only within 10. Example: volume 10 gives 11,
						// so nothing is sent and no toast appears.
						int  addvolume = g3ImuUsbProcessor.getGlassVolume() + 1;
						Log.e(TAG, "xgq MSG_SET_GLASS_VOLUME_ADD addvolume = " + addvolume);
						if(addvolume<=10) {
							int result = g3ImuUsbProcessor.setGlassVolume(addvolume);
							runOnUiThread(() -> {
								// A negative result from setGlassVolume shows nothing. Only
								// results of zero or more produce a toast.
								if(result>=0) {
									Toast.makeText(MainActivity.this, "设置Glass音量+: " + addvolume, Toast.LENGTH_LONG).show();
								}
							});

						}
						break;

					case MSG_SET_GLASS_VOLUME_REDUCE:
						// The floor is 0. Example: volume 0 gives -1, so no write is made and no
						// message is shown.
						int reducevolune = g3ImuUsbProcessor.getGlassVolume() - 1;
						Log.e(TAG, "xgq MSG_SET_GLASS_VOLUME_REDUCE reducevolune = " + reducevolune );
						if(reducevolune>=0) {
							int result = g3ImuUsbProcessor.setGlassVolume(reducevolune);
							runOnUiThread(() -> {
								if(result>=0) {
									Toast.makeText(MainActivity.this, "设置Glass音量-: " + reducevolune, Toast.LENGTH_LONG).show();
								}
							});
						}
						break;

					case MSG_GET_GLASS_BRIGHTNESS:
						int brightness = g3ImuUsbProcessor.getGlassBrightness();
						runOnUiThread(()-> {
							Log.e(TAG, "xgq handler value = " + brightness);
							Toast.makeText(MainActivity.this, "当前Glass 亮度: " + brightness, Toast.LENGTH_LONG).show();
						});
						break;

					case MSG_SET_GLASS_BRIGHTNESS_ADD:
						// Same read, step and write pattern as volume, capped at 4. Example:
						// brightness 4 gives 5, which is skipped.
						int  addbrightness = g3ImuUsbProcessor.getGlassBrightness() + 1;
						if(addbrightness<=4) {
							int result = g3ImuUsbProcessor.setGlassBrightness(addbrightness);
							runOnUiThread(() -> {
								if(result >=0 ) {
									Toast.makeText(MainActivity.this, "设置Glass 亮度+: " + addbrightness, Toast.LENGTH_LONG).show();
								}
							});
						}
						break;

					case MSG_SET_GLASS_BRIGHTNESS_REDUCE:
						// The floor is 0, so a current brightness of 0 gives -1 and nothing is
						// sent.
						int  reducebrightness = g3ImuUsbProcessor.getGlassBrightness() - 1;
						if(reducebrightness>=0) {
							int result = g3ImuUsbProcessor.setGlassBrightness(reducebrightness);
							runOnUiThread(() -> {
								if(result>=0) {
									Toast.makeText(MainActivity.this, "设置Glass亮度-: " + reducebrightness, Toast.LENGTH_LONG).show();
								}
							});
						}
						break;
						
					case MSG_SET_GLASS_SN:
						// Reads the SN EditText from the command thread. An empty field only
						// prompts the user, and setGlassSN is not called.
						String snValue = etSN.getText().toString();
						if(!TextUtils.isEmpty(snValue)) {
							int result = g3ImuUsbProcessor.setGlassSN(snValue);
							Log.d(TAG, "Set Glass SN: " + result);
							runOnUiThread(() -> {
								// Only 0 counts as success. Any other value is shown with its
								// code.
								if (result == 0) {
									Toast.makeText(MainActivity.this, "设置眼镜SN号成功!", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(MainActivity.this, "Set Glass SN FAIL: " + result, Toast.LENGTH_LONG).show();
								}
							});
						}else{
							runOnUiThread(() -> {
								Toast.makeText(MainActivity.this, "请输入眼镜SN号", Toast.LENGTH_LONG).show();
							});
						}
						break;

					case MSG_GET_GLASS_SN:
						String sn = g3ImuUsbProcessor.getGlassSN();
						Log.d(TAG, "handleMessage: sn = " + sn);

						runOnUiThread(()->{
							Toast.makeText(MainActivity.this, "读取眼镜SN: "+sn, Toast.LENGTH_LONG).show();
						});
						break;

					case MSG_SET_GLASS_LED:
						// Toggle: a state of 1 switches the light off. Every other reply, error
						// codes included, switches it on.
						int result = g3ImuUsbProcessor.getGlassLEDState(1);//读取眼镜补光灯开启状态
						Log.d(TAG, " MSG_SET_GLASS_LED result:" + result);
						if(result == 1){
							Log.d(TAG, " MSG_SET_GLASS_LED setGlassLEDState(0x00)");
							result = g3ImuUsbProcessor.setGlassLEDState(0);//关闭眼镜补光灯
						}else {
							Log.d(TAG, " MSG_SET_GLASS_LED setGlassLEDState(0x01)");
							result = g3ImuUsbProcessor.setGlassLEDState(1);//开启眼镜补光灯
						}
						// Copied into a final local because result is reassigned above and the
						// lambda needs an effectively final value. Only 0 is reported as success.
						int ledResult=result;
						runOnUiThread(()->{
							if(ledResult==0){
								Toast.makeText(MainActivity.this,"设置眼镜补光灯开关成功!", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(MainActivity.this,"设置眼镜补光灯开关失败 "+ledResult, Toast.LENGTH_LONG).show();
							}
						});
						break;

					case MSG_GET_GLASS_LED:
						int state = g3ImuUsbProcessor.getGlassLEDState(1);//读取眼镜补光灯开启状态 0 关 1 开
						Log.d(TAG, "Get Glass led : "+state);

						runOnUiThread(()->{
							Toast.makeText(MainActivity.this,"读取眼镜补光灯开光状态: "+state, Toast.LENGTH_LONG).show();
						});
						break;

					case MSG_START_KEYEVENT:
						// Each start installs a new listener that replaces any earlier one. The
						// listener posts to the UI thread and shows a toast only for KEYCODE_BACK
						// and KEYCODE_ENTER; other key codes are ignored.
						g3ImuUsbProcessor.setKeyEventListener(new G3ImuUsbProcessor.KeyEventListener() {
							@Override
							public void onKeyEvent(int keyEvent) {
								runOnUiThread(()->{
									String keyContent = null;
									if(keyEvent == KeyEvent.KEYCODE_BACK){
										keyContent = "已点击返回键";
									}else if(keyEvent == KeyEvent.KEYCODE_ENTER){
										keyContent = "已点击确认键";
									}

                       if(keyContent != null) {
                       	Toast.makeText(MainActivity.this,keyContent, Toast.LENGTH_LONG).show();
                       }
							   });
						   }
						});
						// The listener is installed before listening starts, so events from the
						// first one onward have a receiver.
						g3ImuUsbProcessor.startListenerKeyEvent();
						break;

					case MSG_STOP_KEYEVENT:
						// Only stops listening. The listener stays set, and the next
						// MSG_START_KEYEVENT replaces it.
						g3ImuUsbProcessor.stopListenerKeyEvent();
						break;

					case MSG_GET_LEFT_BRIGHTNESS:
						// The reply is treated as failed when it is shorter than 4 chars or when
						// char 0 is 0x01 or 0xff. Otherwise chars 2 and 3 hold the value, high
						// byte first.
						char[] brightnessLeftResult = g3ImuUsbProcessor.nativeGetLeftRightBrightness(0);
                  if(brightnessLeftResult.length < 4 || brightnessLeftResult[0] == 0x01 || brightnessLeftResult[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取左光机的亮度值失败", Toast.LENGTH_LONG).show();
							});
                     // return and break have the same effect here, because nothing follows the
                     // switch.
                     return;
                  }

						// ByteBuffer reads big-endian by default. Example: chars 2 and 3 of 0x01
						// and 0x2C give 300. getShort is signed, so 0x80 0x00 reads as -32768.
						byte[] values = new byte[]{(byte) brightnessLeftResult[2], (byte) brightnessLeftResult[3]};
						ByteBuffer byteBuffer = ByteBuffer.wrap(values);
						int res = byteBuffer.getShort();
						runOnUiThread(()->{
							Toast.makeText(MainActivity.this,"左光机的亮度值为:" + res, Toast.LENGTH_LONG).show();
						});
						break;

					case MSG_GET_RIGHT_BRIGHTNESS:
						char[] brightnessRightResult = g3ImuUsbProcessor.nativeGetLeftRightBrightness(1);
                  if(brightnessRightResult.length < 4 || brightnessRightResult[0] == 0x01 || brightnessRightResult[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取右光机的亮度值失败", Toast.LENGTH_LONG).show();
							});
                     return;
                  }

						// Same decoding as the left side, from the reply to argument 1.
						byte[] rightBrightnessResult = new byte[]{(byte) brightnessRightResult[2], (byte) brightnessRightResult[3]};
						ByteBuffer brightnessRightResultByte = ByteBuffer.wrap(rightBrightnessResult);

						int brightness_right = brightnessRightResultByte.getShort();
						runOnUiThread(()->{
							Toast.makeText(MainActivity.this,"右光机的亮度值为:" + brightness_right, Toast.LENGTH_LONG).show();
						});
						break;

               case MSG_SET_LEFT_BRIGHTNESS_ADD:
                  // Read, step by one, then write, using the same reply checks and decoding as
                  // MSG_GET_LEFT_BRIGHTNESS.
                  char[] leftbrightnessResultAdd = g3ImuUsbProcessor.nativeGetLeftRightBrightness(0);
                  if(leftbrightnessResultAdd.length < 4 || leftbrightnessResultAdd[0] == 0x01 || leftbrightnessResultAdd[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取左光机亮度失败", Toast.LENGTH_LONG).show();
							});
                     return;
                  }

                  byte[] addLeftBrightnessValues = new byte[]{(byte) leftbrightnessResultAdd[2], (byte) leftbrightnessResultAdd[3]};
                  ByteBuffer addLeftBrightnessBuffer = ByteBuffer.wrap(addLeftBrightnessValues);

						int addLeftBrightness = addLeftBrightnessBuffer.getShort();
						// Ceiling 255. A current value of 255 only shows the maximum toast, and no
						// write is sent.
						if(addLeftBrightness >= 255){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"已经是左光机的最大亮度值:255", Toast.LENGTH_LONG).show();
							});
							break;
						}
						++addLeftBrightness;
						// Example: 128 plus 1 is 129, so intToCharArray gives {0x81,0,0,0}. The
						// command below becomes {0x00,0x00,0x81}: side, high byte, low byte.
						char[] setLeftBrightness = intToCharArray(addLeftBrightness);

                  // The first char selects the side, matching the argument given to
                  // nativeGetLeftRightBrightness: 0x00 for the left handlers, 0x01 for the right.
                  char[] addLeftBrightnessValue = new char[]{0x00, setLeftBrightness[1], setLeftBrightness[0]};
                  int addLRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(addLeftBrightnessValue);
                  // Copied for the lambda because addLeftBrightness was modified. A nonzero result
                  // shows no toast.
                  int temp_addLeftBrightness = addLeftBrightness;
						if(addLRes == 0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置左光机增大亮度成功:" + temp_addLeftBrightness, Toast.LENGTH_LONG).show();
							});
						}
                  break;

               case MSG_SET_LEFT_BRIGHTNESS_REDUCE:
                  char[] brightnessResultReduce = g3ImuUsbProcessor.nativeGetLeftRightBrightness(0);
						if(brightnessResultReduce.length < 4 || brightnessResultReduce[0] == 0x01 || brightnessResultReduce[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取左光机亮度失败", Toast.LENGTH_LONG).show();
							});
							return;
						}

						byte[] reduceLeftBrightnessValues = new byte[]{(byte) brightnessResultReduce[2], (byte) brightnessResultReduce[3]};
						ByteBuffer reduceLeftBrightnessBuffer = ByteBuffer.wrap(reduceLeftBrightnessValues);

						int reduceLeftBrightness = reduceLeftBrightnessBuffer.getShort();
						// Floor 0. At 0 the minimum toast is shown and no write is sent.
						if(reduceLeftBrightness == 0){
							runOnUiThread(()-> {
								Toast.makeText(MainActivity.this, "已经是左光机的最小亮度值:0", Toast.LENGTH_LONG).show();
							});
							break;
						}
						--reduceLeftBrightness;
						char[] setReduceLeftBrightness = intToCharArray(reduceLeftBrightness);

						// Same three-char layout as the left add: side 0x00, then the high and low
						// bytes of the new value.
						char[] reduceLeftBrightnessValue = new char[]{0x00, setReduceLeftBrightness[1], setReduceLeftBrightness[0]};

						int reduceLRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(reduceLeftBrightnessValue);

                  int temp_reduceLeftBrightness = reduceLeftBrightness;
                  if(reduceLRes == 0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置左光机减小亮度成功:" + temp_reduceLeftBrightness, Toast.LENGTH_LONG).show();
							});
						}
						break;

					case MSG_SET_RIGHT_BRIGHTNESS_ADD:
						char[] rightbrightnessResultAdd = g3ImuUsbProcessor.nativeGetLeftRightBrightness(1);
						// break here has the same effect as return in the left-side cases.
						if(rightbrightnessResultAdd.length < 4 || rightbrightnessResultAdd[0] == 0x01 || rightbrightnessResultAdd[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取右光机亮度失败", Toast.LENGTH_LONG).show();
							});
							break;
						}

						byte[] rightBrightnessaddValues = new byte[]{(byte) rightbrightnessResultAdd[2], (byte) rightbrightnessResultAdd[3]};
						ByteBuffer addRightBrightnessBuffer = ByteBuffer.wrap(rightBrightnessaddValues);

						int addRightbrightness = addRightBrightnessBuffer.getShort();
						if(addRightbrightness >= 255){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"已经是右光机的最大亮度值:255", Toast.LENGTH_LONG).show();
							});
							break;
						}
						++addRightbrightness;
						char[] setaddRightbrightness = intToCharArray(addRightbrightness);

						// 0x01 selects the right side, the same side read with argument 1 above.
						char[] addRightBrightnessValue = new char[]{0x01, setaddRightbrightness[1], setaddRightbrightness[0]};

						int addRRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(addRightBrightnessValue);
						int temp_addRightbrightness = addRightbrightness;
						if(addRRes == 0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置右光机增大亮度成功:" + temp_addRightbrightness, Toast.LENGTH_LONG).show();
							});
						}
						break;

               case MSG_SET_RIGHT_BRIGHTNESS_REDUCE:
                  char[] rightbrightnessResultReduce = g3ImuUsbProcessor.nativeGetLeftRightBrightness(1);
						if(rightbrightnessResultReduce.length < 4 || rightbrightnessResultReduce[0] == 0x01 || rightbrightnessResultReduce[0] == 0xff){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"获取右光机亮度失败", Toast.LENGTH_LONG).show();
							});
							break;
						}

						byte[] rightBrightnessreduceValues = new byte[]{(byte) rightbrightnessResultReduce[2], (byte) rightbrightnessResultReduce[3]};
                  ByteBuffer reduceRightBrightnessBuffer = ByteBuffer.wrap(rightBrightnessreduceValues);

                  int reduceRightbrightness = reduceRightBrightnessBuffer.getShort();
                  // Floor 0 for the right side, mirroring the left reduce.
                  if(reduceRightbrightness == 0){
                     runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"已经是右光机的最小亮度值:0", Toast.LENGTH_LONG).show();
							});
							break;
						}
						--reduceRightbrightness;

                  char[] setreduceRightbrightness = intToCharArray(reduceRightbrightness);
						char[] reduceRightBrightnessValue = new char[]{0x01, setreduceRightbrightness[1], setreduceRightbrightness[0]};

						int reduceRRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(reduceRightBrightnessValue);
                  int temp_reduceRightbrightness = reduceRightbrightness;
                  if(reduceRRes == 0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置右光机减小亮度成功:" + temp_reduceRightbrightness, Toast.LENGTH_LONG).show();
							});
						}
						break;

					case MSG_SET_G5_LEFT_BRIGHTNESS:
						// The text arrives in obj from onClick, already trimmed and non-empty.
						// Integer.valueOf throws NumberFormatException for non-numbers and for
						// values outside the int range, and both lead to the failure toast.
						String leftValue = (String)msg.obj;
						int leftIntValue;
						try {
							leftIntValue = Integer.valueOf(leftValue);
						} catch (NumberFormatException e) {
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置左光机亮度失败", Toast.LENGTH_LONG).show();
							});
							break;
						}
						// There is no range check. Only the low 16 bits are sent, high byte first.
						// Example: 70000 is 0x11170, which gives {0x00,0x11,0x70}; -1 gives
						// {0x00,0xFF,0xFF}.
						char[] setLeftValueChar = intToCharArray(leftIntValue);
						char[] setLeftValue = new char[]{0x00, setLeftValueChar[1], setLeftValueChar[0]};

						int setLRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(setLeftValue);

						if(setLRes==0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置左光机亮度成功", Toast.LENGTH_LONG).show();
							});
						}else{
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置左光机亮度失败", Toast.LENGTH_LONG).show();
							});
						}

						// Logs the three command chars in hex after the call.
						Log.d(TAG, "setLeftValue[0]:"+Integer.toHexString(setLeftValue[0]));
						Log.d(TAG, "setLeftValue[1]:"+Integer.toHexString(setLeftValue[1]));
						Log.d(TAG, "setLeftValue[2]:"+Integer.toHexString(setLeftValue[2]));
						break;

					case MSG_SET_G5_RIGHT_BRIGHTNESS:
						String rightValue =(String)msg.obj;
						int rightIntValue;
						try {
							rightIntValue = Integer.valueOf(rightValue);
						} catch (NumberFormatException e) {
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置右光机亮度失败", Toast.LENGTH_LONG).show();
							});
							break;
						}
						char[] rightValueChar = intToCharArray(rightIntValue);
						// Same packing as the left set, with side 0x01.
						char[] setRightValue = new char[]{0x01, rightValueChar[1], rightValueChar[0]};
						int setRRes = g3ImuUsbProcessor.setGlassLeftRightBrightness(setRightValue);
						if(setRRes==0){
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置右光机亮度成功", Toast.LENGTH_LONG).show();
							});
						}else{
							runOnUiThread(()->{
								Toast.makeText(MainActivity.this,"设置右光机亮度失败", Toast.LENGTH_LONG).show();
							});
						}
						Log.d(TAG, "rightValueChar[0]:"+Integer.toHexString(rightValueChar[0]));
						Log.d(TAG, "rightValueChar[1]:"+Integer.toHexString(rightValueChar[1]));
						Log.d(TAG, "rightValueChar[2]:"+Integer.toHexString(rightValueChar[2]));
						Log.d(TAG, "rightValueChar[3]:"+Integer.toHexString(rightValueChar[3]));

						Log.d(TAG, "setRightValue[0]:"+Integer.toHexString(setRightValue[0]));
						Log.d(TAG, "setRightValue[1]:"+Integer.toHexString(setRightValue[1]));
						Log.d(TAG, "setRightValue[2]:"+Integer.toHexString(setRightValue[2]));
						break;

					default:
						break;
				}
			}
		};
		// The no-argument Handler constructor binds to the current thread's looper, here the UI
		// thread inside onCreate. It receives results from the command thread and the delayed IMU
		// text updates.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(@NonNull Message msg) {
				// Only these three codes are handled. Other what values are ignored.
				switch (msg.what) {
					case MSG_START_UPLOAD:
						// Clears the guard that onClick checks, so the next start tap is accepted
						// once this result has arrived.
						hasStartUploaded = false;
						Toast.makeText(MainActivity.this, "上传结果: " + msg.arg1, Toast.LENGTH_SHORT).show();
						break;
					case MSG_STOP_UPLOAD:
						Toast.makeText(MainActivity.this, "停止结果: " + msg.arg1, Toast.LENGTH_SHORT).show();
						break;
					case MSG_SET_GLASS_MODE:
						Toast.makeText(MainActivity.this, "设置Glass Mode: " + msg.obj, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		// Permission is requested before the USB monitor registers, so a connect that arrives once
		// the permission is already held finds mHasGrantWritePermission set.
		requestPermission();
		registerUsbMonitor();

		findViewById(R.id.btn_coordinate).setOnClickListener(v -> {
			Intent intent = new Intent(this, CoordinateActivity.class);
			startActivity(intent);
		});
	}

	/**
	 * Splits an int into four chars, least significant byte first, each 0 to 255. Example: 0x1234
	 * gives {0x34,0x12,0x00,0x00}. Callers use [1] then [0] to send the low 16 bits high byte
	 * first.
	 */
	private static char[] intToCharArray(int i){
		return new char[]{
				(char) (i & 0xFF),
				(char) ((i >> 8) & 0xFF),
				(char) ((i >> 16) & 0xFF),
				(char) ((i >> 24) & 0xFF)};
	}

	/**
	 * Called once write permission is known, and in onConnect right after deleteFiles has removed
	 * the directory.
	 */
	private void initFiles() {
		FileUtils.createOrExistsFile(IMU_FILE);
	}

	/**
	 * Removes the whole IMU directory, not just the CSV file. Its only caller is onConnect, which
	 * calls initFiles right after.
	 */
	private void deleteFiles() {
		FileUtils.delete(IMU_DIR);
	}

	/**
	 * Shared by btn_get_firmware_ver on the UI thread and MSG_START_UPLOAD on the command thread.
	 */
	private void initDeviceId(){
		if(TextUtils.isEmpty(etDeviceId.getText().toString())){
			return;
		}
		try{
			// parseInt accepts signed decimal text, for example "16" gives 16. Any other text
			// lands in the catch and resets the id to 0.
			deviceId = Integer.parseInt(etDeviceId.getText().toString());
		}
		catch (Exception e){
			deviceId = 0x00;
			// Posted with runOnUiThread because this method can run on the command thread.
			runOnUiThread(()->{
				Toast.makeText(MainActivity.this, "请输入合法的设备ID号，如0x00", Toast.LENGTH_SHORT).show();
			});
		}
	}

	/**
	 * Registers onDeviceConnectListener, whose connect and disconnect callbacks create, open and
	 * destroy the processor.
	 */
	private void registerUsbMonitor() {
		usbMonitor = USBMonitor.getInstance(this, onDeviceConnectListener);
		usbMonitor.register();
	}

	@Override
	public void onClick(View view) {
		// Every button needs a connected device, including the ones that call the processor
		// directly in this method.
		if (g3ImuUsbProcessor == null) {
			Toast.makeText(this, "未识别到眼镜，请重新插拔一下~", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (view.getId()) {
			case R.id.btn_read_mode:
				threadHandler.sendEmptyMessage(MSG_READ_GLASS_MODE);
				break;
			case R.id.btn_set_mode:
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_MODE);
				break;
			case R.id.btn_set_params_g3:
				// Runs directly on the UI thread and blocks it for the USB call. A result of 0
				// means success.
				int setParamsValue = g3ImuUsbProcessor.setG3GlassParams();
				Toast.makeText(this, "设置Glass Params: " + (setParamsValue == 0 ? "SUCCESS" : "FAIL"), Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_read_params_g3:
				// The JSON result is shown in etInfo through its toString.
				JsonResult<G3GlassParams> jsonResult = g3ImuUsbProcessor.readG3GlassParams();
				etInfo.setText(jsonResult.toString());
				break;
			case R.id.btn_set_params_g5:
				int setParamsValue2 = g3ImuUsbProcessor.setG5GlassParams();
				Toast.makeText(this, "设置Glass Params: " + (setParamsValue2 == 0 ? "SUCCESS" : "FAIL"), Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_read_params_g5:
				int readValue1 = g3ImuUsbProcessor.readG5GlassParams();
				Toast.makeText(this, "读取Glass Params: " + readValue1, Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_get_protocol_ver:
				int readProValue = g3ImuUsbProcessor.getProtocolVer();
				etInfo.setText("读取协议版本: 0x"+Integer.toHexString(readProValue));
				break;
			case R.id.btn_get_firmware_ver:
				// Reads the version for the id currently in etDeviceId. The reply is always shown
				// in the info box.
				initDeviceId();
				String readFirValue = g3ImuUsbProcessor.getFirmwareVer(deviceId);
				// Only a digit-only reply updates firmwareVersion. Any other text leaves the
				// earlier value, which may still be -1.
				if (TextUtils.isDigitsOnly(readFirValue)) firmwareVersion = Integer.parseInt(readFirValue);
				etInfo.setText("读取固件版本:  " + readFirValue);
				break;
			case R.id.btn_start_upload:
				// While an upload started earlier has not reported its result, a second start is
				// refused here.
				if (hasStartUploaded) {
					Toast.makeText(this, "您已启动升级了！", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(this, "启动升级~", Toast.LENGTH_SHORT).show();
				threadHandler.sendEmptyMessage(MSG_START_UPLOAD);
				break;
			case R.id.btn_stop_upload:
				threadHandler.sendEmptyMessage(MSG_STOP_UPLOAD);
				break;
			case R.id.btn_get_device_info:
				JsonResult<DeviceInfo> deviceInfo = g3ImuUsbProcessor.getDeviceInfo();
				etInfo.setText(deviceInfo.toString());
				break;
			case R.id.btn_get_volume:
				Log.d("xgq", "click btn_get_volume");
				threadHandler.sendEmptyMessage(MSG_GET_GLASS_VOLUME);
				break;
			case R.id.btn_set_volume_add:
				Log.d("xgq", "click btn_set_volume_add");
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_VOLUME_ADD);
				break;
			case R.id.btn_set_volume_reduce:
				Log.d("xgq", "click btn_set_volume_reduce");
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_VOLUME_REDUCE);
				break;
			case R.id.btn_get_brightness:
				threadHandler.sendEmptyMessage(MSG_GET_GLASS_BRIGHTNESS);
				break;
			case R.id.btn_set_brightness_add:
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_BRIGHTNESS_ADD);
				break;
			case R.id.btn_set_brightness_reduce:
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_BRIGHTNESS_REDUCE);
				break;

			case R.id.btn_get_glass_sn:
				threadHandler.sendEmptyMessage(MSG_GET_GLASS_SN);
				break;
			
			case R.id.btn_set_glass_sn:
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_SN);
				break;

			case R.id.get_g5_glass_led:
				threadHandler.sendEmptyMessage(MSG_GET_GLASS_LED);
				break;

			case R.id.set_g5_glass_led:
				threadHandler.sendEmptyMessage(MSG_SET_GLASS_LED);
				break;

			case R.id.start_listener_keyevent:
				threadHandler.sendEmptyMessage(MSG_START_KEYEVENT);
				break;

			case R.id.stop_listener_keyevent:
				threadHandler.sendEmptyMessage(MSG_STOP_KEYEVENT);
				break;

			case R.id.get_g5_left_brightness:
				threadHandler.sendEmptyMessage(MSG_GET_LEFT_BRIGHTNESS);
				break;

			case R.id.get_g5_right_brightness:
				threadHandler.sendEmptyMessage(MSG_GET_RIGHT_BRIGHTNESS);
				break;

			case R.id.set_g5_left_brightness_add:
				threadHandler.sendEmptyMessage(MSG_SET_LEFT_BRIGHTNESS_ADD);
				break;

			case R.id.set_g5_left_brightness_reduce:
				threadHandler.sendEmptyMessage(MSG_SET_LEFT_BRIGHTNESS_REDUCE);
				break;

			case R.id.set_g5_right_brightness_add:
				threadHandler.sendEmptyMessage(MSG_SET_RIGHT_BRIGHTNESS_ADD);
				break;

			case R.id.set_g5_right_brightness_reduce:
				threadHandler.sendEmptyMessage(MSG_SET_RIGHT_BRIGHTNESS_REDUCE);
				break;

			case R.id.set_g5_left_brightness:
				// Only emptiness is checked here. The text is parsed with Integer.valueOf later,
				// on the handler thread, where a number that does not fit an int fails the set.
				String leftValue = etBrightness.getText().toString().trim();
				if(TextUtils.isEmpty(leftValue)) {
					Toast.makeText(this, "在输入框输入左光机亮度值", Toast.LENGTH_SHORT).show();
					return;
				}
				Message leftmsg = Message.obtain();
				leftmsg.what = MSG_SET_G5_LEFT_BRIGHTNESS;
				leftmsg.obj = leftValue;
				threadHandler.sendMessage(leftmsg);
				break;

			case R.id.set_g5_right_brightness:
				// Mirrors the left case. Both sides read the same input box, and the posted what
				// selects the side.
				String rightValue = etBrightness.getText().toString().trim();
				if(TextUtils.isEmpty(rightValue)) {
					Toast.makeText(this, "在输入框输入右光机亮度值", Toast.LENGTH_SHORT).show();
					return;
				}
				Message rightmsg = Message.obtain();
				rightmsg.what = MSG_SET_G5_RIGHT_BRIGHTNESS;
				rightmsg.obj = rightValue;
				threadHandler.sendMessage(rightmsg);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// USB callbacks are stopped first, then the command thread. The processors are released
		// next, and the superclass is called last.
		if (usbMonitor != null) {
			usbMonitor.unregister();
		}
		handlerThread.quit();
		if(g3ImuUsbProcessor!=null){
			g3ImuUsbProcessor.destroy();
			g3ImuUsbProcessor = null;
		}
		if(g5ImuUsbProcessor!=null){
			g5ImuUsbProcessor.destroy();
			g5ImuUsbProcessor = null;
		}
		super.onDestroy();
		// Ends the whole app process after the superclass call, so no code runs afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Receives USB events from usbMonitor. Only onConnect and onDisconnect act; the other
	 * callbacks are empty.
	 */
	private USBMonitor.OnDeviceConnectListener onDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(final UsbDevice device) {
		}

		@Override
		public void onConnect(final UsbDevice device, final UsbControlBlock ctrlBlock) throws RemoteException {
			Log.d(TAG, "onConnect device:" + device);
			// Only the three device kinds tested here get a processor. Any other device is
			// ignored.
			if (USBDeviceCheck.isG5_RK2108(device.getVendorId(), device.getProductId())
					||USBDeviceCheck.isG3(device.getVendorId(), device.getProductId())
					||USBDeviceCheck.isG5_OV580(device.getVendorId(),device.getProductId())){

				// With write permission, every connect wipes the IMU directory and recreates an
				// empty CSV.
				if(mHasGrantWritePermission){
					deleteFiles();
					initFiles();
				}

				// An existing processor is reused. The IMU callback is attached only when the
				// processor is created.
				if (g3ImuUsbProcessor == null) {
					g3ImuUsbProcessor = new G3ImuUsbProcessor();
					g3ImuUsbProcessor.setmImuDataCallBack(mImuDataCallBack);
				}
				// The device is opened with its control block before startImu, so IMU data flows
				// only on an open device.
				g3ImuUsbProcessor.open(ctrlBlock);
				Log.e(TAG, "onConnect: g3ImuUsbProcessor = " + g3ImuUsbProcessor);
                    g3ImuUsbProcessor.startImu();

			}
		}

		@Override
		public void onDisconnect(UsbDevice device) throws RemoteException {
			Toast.makeText(MainActivity.this, "设备已断开连接，请重新插拔USB设备", Toast.LENGTH_SHORT).show();
			// After destroy the field is null, so clicks show the reconnect toast until the next
			// onConnect.
			if (g3ImuUsbProcessor != null) {
				g3ImuUsbProcessor.destroy();
				g3ImuUsbProcessor = null;
			}
			if (g5ImuUsbProcessor != null) {
				g5ImuUsbProcessor.destroy();
				g5ImuUsbProcessor = null;
			}
		}

		@Override
		public void onDettach(final UsbDevice device) {
		}

		@Override
		public void onCancel(final UsbDevice device) {
		}

		@Override
		public void onUsbDeviceGranted(int vendorId, boolean granted) throws RemoteException {
		}
	};

	/**
	 * Receives IMU samples of three floats from the processor and reads ypr[0] through ypr[2].
	 */
	private G3ImuUsbProcessor.ImuDataCallBack mImuDataCallBack = new G3ImuUsbProcessor.ImuDataCallBack() {
		@Override
		public void OnImuData(float[] ypr) {
			Log.d(TAG, "OnImuData: " + Arrays.toString(ypr));
			// The file is opened in append mode for each sample and closed by try-with-resources.
			// An IOException is only logged.
			if (mHasGrantWritePermission) {
				try (FileWriter writer = new FileWriter(IMU_FILE, true)) {
					// One line per sample, for example "1.5,-0.2,90.0".
					writer.write(ypr[0] + "," + ypr[1] + "," + ypr[2] + "\n");
				} catch (IOException e) {
					Log.e(TAG, "OnImuData: " + e.getLocalizedMessage());
				}
			}
			// Each sample posts its own runnable 3000 ms later on the UI thread, so the box shows
			// the sample from three seconds earlier.
			uiHandler.postDelayed(()-> etInfo.setText(Arrays.toString(ypr)), 3000);
		}
	};

	/**
	 * Shares the value 100 with MSG_START_UPLOAD. There is no clash, because this code only
	 * reaches onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_STORAGE = 100;

	/**
	 * 请求读写获取权限
	 */
	private void requestPermission() {
		// Runtime permission checks exist from API 23 (M). When the permission is already granted,
		// the flag is set and the IMU file is created at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int writeStoragePermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(writeStoragePermission == PackageManager.PERMISSION_GRANTED){
				mHasGrantWritePermission = true;
				initFiles();

			}else {
				// When a rationale should be shown, only a toast appears and no request is made,
				// so logging stays off for this run.
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					Toast.makeText(this,"请授予读写权限，方便记录日志！", Toast.LENGTH_SHORT).show();
				}else {
					String[] name = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					requestPermissions(name,REQUEST_CODE_WRITE_STORAGE);
				}
			}
		}else {
			// Below API 23 the permission is granted at install time, so logging is enabled
			// directly.
			mHasGrantWritePermission = true;
			initFiles();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQUEST_CODE_WRITE_STORAGE){
			// An empty grantResults array, as when the request is cancelled, is treated as a
			// denial.
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				mHasGrantWritePermission = true;
				initFiles();
			}else {
				Toast.makeText(this, R.string.grant_write_fail,Toast.LENGTH_SHORT).show();
			}
		}
	}

}
