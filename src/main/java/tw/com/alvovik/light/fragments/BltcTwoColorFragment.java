/*
 * A Fragment that controls the brightness and color temperature of one light or group through the
 * shared brightness/temperature widget. Slider events reach setBrightness and setTemperature,
 * which turn the target on through BltcMeshCommand if isOn reports it off, send the value, keep it
 * in a field and report it to the LightSettingActionListener. Widget touch events go to the
 * OnTouchEventFragmentListener, and releasing the duty control (DUTY_UP) resends the brightness
 * first. meshAddress must be set before onResume loads the model values, and onPause writes the
 * fields back.
 */
package tw.com.alvovik.light.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;

/**
 * Brightness and color temperature control for a light or group
 */
public class BltcTwoColorFragment extends Fragment {

    String TAG = this.getClass().getSimpleName();
    /**
     * 0 means no target, and onPause then skips saving; values below 0x8000 address a light,
     * others a group.
     */
    public int meshAddress = 0;
    public int brightness, temperature;
    private BltcColorPickerFragment.LightSettingActionListener mActionListener;

    private View subLayout;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    private Handler handler = new Handler();

    private int targetBrightness;
    private boolean targetOn;

    /**
     * Receives every widget touch event, so it must be set before the view is touched.
     */
    private OnTouchEventFragmentListener mOnTouchEventFragmentListener;

    public interface OnTouchEventFragmentListener {
        void TouchEvent(BrightnessAndColorTemperature.TouchEvent touchEvent);
    }

    public void setLightSettingActionListener(BltcColorPickerFragment.LightSettingActionListener listener) {
        mActionListener = listener;
    }

    public void setOnTouchEventFragmentListener(OnTouchEventFragmentListener listener) {
        mOnTouchEventFragmentListener = listener;
    }

    private void reportModeChanged(byte mode) {
        if (mActionListener != null) {
            mActionListener.modeChanged(mode);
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


    // forward brightness and color temperature changes to the light
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int progress) {
            setBrightness(progress);
        }

        @Override
        public void temperatureChanged(int temperature) {
            setTemperature(temperature);
        }

        @Override
        public void DutyChanged(int progress) {
            // The field is updated here, then setBrightness overwrites it again after applying the
            // floor of 7.
            brightness = progress;
            setBrightness(brightness);
        }
    };

    public BltcTwoColorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        // inflate the fragment layout and hook up the brightness/temperature controls
        rootView = inflater.inflate(R.layout.fragment_hep_two_color, container, false);

        subLayout = rootView.findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);


        brightnessAndColorTemperature.setOnTouchEventListener(new BrightnessAndColorTemperature.OnTouchEventListener() {
            @Override
            public void touchEvent(BrightnessAndColorTemperature.TouchEvent touchEvent) {
                // On duty release, the stored brightness is sent once more before the event is
                // forwarded.
                if (touchEvent.equals(BrightnessAndColorTemperature.TouchEvent.DUTY_UP)) {
                    setBrightness(brightness);
                }
                mOnTouchEventFragmentListener.TouchEvent(touchEvent);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (meshAddress == 0) {
            return;
        }
        // The all-devices address has no model entry, so nothing is saved for it.
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            // group all lights
            return;
        } else if (meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            light.brightness = brightness;
            light.colorTemperature = temperature;
        } else {
            // group
            BltcGroup group = getBltcGroup(meshAddress);
            group.brightness = brightness;
            group.colorTemperature = temperature;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values go straight to the widget without the -7 offset of setBrightnessProgress, and the
        // brightness and temperature fields are left unchanged.
        if (meshAddress < 0x8000) {
            BltcLight light = getBltcLight(meshAddress);
            brightnessAndColorTemperature.setBrightness(light.brightness);
            brightnessAndColorTemperature.setTemperature(light.colorTemperature);

            // Single_Color and SC lights hide the temperature slider.
            if (light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            }
        } else {
            // group
            BltcGroup group = getBltcGroup(meshAddress);
            brightnessAndColorTemperature.setBrightness(group.brightness);
            brightnessAndColorTemperature.setTemperature(group.colorTemperature);
        }
    }


    private BltcLight getBltcLight(int meshAddress) {
        return BltcLights.getInstance().getByMeshAddress(meshAddress);
    }

    private BltcGroup getBltcGroup(int meshAddress) {
        return BltcGroups.getInstance().getByMeshAddress(meshAddress);
    }

    private void setBrightness(int brightness) {

        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }
        BltcLightSettingActivity activity = new BltcLightSettingActivity();

        this.brightness = brightness;
        // Brightness is never sent below 7: a slider value of 3 is sent, stored and reported as 7.
        if (this.brightness < 7) {
            this.brightness = 7;
        }

        BltcMeshCommand.getInstance().setBrightness(meshAddress, this.brightness);

        reportBrightnessChanged(this.brightness);
    }

    private void setTemperature(int colorTemperature) {
        if (isOn(meshAddress) == false) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcLightSettingActivity activity = new BltcLightSettingActivity();

        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, colorTemperature);

        this.temperature = colorTemperature;

        reportCtChanged(colorTemperature);
    }

    /**
     * Shifts the value down by 7 and then clamps it: 50 gives 43, 5 gives -2 and then 0, 105 gives
     * 98 and then 93, while 101 gives 94, which passes the upper check and is kept.
     */
    public void setBrightnessProgress(int progress) {
        brightness = progress;
        brightness -= 7;

        if (brightness < 1) {
            brightness = 0;
        }
        if (brightness > 94) {
            brightness = 93;
        }
        brightnessAndColorTemperature.setBrightness(brightness);
    }

    /**
     * Unlike the color picker fragment, the temperature is not clamped before it reaches the
     * widget.
     */
    public void setTemperatureProgress(int progress) {
        temperature = progress;
        brightnessAndColorTemperature.setTemperature(temperature);
    }

    /**
     * A missing light or group counts as off, so the setters send setOn before their command.
     */
    private boolean isOn(int meshAddress) {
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
}
