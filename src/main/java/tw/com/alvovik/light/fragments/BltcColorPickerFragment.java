/*
 * A Fragment that controls one light, a group or all devices, picked by meshAddress, through a
 * color wheel, preset color swatches, an RGB-cycle button and a brightness/temperature
 * sub-control. Each user action turns the target on through BltcMeshCommand if isOn reports it
 * off, sends the command, keeps the value in the brightness, temperature or color fields and in
 * sceneMode, then reports it to the LightSettingActionListener. Color changes set sceneMode to 0,
 * temperature changes to 1 and starting the RGB cycle to 0x80. meshAddress must be set before
 * onResume, which loads values from BltcLights or BltcGroups (or from setAll for
 * ADDRESS_ALL_DEVICE), and onPause writes the fields back to the same model object.
 */
package tw.com.alvovik.light.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcRgbCycleSpeedSelectDialog;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;
import tw.com.alvovik.light.widget.ColorPickerWheel;

/**
 * To control the color picker
 * <p/>
 */
public class BltcColorPickerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Log tag, used by startRgbCycle's debug output.
     */
    String TAG = this.getClass().getSimpleName();
    private ColorPickerWheel colorPickerWheel;
    private TextView textColorPicker;
    /**
     * Target address: 0 makes onPause save nothing, values below 0x8000 address a single light,
     * and higher values address a group unless equal to ADDRESS_ALL_DEVICE.
     */
    public int meshAddress = 0;
    /**
     * Last values sent or loaded for the target; onPause copies them into the light or group
     * model.
     */
    public int brightness, temperature, color;
    private ImageView imageRgbCycle, imageRed, imageBlue, imageGreen, imageWhite;
    private ToggleButton toggleButtonLock;

    private LightSettingActionListener mActionListener;

    /**
     * Host callbacks fired after each command is sent; BltcTwoColorFragment reuses this interface
     * for its own reports.
     */
    public interface LightSettingActionListener {
        void modeChanged(byte scene);

        void colorChanged(int color);

        void brightnessChanged(int brightness);

        void ctChanged(int ct);
    }

    private Handler handler = new Handler();
    private View subLayout;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    /**
     * Current mode as reported to the listener: 0 color, 1 color temperature, 0x80 RGB cycle.
     */
    private byte sceneMode;
    /**
     * Set true by startRgbCycle and false by stopRgbCycle; clearing it sends no mesh command.
     */
    private Boolean enableRgbCycle = false;
    /**
     * Cycle period in seconds; 0 means none chosen yet, and startRgbCycle then substitutes the
     * RGB_CYCLE_DEFAULT_SECOND resource.
     */
    private int rgbCycleTime = 0;
    /**
     * Brightness and temperature for the all-devices address, supplied through setAll and applied
     * in onResume because no single model object holds them.
     */
    private int allBr = 0;
    private int allCt = 0;

    // change the light (brightness & color temperature)
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int progress) {
            // A brightness change leaves the RGB cycle flag alone, unlike a temperature change.
            setBrightness(progress);
        }

        @Override
        public void temperatureChanged(int temperature) {
            // Clears the cycle flag before sending, because setTemperature moves sceneMode to 1.
            stopRgbCycle();
            setTemperature(temperature);
        }

        @Override
        public void DutyChanged(int progress) {
            setBrightness(progress);
        }
    };

    // change the color
    private ColorPickerWheel.OnColorChangeListener onColorChangedListener = new ColorPickerWheel.OnColorChangeListener() {

        // Minimum gap in milliseconds between two color commands sent from the wheel.
        private int delayTime = 100;
        private long preTime;

        @Override
        public void onColorChanged(ColorPickerWheel picker, int color) {
            long now = System.currentTimeMillis();
            // Throttles wheel events: with events at 0, 40 and 120 ms after a sent one, the 40 ms
            // event is dropped (40 < 100) and the 120 ms one is sent.
            if (now - preTime < delayTime) {
                return;
            }
            preTime = now;
            // Drops anything still queued on the fragment's handler before the new color is sent.
            handler.removeCallbacksAndMessages(null);
            // this.color must be updated first, because changeLightColor reports this.color rather
            // than its argument.
            updateColor(color);
            changeLightColor(color);
            stopRgbCycle();
        }
    };

    private BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener mCycleSpeedChangedListener = new BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener() {
        @Override
        public void onSpeedChanged(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
            // Converts the chosen speed to seconds and stores it, then restarts the cycle with the
            // new period.
            setRgbCycleTime(speed);
            startRgbCycle();
        }
    };
    private BltcRgbCycleSpeedSelectDialog rgbCycleSpeedSelectDialog;

    // constructor
    public BltcColorPickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate the fragment layout and hook up the brightness/temperature controls
        View view = inflater.inflate(R.layout.fragment_hep_two_color, container, false);

        // Kept so setBrightnessAndColorTemperatureVisibility can hide or show the whole
        // sub-control.
        subLayout = view.findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);

        colorPickerWheel = (ColorPickerWheel) view.findViewById(R.id.color_picker_wheel);
        imageRgbCycle = (ImageView) view.findViewById(R.id.image_rgb_cycle);
        imageWhite = (ImageView) view.findViewById(R.id.image_white);
        imageRgbCycle.setOnClickListener(this);
        imageRgbCycle.setOnLongClickListener(this);

        // The dialog is built per view; choosing a speed in it restarts the cycle through
        // mCycleSpeedChangedListener.
        rgbCycleSpeedSelectDialog = new BltcRgbCycleSpeedSelectDialog(getActivity());
        rgbCycleSpeedSelectDialog.setOnCyccleSpeedChangedListener(mCycleSpeedChangedListener);


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // No target set, so there is no model object to update.
        if (meshAddress == 0) {
            return;
        }

        // The all-devices target has no model entry; its values live only in allBr and allCt.
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            // group all lights
            return;
        } else if (meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            light.brightness = brightness;
            light.colorTemperature = temperature;
            light.color = color;
        } else {
            // group
            BltcGroup group = getBltcGroup(meshAddress);
            group.brightness = brightness;
            group.colorTemperature = temperature;
            group.color = color;
        }
        // Only clears the flag; the light keeps cycling unless another command replaces it.
        stopRgbCycle();
    }

    /**
     * Stores the values that onResume applies when meshAddress is ADDRESS_ALL_DEVICE.
     */
    public void setAll(int brightness, int temperature) {
        allBr = brightness;
        allCt = temperature;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goes through setBrightnessProgress and setTemperatureProgress, so loaded values are
        // clamped to 0–93 and 0–100 before reaching the widget.
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            setBrightnessProgress(allBr);
            setTemperatureProgress(allCt);
        } else if (meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            setBrightnessProgress(light.brightness);
            setTemperatureProgress(light.colorTemperature);

            // RGBW lights hide the temperature slider; RGB lights also hide the white swatch.
            if (light.type == BltcLight.LightType.RGBW) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            } else if (light.type == BltcLight.LightType.RGB) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
                imageWhite.setVisibility(View.INVISIBLE);
            }


        } else {
            // group
            BltcGroup group = getBltcGroup(meshAddress);
            setBrightnessProgress(group.brightness);
            setTemperatureProgress(group.colorTemperature);
        }
    }


    // get the light based on meshAddress
    private BltcLight getBltcLight(int meshAddress) {
        return BltcLights.getInstance().getByMeshAddress(meshAddress);
    }

    // get the group based on meshAddress
    private BltcGroup getBltcGroup(int meshAddress) {
        return BltcGroups.getInstance().getByMeshAddress(meshAddress);
    }

    // check whether the light or group is on based on meshAddress
    private boolean isOn(int meshAddress) {
        // A missing light or group counts as off, so callers send setOn before their command.
        if (meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            if (light == null) return false;
            return light.on;
        } else {
            BltcGroup group = getBltcGroup(meshAddress);
            if (group == null) return false;
            return group.on;
        }
    }


    @Override
    public void onClick(final View v) {
        // Each preset swatch sends its color, stores it, moves the wheel indicator and clears the
        // cycle flag.
        switch (v.getId()) {
            case R.id.image_rgb_cycle:
                startRgbCycle();
                break;
            case R.id.image_blue:
                changeLightColor(0xFF0000FF);
                color = 0xFF0000FF;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_red:
                changeLightColor(0xFFFF0000);
                color = 0xFFFF0000;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_green:
                changeLightColor(0xFF00FF00);
                color = 0xFF00FF00;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            // White sends no color command; it resends the current temperature and brightness,
            // which moves sceneMode to 1.
            case R.id.image_white:
                color = 0xFFFFFFFF;
                colorPickerWheel.setColor(color);
                setTemperature(temperature);
                setBrightness(brightness);
                stopRgbCycle();
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.image_rgb_cycle:
                showRgbCycleSpeedDialog();
                break;
        }
        // Returning false leaves the long press unconsumed, so the View may still deliver onClick
        // on release, which starts the cycle.
        return false;
    }


    private void setBrightness(int brightness) {
        // Powers the target on first, then sends and stores the brightness; sceneMode is not
        // changed.
        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcLightSettingActivity activity = new BltcLightSettingActivity();

        BltcMeshCommand.getInstance().setBrightness(meshAddress, brightness);
        this.brightness = brightness;

        reportBrightnessChanged(brightness);
    }

    // set the temperature
    private void setTemperature(int colorTemperature) {
        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcLightSettingActivity activity = new BltcLightSettingActivity();

        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, colorTemperature);
        this.temperature = colorTemperature;

        // The mode is reported only when it actually changes into temperature mode; the
        // temperature itself is reported every time.
        if (sceneMode != 1) {
            sceneMode = 1;
            reportModeChanged(sceneMode);
        }

        reportCtChanged(colorTemperature);
    }

    // update the color
    private void updateColor(int color) {
        this.color = color;
    }

    /**
     * Moves only the wheel indicator; nothing is sent to the light.
     */
    public void setIndicatorColor(int color) {
        colorPickerWheel.setColor(color);
    }

    private void changeLightColor(int color) {
        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcMeshCommand.getInstance().setColor(meshAddress, color);
        // The mode change to color is reported before the color itself.
        if (sceneMode != 0) {
            sceneMode = 0;
            reportModeChanged(sceneMode);
        }

        reportColorChanged(this.color);
    }

    private void stopRgbCycle() {
        enableRgbCycle = false;
    }

    private void showRgbCycleSpeedDialog() {
        // Preselects the dialog's speed from the current period in seconds.
        rgbCycleSpeedSelectDialog.setSpeed(rgbCycleSpeedSelectDialog.timeToSpeed(rgbCycleTime));
        rgbCycleSpeedSelectDialog.show();
    }

    private void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
        rgbCycleTime = rgbCycleSpeedSelectDialog.getSecond(speed);
        // Persists the period on the single light or group model; for address 0 or the all-devices
        // address it stays only in rgbCycleTime.
        if (meshAddress > 0 && meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            light.cycleTime = rgbCycleTime;
        } else if (meshAddress >= 0x8000 && meshAddress < BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            BltcGroup group = getBltcGroup(meshAddress);
            group.cycleTime = rgbCycleTime;
        }
    }

    public void setRgbCycleTime(int second) {
        this.rgbCycleTime = second;
    }

    private void startRgbCycle() {

        // turn on the light regardless of the scene mode
        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        if (rgbCycleTime == 0) {
            rgbCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        enableRgbCycle = true;

        // 0x80 is reported on every start, even if the cycle was already running.
        sceneMode = (byte) 0x80;

        reportModeChanged(sceneMode);

        BltcMeshCommand.getInstance().startRgbCycle(meshAddress, rgbCycleTime);
        Log.d(TAG, "startRgbCycle, rgbCycletime=" + rgbCycleTime);
    }

    public void setBrightnessAndColorTemperatureVisibility(int visibility) {
        subLayout.setVisibility(visibility);
        brightnessAndColorTemperature.setVisibility(visibility);
    }

    public void setRgbCycleIconVisibility(int visibility) {
        imageRgbCycle.setVisibility(visibility);
    }

    public byte getSceneMode() {
        return sceneMode;
    }

    /**
     * Clamps to 0–93 before updating the widget: 120 becomes 93 and -5 becomes 0.
     */
    public void setBrightnessProgress(int progress) {

        brightness = progress;
        if (brightness < 0) {
            brightness = 0;
        }
        if (brightness > 93) {
            brightness = 93;
        }

        brightnessAndColorTemperature.setBrightness(brightness);
    }

    /**
     * Clamps to 0–100: 130 becomes 100 and -2 becomes 0.
     */
    public void setTemperatureProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }
        temperature = progress;
        brightnessAndColorTemperature.setTemperature(temperature);
    }

    public int getRgbCycleTime() {
        return rgbCycleTime;
    }

    /**
     * Mode 0 resends the color currently on the wheel, 0x80 starts the cycle, and any other value
     * is treated as temperature mode and resends the stored temperature; the callees update
     * sceneMode and report it.
     */
    public void setSceneMode(byte mode) {
        if (mode == 0) {
            stopRgbCycle();
            color = colorPickerWheel.getColor();
            updateColor(color);
            changeLightColor(color);
        } else if (mode == (byte) 0x80) {
            startRgbCycle();
        } else {
            stopRgbCycle();
            setTemperature(temperature);
        }
    }

    public void setLightSettingActionListener(LightSettingActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Each report helper does nothing while no listener is set.
     */
    private void reportModeChanged(byte mode) {
        if (mActionListener != null) {
            mActionListener.modeChanged(mode);
        }
    }

    private void reportColorChanged(int color) {
        if (mActionListener != null) {
            mActionListener.colorChanged(color);
        }
    }

    private void reportBrightnessChanged(int brightness) {
        if (mActionListener != null) {
            mActionListener.brightnessChanged(brightness);
        }
    }

    private void reportCtChanged(int ct) {
        if (mActionListener != null) {
            mActionListener.ctChanged(ct);
        }
    }

}
