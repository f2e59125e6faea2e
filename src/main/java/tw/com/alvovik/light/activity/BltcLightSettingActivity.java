/*
 * Lets the user adjust a single light, a group, or every device on the mesh, depending on the
 * integer mesh address passed in the intent. onCreate builds a BltcLight model from the saved
 * all-devices row, the group, or the shared light list, then shows either a color-picker fragment
 * or a two-color fragment and fills a scene bar. Tapping a scene loads it onto the device and into
 * the fragment. Long-pressing a scene, or choosing to add one, enters an edit mode that is tracked
 * only by whether the two-button bar is visible. Adding a scene first reads the light's live
 * status, sends that status as a scene, and then waits for a scene reply through a listener, with
 * timed retries posted to a Handler. onPause copies the fragment values back into the model and,
 * for all-devices or a group, into each member light.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.AllDB;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.fragments.BltcColorPickerFragment;
import tw.com.alvovik.light.fragments.BltcTwoColorFragment;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;

public class BltcLightSettingActivity extends Activity implements View.OnClickListener
{
    /**
     * Holds the runtime class's simple name and is used as the tag for several log lines.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Shared light list. Lookups by mesh address, the duplicate-name check and saving light names
     * all go through this singleton.
     */
    private BltcLights lights = BltcLights.getInstance();
    BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();


    private TelinkLightApplication mApplication;
    /**
     * Intent extra keys. Callers must use these same strings when they start this screen, because
     * onCreate reads the extras back with them.
     */
    public static final String EXTRA_MESH_ADDRESS = "meshAddress";
    public static final String EXTRA_CALLER_NAME = "caller name";
    public static final String EXTRA_LIGHT_ON = "false";
    /**
     * The on state passed in the intent. Only the all-devices branch of onCreate reads it, to set
     * the synthetic "ALL" model.
     */
    private  boolean lighton;
    /**
     * The checkbox state captured just before refreshLightList posts a checkbox change. The posted
     * runnable compares it with the new state to decide whether to stash or restore brightness.
     */
    private boolean allon;

    /**
     * The address that addSuccess asks for the scene back. Its delayed runnable reads it 3 s later
     * to look the light up again.
     */
    private int onlineMesh;
    private FragmentManager fragmentManager;
    private BltcTwoColorFragment twoColorFragment;
    private BltcColorPickerFragment colorPickerFragment;
    private BltcLight light;
    private AllDB allDB;

    private boolean AllCheck;
    /**
     * In all-devices mode, the brightness to restore when the checkbox turns on. The picker is set
     * to 0 while everything is off, so the real level is kept here. Example: with the picker at
     * 80, unchecking stores 80 here and sets the picker to 0; checking again sets the picker back
     * to 80.
     */
    private int AllBrightness;
    private int AllColorTemperature;

    private ImageView imageBack;
    public static CheckBox lightCbx;
    private ImageView imageEditLight;
    private BltcBusyDialog busyDialog;
    private TextView textName;
    private ImageView imageTimer;
    private int meshAddress;
    private BltcSceneFunctionBar sceneFunctionBar;
    private BltcTwoButtonBar twoButtonBar;
    private BltcDialogInputText dialogEditName;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    private boolean isOnBackGround = false;
    private OnLineStatusListener onLineStatusListener;
    /**
     * Written as 0 in the all-devices branch of onCreate.
     */
    private int event;
    private String callerName;
    /**
     * Set by the status callback in statusLight and read by that method's 500 ms check, which
     * decides between reporting success and retrying.
     */
    private boolean getStatus;
    /**
     * Name of the scene being edited, taken at long-press. modifyLightScene looks up the app scene
     * by this original name, even if the title has since been changed by a rename.
     */
    private String editingSceneName;
    /**
     * App scene created by addLightScene. The scene reply listener saves it, and addSuccess's
     * failure path removes it.
     */
    private BltcAppScene appScene;
    /**
     * Set when the add-scene name dialog accepts a name. showEditSceneUI reads it once to label
     * the right button Cancel instead of Remove, then clears it.
     */
    private boolean addNewScene;
    /**
     * In all-devices mode, one flag per light, by list position. A flag is set when that light
     * reports its online status, and all flags are cleared once every light has reported.
     */
    private ArrayList<Boolean> member;

    /**
     * Interface: Listen the events
     */
    private BltcColorPickerFragment.LightSettingActionListener lightSettingActionListener = new BltcColorPickerFragment.LightSettingActionListener()
    {
        // Any slider, color or mode change reported by either fragment clears the selected scene
        // name in the bar, because the light no longer matches that scene. deSelectScene skips
        // this in edit mode and during the short window after a scene is applied.
        @Override
        public void modeChanged(byte newMode)
        {
            deSelectScene();
        }

        @Override
        public void colorChanged(int newColor)
        {
            deSelectScene();
        }

        @Override
        public void brightnessChanged(int newBrightness)
        {
            deSelectScene();
        }

        @Override
        public void ctChanged(int colorTemperature)
        {
            deSelectScene();
        }
    };
    /**
     * True for 200 ms after applyScene loads a scene. While it is set, deSelectScene leaves the
     * scene bar selection alone.
     */
    private boolean isApplyingScene = false;

    /**
     * Sets the flag and schedules it to be cleared 200 ms later on delayHandler. A second call
     * within the window schedules another reset, so the earlier timer may clear the flag before
     * the later window has fully passed.
     */
    private void setIsApplyingScene()
    {
        isApplyingScene = true;
        delayHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isApplyingScene = false;
            }
        }, 200);
    }

    /**
     * Public and thread-agnostic: the actual change is posted with runOnUiThread, so fragment
     * callbacks and mesh callbacks can call it. Setting the name to "" leaves no scene
     * highlighted.
     */
    public void deSelectScene()
    {
        if (isEditingScene() == true)
            return;
        if (isApplyingScene == true)
            return;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                sceneFunctionBar.setSelectedName("");
            }
        });
    }
    /**
     * Reset to false by addSuccess. The 3 s check there shows the offline warning only while it is
     * still false.
     */
    private boolean receive = false;
    /**
     * Passed as both button actions of the offline warning dialog, so either answer leaves scene
     * edit mode.
     */
    final Runnable receiveGo = new Runnable()
    {
        @Override
        public void run()
        {
            hideEditSceneUI();
        }
    };

    /**
     * Reads the target address from the intent and builds the model for it. It then sets the
     * header and checkbox, chooses and shows a fragment, prepares the scene UI, and registers the
     * scene and online-status listeners. The steps run in this order because later steps read the
     * light object built first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_setting);

        // A missing extra gives address 0, which takes the single-light path and usually finds no
        // light, so a blank fallback model is created below.
        meshAddress = getIntent().getIntExtra(EXTRA_MESH_ADDRESS, 0);
        callerName = getIntent().getStringExtra(EXTRA_CALLER_NAME);
        lighton = getIntent().getBooleanExtra(EXTRA_LIGHT_ON,false);
        Log.d("HEPLogLightSetting","lighton="+lighton+", meshAddress="+meshAddress);

        busyDialog = new BltcBusyDialog(this);

        // Clears the slider-drag flags, so status updates are applied to the sliders until the
        // user touches them.
        ctPress = false;
        dutyPress = false;

        // All-devices mode uses a synthetic RGBWW model named "ALL", so the color picker is always
        // shown. member is sized to the light count at this moment, and refreshLightList indexes
        // it by the same positions.
        if(meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE)
        {
            member = new ArrayList<Boolean>();
            event = 0;
            for (int i = 0; i < BltcLights.getInstance().size(); i++)
                member.add(false);
            colorPickerFragment = new BltcColorPickerFragment();
            allDB = new AllDB(this);
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name = "ALL";
            light.color = 0xFF808000;
            light.on=lighton;
            light.meshAddress = meshAddress;
            // Row id 1 of the all-devices table keeps the last brightness and color temperature.
            // On first use there is no row, so defaults of 50 and 50 are used and inserted, and
            // onPause can later update that row.
            if (allDB.getCount() > 0)
            {
                light.brightness = allDB.getLightWithId(1L).brightness;
                light.colorTemperature = allDB.getLightWithId(1L).colorTemperature;
            }
            else
            {
                light.brightness = 50;
                light.colorTemperature = 50;
                allDB.insert(light);
            }
            // Gives the picker the saved values before anything below overwrites its brightness.
            colorPickerFragment.setAll(light.brightness,
                    light.colorTemperature);
            AllBrightness = light.brightness;
            AllColorTemperature = light.colorTemperature;
            // When the lights start off, the model shows brightness 0, but AllBrightness keeps the
            // saved level. Example: saved 70 with lighton false gives a picker at 0 and
            // AllBrightness 70.
            if (!light.on)
                light.brightness = 0;
        }
        else if (meshAddress >= 0x8000)
        {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            colorPickerFragment = new BltcColorPickerFragment();
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name = group.name;
            light.meshAddress = meshAddress;
            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;
            light.mode=group.mode;
            light.cycleTime=group.cycleTime;
        } 
        else
        {
            // For a single light, the model is the shared list object itself, so changes made here
            // also change the list entry. If the address is unknown, a blank light with only the
            // address set is used.
            light = lights.getByMeshAddress(meshAddress);
            if (light == null)
            {
                Log.d(TAG, "Abnormal, get null lights");
                light = new BltcLight();
                light.meshAddress = meshAddress;
            }
            // Asks the device for its current color, temperature, cycle, mode and brightness.
            // Results reach whichever fragment exists when they arrive.
            queryLightStatus();
            // Device scenes are fetched, with a busy dialog, only when the screen was opened from
            // the grid list and the light is not offline.
            if (callerName != null)
            {
                if (light.status != ConnectionStatus.OFFLINE)
                {
                    if (callerName.equals(BltcGridLightListActivity.class
                            .getSimpleName()))
                        getScenes(light);
                }
            }
        }

        textName = (TextView) findViewById(R.id.text_name);
        textName.setText(light.name);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageEditLight = (ImageView) findViewById(R.id.image_edit_light);
        imageEditLight.setOnClickListener(this);

        lightCbx = (CheckBox) findViewById(R.id.checkBox);
        // For the synthetic model, the checkbox follows the intent's on state. For a light, it is
        // checked only when the status is ON and the model says on. Any other status also forces
        // the model's on flag to false.
        if (light.name == "ALL")
        {
            if (light.on)
            {
                lightCbx.setChecked(true);
                AllCheck = true;
            }
            else
            {
                lightCbx.setChecked(false);
                AllCheck = false;
            }
        }
        else if (light.status.equals(ConnectionStatus.ON))
        {
            if (light.on)
                lightCbx.setChecked(true);
            else
                lightCbx.setChecked(false);
        }
        else
        {
            light.on = false;
            lightCbx.setChecked(false);
        }
        lightCbx.setOnClickListener(this);

        fragmentManager = getFragmentManager();
        // Color-capable types (RGBWW, RGBW, RGB) get the color picker, with color, brightness,
        // temperature and cycle time preset. Every other type gets the two-color fragment, with
        // brightness and temperature only. Only one of the two fragment fields is set after this
        // block.
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW
                || light.type == BltcLight.LightType.RGB)
        {
            if (colorPickerFragment == null)
                colorPickerFragment = new BltcColorPickerFragment();
            colorPickerFragment.meshAddress = meshAddress;
            colorPickerFragment.color=light.color;
            colorPickerFragment.brightness = light.brightness;
            colorPickerFragment.temperature = light.colorTemperature;
            colorPickerFragment.setRgbCycleTime(light.cycleTime);
            startLightColorPicker();
        }
        else
        {
            twoColorFragment = new BltcTwoColorFragment();
            twoColorFragment.meshAddress = meshAddress;
            twoColorFragment.brightness = light.brightness;
            twoColorFragment.temperature = light.colorTemperature;
            startLightTwoColorSetting();
        }
        // Only the two-color fragment reports touches. While a slider is held, dutyPress or
        // ctPress stays true, and it is cleared 3 s after release. queryLightStatus checks both
        // flags and refreshLightList checks dutyPress, so late status replies do not pull a slider
        // away from the user's finger. A new DUTY_DOWN cancels a pending duty reset.
        if (twoColorFragment != null)
        {
            twoColorFragment.setOnTouchEventFragmentListener
            (
                    new BltcTwoColorFragment.OnTouchEventFragmentListener()
                    {
                        @Override
                        public void TouchEvent(BrightnessAndColorTemperature.TouchEvent event)
                        {
                            BltcDebug.DbgLog("HEPLogTouchEvent","LightSetting touch event: "+event.name());
                            switch (event)
                            {
                                case DUTY_DOWN:
                                    dutyPress = true;
                                    handler.removeCallbacks(setDutyPress);
                                    break;
                                case DUTY_UP:
                                    handler.postDelayed(setDutyPress, 3000);
                                    break;
                                case BAR_CT_DOWN:
                                    ctPress = true;
                                    break;
                                case BAR_CT_UP:
                                    handler.postDelayed(new Runnable()
                                    {
                                        public void run()
                                        {
                                            ctPress = false;
                                        }
                                    }, 3000);
                                    break;
                            }
                        }
                    }
            );
        }


        // Must run after the light model exists, because it fills the scene bar from
        // light.appScenes.
        initSceneUI();


        imageTimer = (ImageView)findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);

        isOnBackGround = false;
        // The Handler binds to the main thread's looper, because onCreate runs there. Runnables
        // posted to it therefore update views on the UI thread, including those posted from mesh
        // callbacks.
        handler = new Handler();
        addScene = false;
        // This reply listener stays registered until onDestroy, but it acts only while addScene is
        // true.
        BltcMeshCommand.getInstance().scene_addGetSceneListener(scene_getSceneListener);
        //light statue listener
        onLineStatusListener =new OnLineStatusListener()
        {
            @Override
            public void OnLineStatus(BltcLight light)
            {
                Log.d("HEPLog","LightSetting OnLineStatus");
                refreshLightList(light);
            }
        };
        // The online-status listener is handed to the instance returned by the grid list's static
        // getter. Status changes reported there update this screen through refreshLightList.
        // onDestroy hands over null to detach it.
        BltcGridLightListActivity act= BltcGridLightListActivity.get_GridLightListInst();
        act.set_OnLineStatusListener(onLineStatusListener);
    }

    /**
     * Saves the screen's values into the model. In all-devices mode, the brightness saved is the
     * picker's value only while the checkbox is checked; otherwise the picker shows 0 and
     * AllBrightness holds the real level. Example: unchecked with AllBrightness 60 saves 60. The
     * values are then pushed to every light and written to the all-devices row, and that database
     * is closed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        busyDialog.dismiss();
        isOnBackGround = true;
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE)
        {
            light.color = colorPickerFragment.color;
            if (lightCbx.isChecked())
                light.brightness = colorPickerFragment.brightness;
            else
                light.brightness = AllBrightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
            light.cycleTime = colorPickerFragment.getRgbCycleTime();
            updateSettingToAllLight();
            allDB.update(light);
            allDB.close();
        }
        else if (meshAddress >= 0x8000)
        {
            light.color = colorPickerFragment.color;
            light.brightness = colorPickerFragment.brightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
            light.cycleTime = colorPickerFragment.getRgbCycleTime();
            updateSettingTogGroupMembers();
        }

        // Runs for every model after the branches above. For a color type it takes the picker's
        // values again, so for all-devices the in-memory brightness becomes the raw picker value
        // after the database write. For other types, mode is 2 for Single_Color and SC and 1
        // otherwise, and cycle time is reset to the default resource.
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW
                || light.type == BltcLight.LightType.RGB)
        {
            light.color = colorPickerFragment.color;
            light.brightness = colorPickerFragment.brightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
        }
        else
        {
            light.brightness = twoColorFragment.brightness;
            light.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC)
                light.mode = 2;
            else
                light.mode = 1;
            light.cycleTime = BltcUtil
                    .getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }

    }
    /**
     * Detaches the online-status listener from the grid list and removes the scene reply listener
     * registered in onCreate, so neither calls back into this finished screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        busyDialog.dismiss();
        onLineStatusListener = null;
        BltcGridLightListActivity act= BltcGridLightListActivity.get_GridLightListInst();
        act.set_OnLineStatusListener(onLineStatusListener);
        BltcMeshCommand.getInstance().scene_removeGetSceneListener(
                scene_getSceneListener);
    }

    /**
     * Copies brightness and color temperature to every light in the list. Color and mode are
     * copied only to RGBWW lights.
     */
    private void updateSettingToAllLight()
    {
        for (int i = 0; i < BltcLights.getInstance().size(); i++)
        {
            BltcLight myLight = BltcLights.getInstance().get(i);
            myLight.brightness = light.brightness;
            myLight.colorTemperature = light.colorTemperature;
            if (myLight.type == BltcLight.LightType.RGBWW)
            {
                myLight.color = light.color;
                myLight.mode = light.mode;
            }
        }
    }

    /**
     * Member addresses that are not in the light list are skipped. Color, mode and cycle time go
     * only to RGBWW, RGBW and RGB members. Every member found gets brightness and color
     * temperature.
     */
    private void updateSettingTogGroupMembers()
    {
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
        for (int i = 0; i < group.getMemberSize(); i++)
        {
            int meshAddr = group.getMemberAddr(i);
            BltcLight myLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
            if (myLight != null)
            {
                myLight.brightness = light.brightness;
                myLight.colorTemperature = light.colorTemperature;
                if (myLight.type == BltcLight.LightType.RGBWW || myLight.type == BltcLight.LightType.RGBW
                        || myLight.type == BltcLight.LightType.RGB)
                {
                    myLight.color = light.color;
                    myLight.mode = light.mode;
                    myLight.cycleTime=light.cycleTime;

                }
            }

        }
    }
    /**
     * Refreshes the header, because the edit screen may have renamed the light. A dimmer flagged
     * with a low-percent setting shows the warning on each resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (light != null)
        {
            textName.setText(light.name);
            if (light.type == BltcLight.LightType.DIMMER && light.dimmerLowPercent)
            {
                BltcDialogMessage dialog = new BltcDialogMessage(this);
                dialog.setTitle(getResources().getString(R.string.warnning_title));
                dialog.setMessage(getResources().getString(
                        R.string.dimmer_low_percent_warnning_message));
                dialog.setButtonName(getResources().getString(R.string.button_i_know));
                dialog.show();
            }

        }
    }

    /**
     * The same edit icon means rename the scene while in edit mode, and open the light edit screen
     * otherwise.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_edit_light:
                if (isEditingScene() == true)
                {
                    showEditSceneNameDialog();
                }
                else
                {
                    startLightEditActivity();
                }
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
            case R.id.checkBox:
                checkboxClick();
                break;
        }
    }


    private void startLightEditActivity()
    {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        startActivity(intent);
    }

    /**
     * Replaces whatever fragment is in the container, so only one of the two fragments is ever
     * shown. The action listener is attached after the commit call.
     */
    private void startLightColorPicker()
    {

        fragmentManager.beginTransaction().replace(R.id.layout_fragment, colorPickerFragment)
                .commit();
        imageEditLight.setVisibility(View.VISIBLE);
        colorPickerFragment
                .setLightSettingActionListener(lightSettingActionListener);
    }

    private void startLightTwoColorSetting()
    {
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, twoColorFragment)
                .commit();
        imageEditLight.setVisibility(View.VISIBLE);
        twoColorFragment
                .setLightSettingActionListener(lightSettingActionListener);
    }

    private void startTimerListActivity()
    {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        startActivity(intent);
    }
    private boolean ctPress;
    private boolean dutyPress;
    private boolean addScene;
    private ArrayList<String> addSceneFailed;
    /**
     * Clears both drag flags, so status updates reach the sliders again. In all-devices mode,
     * lightoff ends true only when every light is offline: the first light sets it and each later
     * one ANDs in its own state. Example: offline, online, offline gives true, false, false, so
     * commands are sent. An empty list leaves lightoff false. Before zeroing the picker, its
     * brightness is stored in AllBrightness for later restore.
     */
    private void checkboxClick()
    {
        dutyPress = false;
        ctPress = false;
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE)
        {
            boolean lightoff = false;
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++)
            {
                if (i == 0)
                {
                    if (lights.get(i).status.equals(ConnectionStatus.OFFLINE))
                        lightoff = true;
                } else
                    lightoff &= lights.get(i).status
                            .equals(ConnectionStatus.OFFLINE);
            }
            if (lightoff)
            {
                lightCbx.setChecked(false);
                AllBrightness = colorPickerFragment.brightness;
                colorPickerFragment.setBrightnessProgress(0);
            }
            else
            {
                if (lightCbx.isChecked())
                {
                    AllCheck = true;
                    BltcMeshCommand.getInstance().setOn(meshAddress, true);
                    colorPickerFragment.setBrightnessProgress(AllBrightness);
                }
                else
                {
                    AllCheck = false;
                    BltcMeshCommand.getInstance().setOn(meshAddress, false);
                    AllBrightness = colorPickerFragment.brightness;
                    colorPickerFragment.setBrightnessProgress(0);

                }
            }
        }
        else
        {
            // An offline single light cannot be switched, so the click is undone. Turning a light
            // off also clears the selected scene.
            if (light.status.equals(ConnectionStatus.OFFLINE))
            {
                lightCbx.setChecked(false);
            } 
            else
            {
                if (lightCbx.isChecked())
                {
                    BltcMeshCommand.getInstance().setOn(meshAddress, true);

                } 
                else
                {
                    BltcMeshCommand.getInstance().setOn(meshAddress, false);
                    deSelectScene();
                }
            }
        }
    }

    /**
     * The two-button bar starts hidden because its visibility is the edit-mode flag read by
     * isEditingScene. The dialogs are created once here and reused with a different listener each
     * time they are shown.
     */
    private void initSceneUI()
    {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.light_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();

        dialogEditName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * Two button bar: for add new scene
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener()
    {
        // Add mode. Confirm on an offline light asks first, and accepting that warning leaves edit
        // mode without saving. Otherwise the scene is created from the name shown in the header.
        // The right button calls doRemoveScene, which leaves edit mode.
        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        dialogConfirm.dismiss();
                        hideEditSceneUI();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                    }
                });
            } else {
                clickConfirmForAddScene();
            }
        }

        @Override
        public void clickRight()
        {
            doRemoveScene();
        }
    };

    /**
     * Two button bar: for edit a scene
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener()
    {
        // Edit mode for a saved scene. Both save and remove still go ahead on an offline light
        // once the user accepts the warning, and they just skip asking when the light is online.
        @Override
        public void clickLeft()
        {
            if (light.status == ConnectionStatus.OFFLINE)
            {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveButtonClick(View v)
                    {
                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v)
                    {

                    }
                });
            }
            else
            {

                modifyScene();
            }
        }

        @Override
        public void clickRight()
        {

            if (light.status == ConnectionStatus.OFFLINE)
            {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveButtonClick(View v)
                    {
                        doRemoveScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v)
                    {

                    }
                });
            }
            else
            {
                doRemoveScene();
            }
        }
    };

    /**
     * The night scene is saved the same way, but its right button, labeled Cancel by
     * showEditSceneUI, only leaves edit mode and never removes the scene.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener()
    {
        @Override
        public void clickLeft()
        {
            if (light.status == ConnectionStatus.OFFLINE)
            {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveButtonClick(View v)
                    {
                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v)
                    {

                    }
                });

            }
            else
            {
                modifyScene();
            }
        }

        @Override
        public void clickRight()
        {
            hideEditSceneUI();
        }
    };

    /**
     * Taps are ignored in edit mode. The reserved "bltc_scenebar_add_scene" entry starts the add
     * flow. A normal tap asks the device for the scene's stored values, loads the scene, and
     * highlights it.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener()
    {
        @Override
        public void onSceneClick(String sceneName)
        {
            if (isEditingScene() == true)
                return;
            if(sceneName.equals("bltc_scenebar_add_scene")){
                prepareAddScene();
            }
            else
            {
                syncScene(sceneName);
                applyScene(sceneName);

                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }

        }

        // Long-press does the same sync and load, then enters edit mode for the scene and
        // remembers its name for modifyLightScene.
        @Override
        public void onSceneLongClick(String sceneName)
        {
            if (isEditingScene() == true)
                return;
            if(sceneName.equals("bltc_scenebar_add_scene")){return;}

            syncScene(sceneName);
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
            editingSceneName = sceneName;

            applyScene(sceneName);
            showEditSceneUI(sceneName);

            sceneFunctionBar.setSelectedName(sceneName);
            updateSceneFunctionBar();
        }
    };

    /**
     * Allows at most 5 app scenes per light. The suggested name comes from the next free app scene
     * id. Example: with 5 scenes already stored, the "scene full" message is shown instead of the
     * name dialog.
     */
    private void prepareAddScene()
    {
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        if (light.appScenes.size() < 5)
        {
            int freeSceneId = BltcSceneController.getFreeAppSceneId(light.meshAddress);
            String defaultName = BltcSceneController.getDefaultAppSceneName(freeSceneId);
            showAddSceneNameDialog(defaultName);
        }
        else
        {
            showMessageDialog(getString(R.string.scene_full_title),
                    light.name + getString(R.string.scene_full_message));
        }
    }


    /**
     * Dialog: confirm operations
     */
    private BltcDialogConfirm.OnButtonClickListener
            onConfirmDialogClickListener = new BltcDialogConfirm.OnButtonClickListener()
    {
        @Override
        public void onPositiveButtonClick(View v)
        {

        }

        @Override
        public void onNegativeButtonClick(View v)
        {

        }
    };

    /**
     * Dialog: message dialog only 1 button
     */
    private BltcDialogMessage.OnButtonClickListener
            onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener()
    {
        @Override
        public void onPositiveButtonClick(View v)
        {

        }
    };


    private void showConfirmDialog(String title, String message)
    {
        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(message);

        dialogConfirm.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(onConfirmDialogClickListener);
        dialogConfirm.show();
    }

    /**
     * Reuses the one message dialog created in initSceneUI, resetting its listener to the no-op
     * one each time. This replaces any listener that addSuccess had set.
     */
    private void showMessageDialog(String title, String message)
    {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);

        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    /**
     * Builds a new confirm dialog each call, with the light name put into the formatted offline
     * message. The caller's listener decides what each button does.
     */
    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener)
    {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.target_offline_title));

        String formatString = getString(R.string.target_offline_message);
        dialog.setMessage(String.format(formatString, light.name));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    /**
     * Dialog: add scene name
     */
    private BltcDialogInputText.OnButtonClickListener
            onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        // Only the status "scene name is ok" enters edit mode, and the accepted name is kept only
        // as the header text, which clickConfirmForAddScene later reads back. The other three
        // known statuses each show their own message, and any other status shows nothing. In every
        // case the keyboard is hidden and the dialog closed.
        @Override
        public void onPositiveButtonClick(View v) {
            String newName = dialogEditName.getInputText().toString();

            String status = BltcSceneController.checkSceneName(light.meshAddress, newName);
            if (status.equals("scene name is ok")) {
                addNewScene = true;
                showEditSceneUI(newName);

            } else if (status.equals("scene name empty")) {
                showMessageDialog(getString(R.string.scene_name_empty_title),
                        getString(R.string.scene_name_empty_message));

            } else if (status.equals("scene name duplicate")) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title),
                        getString(R.string.scene_name_duplicate_message));

            }else if (status.equals("space at start")) {
                showMessageDialog(getString(R.string.scene_name_illegal_title),
                        getString(R.string.scene_name_illegal_message));
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
            addNewScene = false;
        }
    };

    private void showAddSceneNameDialog(String defaultName)
    {
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(defaultName);
        dialogEditName.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }


    private void hideVirtualKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) view
                .getContext()
                .getSystemService(INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The scene name is read from the header, so it must still hold the name accepted in the add
     * dialog, or one set by a rename in edit mode.
     */
    private void clickConfirmForAddScene()
    {
        String sceneName = textName.getText().toString();
        addLightScene(sceneName);
    }

    /**
     * Puts the scene name in the header, which removeScene and clickConfirmForAddScene read back,
     * and hides the timer and the on/off checkbox. The night scene hides the rename icon and
     * switches to the night listener with a Cancel button. A new scene gets Cancel. A saved scene
     * gets Remove. Scene bar taps are disabled until hideEditSceneUI.
     */
    private void showEditSceneUI(String name)
    {
        //change light name to scene name
        textName.setText(name);

        //show two button bar
        if (name.equals(BltcSceneFunctionBar.SCENE_NAME_NIGHT) == true)
        {
            //disable night scene edit
            imageEditLight.setVisibility(View.INVISIBLE);
        }
        else
            {
                imageEditLight.setVisibility(View.VISIBLE);
            }
        twoButtonBar.setVisibility(View.VISIBLE);

        imageTimer.setVisibility(View.INVISIBLE);
        lightCbx.setVisibility(View.INVISIBLE);
        if (name.equals(BltcSceneFunctionBar.SCENE_NAME_NIGHT) == true)
        {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditNightScene);
        }
        else if(addNewScene)
        {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            addNewScene = false;
        }
        else
            {
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        }

        //disable scene bar
        sceneFunctionBar.setEnableClick(false);
    }

    /**
     * Pre-fills the dialog with the current header text, which is the scene name while in edit
     * mode.
     */
    private void showEditSceneNameDialog()
    {
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(textName.getText().toString());
        dialogEditName.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Dialog: modify scene name
     */
    private String newSceneName;
    /**
     * newSceneName is cleared on each confirm and set only when checkSceneName accepts the name.
     * The header then shows the new name, but nothing is saved until modifyLightScene, which
     * renames only when the new name differs from editingSceneName.
     */
    private BltcDialogInputText.OnButtonClickListener
            onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener()
    {
        @Override
        public void onPositiveButtonClick(View v)
        {
            newSceneName = null;
            String newName = dialogEditName.getInputText().toString();

            String status = BltcSceneController.checkSceneName(light.meshAddress, newName);
            if (status.equals("scene name is ok"))
            {
                newSceneName = newName;
                showEditSceneUI(newName);

            }
            else if (status.equals("scene name empty"))
            {
                showMessageDialog(getString(R.string.scene_name_empty_title),
                        getString(R.string.scene_name_empty_message));

            }
            else if (status.equals("scene name duplicate"))
            {
                showMessageDialog(getString(R.string.scene_name_duplicate_title),
                        getString(R.string.scene_name_duplicate_message));
            }
            else if (status.equals("space at start"))
            {
                showMessageDialog(getString(R.string.scene_name_illegal_title),
                        getString(R.string.scene_name_illegal_message));
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v)
        {
            dialogEditName.dismiss();
        }
    };

    private void showEditLightNameDialog()
    {
        dialogEditName.setTitle(getString(R.string.light_name_input_title));
        dialogEditName.setInputText(light.name);
        dialogEditName.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditLightNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Dialog: modify light name
     */
    private BltcDialogInputText.OnButtonClickListener
            onEditLightNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener()
    {
        // Rejects an empty name, a leading space, or a name already used by another light. Only a
        // passing name is written to the shared model and saved through the light list. The dialog
        // is closed whatever the outcome.
        @Override
        public void onPositiveButtonClick(View v)
        {
            String newName = dialogEditName.getInputText().toString();
            if (newName == null || newName.length() == 0)
            {
                showMessageDialog(getString(R.string.light_name_empty_title),
                        getString(R.string.light_name_empty_message));
            }
            else if (newName.charAt(0) == ' ')
            {
                showMessageDialog(getString(R.string.light_name_illegal_title),
                        getString(R.string.light_name_illegal_message));

            }
            else if (lights.isNameExist(newName))
            {
                showMessageDialog(getString(R.string.light_name_duplicate_title),
                        getString(R.string.light_name_duplicate_message));

            }
            else
            {

                light.name = newName;
                textName.setText(light.name);
                lights.save();
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v)
        {
            dialogEditName.dismiss();
        }
    };

    /**
     * Undoes showEditSceneUI: restores the light name, hides the two-button bar (which ends edit
     * mode), shows the timer, checkbox and icons again, and re-enables scene taps.
     */
    private void hideEditSceneUI()
    {
        //change scene name to light name
        textName.setText(light.name);
        textName.setOnClickListener(null);

        //show edit icon and hide two button bar
        twoButtonBar.setVisibility(View.INVISIBLE);

        imageTimer.setVisibility(View.VISIBLE);
        lightCbx.setVisibility(View.VISIBLE);
        imageEditLight.setVisibility(View.VISIBLE);
        if(colorPickerFragment != null)
            colorPickerFragment.setRgbCycleIconVisibility(View.VISIBLE);

        //enable scene bar
        sceneFunctionBar.setEnableClick(true);
    }

    /**
     * Edit mode is defined only by the two-button bar being visible, so any code that shows or
     * hides that bar also switches the mode.
     */
    private boolean isEditingScene()
    {
        if (twoButtonBar.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    /**
     * Rebuilds the bar from the model's app scenes, in list order. An empty list gives an empty
     * bar.
     */
    private void updateSceneFunctionBar()
    {
        ArrayList<String> sceneNames = new ArrayList<>();
        for (BltcAppScene scene : light.appScenes)
        {
            sceneNames.add(scene.name);
        }
        sceneFunctionBar.setSceneNames(sceneNames);
    }

    /**
     * Public view setters that let other code hide or show parts of this screen without reaching
     * into its fields.
     */
    public void setSceneBarVisibility(int visibility)
    {
        sceneFunctionBar.setVisibility(visibility);
    }

    public void setCheckBoxVisibility(int visibility)
    {
        lightCbx.setVisibility(visibility);
    }

    public void setEditIconVisibility(int visibility)
    {
        imageEditLight.setVisibility(visibility);
    }

    public void setImageTimerVisibility(int visibility)
    {this.imageTimer.setVisibility(visibility);}

    /**
     * Has an effect only when the color picker exists. For two-color lights it does nothing.
     */
    public void setBrightnessAndColorTemperatureVisibility(int visibility)
    {
        if (colorPickerFragment != null)
            colorPickerFragment.setBrightnessAndColorTemperatureVisibility(visibility);
    }
    public int getEditingMeshAddress()
    {
        return meshAddress;
    }

    /**
     * Maps the highlighted name to the device scene through the app scene. Returns null when
     * nothing is selected or the name has no app scene.
     */
    private BltcScene getSelectedScene()
    {
        String sceneName = sceneFunctionBar.getSelectedName();
        if (sceneName == null)
            return null;
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        if (appScene == null)
            return null;
        BltcScene scene = BltcSceneController.getScene(meshAddress, appScene);
        return scene;
    }

    /**
     * Matches by scene id and overwrites the stored values in place. When no stored scene has that
     * id, the received scene is appended.
     */
    private void updateScene(BltcScene scene)
    {
        for (BltcScene s : light.scenes)
        {
            if (s.id == scene.id)
            {
                s.cycleTime = scene.cycleTime;
                s.mode = scene.mode;
                s.brightness = scene.brightness;
                s.colorTemperature = scene.colorTemperature;
                s.color = scene.color;
                return;
            }
        }
        light.scenes.add(scene);
    }

    /**
     * One-shot request for one scene's stored values. go registers the listener and sends the
     * request. The first reply, whatever its device or id, removes the listener again, through a
     * task handed to AsyncTask rather than inside the callback.
     */
    private class SyncScene
    {
        private int meshAddr;
        private BltcScene targetScene;

        public SyncScene(int meshAddr, BltcScene targetScene)
        {
            this.meshAddr = meshAddr;
            this.targetScene = targetScene;
        }

        private void removeListener()
        {
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    BltcMeshCommand.getInstance()
                            .scene_removeGetSceneListener(listener);
                }
            });
        }

        /**
         * Requests are sent only for single-light addresses from 0x01 up to 0x7FFF, so groups and
         * the all-devices address are never queried.
         */
        public void go()
        {
            if (meshAddress < 0x8000 && meshAddress >= 0x01)
            {
                BltcMeshCommand command = BltcMeshCommand.getInstance();
                command.scene_addGetSceneListener(listener);
                command.scene_Get(meshAddress, targetScene.id);
            }
        }

        private BltcMeshCommand.Scene_GetSceneListener listener = new BltcMeshCommand
                .Scene_GetSceneListener()
        {
            // Applies the reply only if it matches this device and the requested id. It updates
            // the model, and the sliders too when that scene is still the selected one, on the UI
            // thread. Two-color brightness below 7 is raised to 7. Example: 3 becomes 7.
            @Override
            public void receiveScene(int deviceAddr, final BltcScene scene)
            {
                if ((deviceAddr == meshAddress) && (scene.id == targetScene.id))
                {
                    updateScene(scene);

                    BltcScene selScene = getSelectedScene();
                    if (selScene != null)
                    {
                        if (selScene.id == scene.id)
                        {
                            if (colorPickerFragment != null)
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        colorPickerFragment.setBrightnessProgress(scene.brightness);
                                        colorPickerFragment.setTemperatureProgress(scene.colorTemperature);
                                        colorPickerFragment.setIndicatorColor(scene.color);
                                        colorPickerFragment.setRgbCycleTime(scene.cycleTime);
                                    }
                                });
                            else
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (scene.brightness < 7)
                                            scene.brightness = 7;
                                        twoColorFragment.setBrightnessProgress(scene.brightness);
                                        twoColorFragment.setTemperatureProgress(scene.colorTemperature);
                                    }
                                });
                        }
                    }
                }

                removeListener();
            }
        };
    }

    /**
     * Looks up the app scene and device scene by name and starts a SyncScene request for it. The
     * reply arrives later and may correct the values applyScene shows now.
     */
    private void syncScene(String sceneName)
    {
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        BltcScene scene = BltcSceneController.getScene(meshAddress, appScene);

        new SyncScene(meshAddress, scene).go();
    }

    /**
     * Converts the scene name to its app scene, then to the device scene id, and delegates to the
     * id version.
     */
    private void applyScene(String sceneName)
    {
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, sceneName);

        int sceneId = BltcSceneController.getSceneId(light.meshAddress,
                appScene.id);
        applyScene(sceneId);
    }

    /**
     * An id of -1010 or an unknown scene returns without changes. Otherwise the fragment shows the
     * scene's values, clamping two-color brightness to at least 7 (for example 5 becomes 7). The
     * device is then told to load the scene, and the 200 ms window is opened so deSelectScene
     * keeps the selection.
     */
    private void applyScene(int sceneId)
    {
        if (sceneId == -1010)
            return;

        BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
        if (scene == null)
            return;

        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW
                || light.type == BltcLight.LightType.RGB)
        {
            colorPickerFragment
                    .setIndicatorColor(scene.color);
            colorPickerFragment
                    .setBrightnessProgress(scene.brightness);
            colorPickerFragment
                    .setTemperatureProgress(scene.colorTemperature);
            colorPickerFragment.setRgbCycleTime(scene.cycleTime);
        }
        else
        {
            if (scene.brightness < 7)
                scene.brightness = 7;
            twoColorFragment
                    .setBrightnessProgress(scene.brightness);
            twoColorFragment
                    .setTemperatureProgress(scene.colorTemperature);
        }

        BltcMeshCommand.getInstance().scene_Load(meshAddress, sceneId);
        setIsApplyingScene();
    }

    /**
     * Shows the busy dialog until the scene list for this light's address arrives or the helper
     * reports failure. Replies for other addresses are ignored and leave the dialog up.
     */
    private void getScenes(final BltcLight light)
    {
        busyDialog.show();
        GetScenesHelper.Callback callback = new GetScenesHelper.Callback()
        {
            @Override
            public void getScenes(int deviceAddress, ArrayList<BltcScene> scenes)
            {
                if (deviceAddress == light.meshAddress)
                {
                    syncLightScene(scenes);
                    busyDialog.dismiss();
                }
            }

            @Override
            public void onFail(String reason)
            {
                BltcDebug.DbgLog(TAG, "getScenes of " + light.name + ":" + light.meshAddress + " fail," + reason);
                busyDialog.dismiss();
            }
        };
        GetScenesHelper helper = new GetScenesHelper(light.meshAddress, callback, 0);
        helper.start();
    }


    /**
     * Merges the device's scene list into the model through the controller, then rebuilds the
     * scene bar on the UI thread, since this runs from the helper's callback.
     */
    private void syncLightScene(final ArrayList<BltcScene> deviceScenes)
    {
        BltcSceneController.syncLightScene(light, deviceScenes);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateSceneFunctionBar();
            }
        });
    }
    
    /**
     * Calls run directly on the calling thread rather than starting a thread. The results are
     * posted to the UI thread and go to whichever fragment exists at that time. The two-color
     * sliders skip any value the user is currently dragging. A failure is only logged.
     */
    private void queryLightStatus()
    {
        QueryStatusRunnable runnable = new QueryStatusRunnable(meshAddress, new QueryStatusRunnable.QueryStatusCallback()
        {
            @Override
            public void getStatusSuccess(int meshAddr, final int color, final int colorTemperature, final int cycleTime, final byte mode, final int brightness)
            {

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (colorPickerFragment != null)
                        {
                            colorPickerFragment.setIndicatorColor(color);
                            colorPickerFragment.setRgbCycleTime(cycleTime);
                            colorPickerFragment.setTemperatureProgress(colorTemperature);
                            colorPickerFragment.setSceneMode(mode);
                            colorPickerFragment.setBrightnessProgress(brightness);
                        }
                        else if (twoColorFragment != null)
                        {
                            if (!dutyPress)
                                twoColorFragment.setBrightnessProgress(brightness);
                            if (!ctPress)
                                twoColorFragment.setTemperatureProgress(colorTemperature);
                        }
                    }
                });
            }

            @Override
            public void getStatusFail(int meshAddr)
            {
                BltcDebug.DbgLog("HEPLog", "queryLightStatus getStatusFail");
                if (light != null)
                    BltcDebug.DbgLog("HEPLog", "Query " + light.name + "(" + meshAddress + ") fail");
            }
        });
        runnable.run();

    }//end queryLightStatus

    /**
     * Public hook that sets the checkbox without running checkboxClick, so no on/off command is
     * sent.
     */
    public void setLightOn(boolean on)
    {
        if (on)
            this.lightCbx.setChecked(true);
        else
            this.lightCbx.setChecked(false);
    }

    /**
     * RGBWW maps to 0, Dual_Color to 1, Single_Color to 2, and any other type falls back to 0.
     */
    private byte lightTypeToSceneMode(BltcLight.LightType lightType)
    {
        switch (lightType)
        {
            case RGBWW:
                return 0;
            case Dual_Color:
                return 1;
            case Single_Color:
                return 2;
        }
        return 0;
    }

    /**
     * Reserves the next free app scene id, registers the app scene under the light's address, and
     * maps it to a device scene id. It then shows the busy dialog and clears the failure list
     * before statusLight takes a snapshot of the light to use as the scene.
     */
    private void addLightScene(String name)
    {
        // Add a new pre-defined app scene
        int sceneId = BltcSceneController.getFreeAppSceneId(light.meshAddress);
        appScene = new BltcAppScene(name, sceneId);
        BltcSceneController.setAppScene(light.meshAddress, appScene);
        int scene_id = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        busyDialog.show();
        addSceneFailed = new ArrayList<>();
        saveScene(scene_id);
    }


    private void saveScene(int sceneId)
    {
        statusLight(light.meshAddress, sceneId);
    }
    // Scene add listener
    private BltcMeshCommand.Scene_GetSceneListener scene_getSceneListener = new BltcMeshCommand.Scene_GetSceneListener()
    {
        // Acts only while addScene is true, which statusLight sets after sending scene_Add. A
        // reply with a nonzero id saves the app scene and scene to the database and selects it. Id
        // 0 shows the add-failed alert. Both cases leave edit mode and clear the selection.
        // addScene is cleared on every reply, so only the first reply after an add counts. UI work
        // is posted to the main-thread handler.
        @Override
        public void receiveScene(int deviceAddr, BltcScene scene)
        {
            BltcDebug.DbgLog("HEPLogScene","deviceAddr="+deviceAddr+", scene="+scene.toString());

            if (addScene)
            {
                if(scene.id!=0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            DatabaseController.getInstance().
                                    saveAppSceneAndScene(light.meshAddress, appScene);
                            sceneFunctionBar.setSelectedName(appScene.name);
                            updateSceneFunctionBar();
                        }
                    });
                }
                else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialogMessage.setTitle(getResources().getString(R.string.warnning_title));
                            dialogMessage.setMessage(getResources().getString(R.string.alert_scene_add_failed));
                            dialogMessage.setButtonName(getResources().getString(R.string.button_i_know));
                            dialogMessage.show();
                        }
                    });
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideEditSceneUI();
                        sceneFunctionBar.setSelectClear();
                    }
                });
            }
            addScene = false;
        }
    };
    private Handler handler;

    /**
     * If the add is still pending and the light is online, asks for the scene back and checks
     * again after 3 s, warning if the light has gone offline by then. The busy dialog closes after
     * 300 ms either way. When the light is online and a name is in addSceneFailed, a message lists
     * it and, on OK, removes the new app scene and leaves edit mode. When the light is offline,
     * the offline warning is shown instead.
     */
    private void addSuccess(final int sceneId)
    {
        if (addScene)
        {
            receive = false;
            if (!light.status.equals(ConnectionStatus.OFFLINE))
            {
                onlineMesh = light.meshAddress;
                bltcMeshCommand.scene_Get(onlineMesh, sceneId);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!receive)
                        {
                            BltcLight mLight = BltcLights.getInstance().getByMeshAddress(onlineMesh);
                            if (mLight.status.equals(ConnectionStatus.OFFLINE))
                            {
                                BltcUtil.showOffLineWarning(BltcLightSettingActivity.this, mLight.name, receiveGo, receiveGo);
                            }
                            receive = false;

                        }
                    }
                }, 3000);

            }

        }//end if (addScene)

        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                busyDialog.dismiss();
            }
        }, 300);

        if (!light.status.equals(ConnectionStatus.OFFLINE))
        {
            if (addSceneFailed.size() > 0)
            {
                dialogMessage.setTitle(getString(R.string.warnning_title));

                String formatString = getString(R.string.alert_group_scene_add_failed);
                dialogMessage.setMessage(String.format(formatString, addSceneFailedString()));

                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener()
                {
                    @Override
                    public void onPositiveButtonClick(View view)
                    {
                        dialogMessage.dismiss();
                        if (addSceneFailed.size() > 0)
                        {
                            BltcSceneController.removeAppSceneAndScene(light.meshAddress, appScene);
                        }
                        hideEditSceneUI();
                    }
                });
                dialogMessage.show();
            }
        }
        else
        {
            BltcUtil.showOffLineWarning(this, light.name, receiveGo, receiveGo);
        }
    }

    /**
     * Quotes each failed light name and joins them with the symbol resource, with no separator
     * after the last name. Example: Desk and Lamp give 'Desk', the symbol, then 'Lamp'. An empty
     * list gives "".
     */
    private String addSceneFailedString()
    {
        String string = "";
        if (addSceneFailed.size() > 0)
        {
            for (int i =  0; i < addSceneFailed.size(); i++)
            {
                string += "\'" + addSceneFailed.get(i) + "\'";
                if (i != addSceneFailed.size() - 1)
                    string += getString(R.string.symbol);
            }
        }
        return string;
    }

    /**
     * Counts retries of the status read in statusLight: 0 before the first retry and 1 after it.
     */
    private int retry;

    /**
     * Reads the light's current output, then sends it to the device as the new scene. If the light
     * is offline, the failure is recorded and addSuccess runs at once. Otherwise, 500 ms later, a
     * successful read goes to addSuccess. A first failure records the light name and tries again.
     * A second failure resets retry, clears addScene and lets addSuccess report the recorded name.
     */
    private void statusLight(final int meshAddress, final int sceneId)
    {
        getStatus = false;

        BltcLight mLight = BltcLights.getInstance().getByMeshAddress(meshAddress);
        if (!mLight.status.equals(ConnectionStatus.OFFLINE))
        {
            QueryStatusRunnable onLineRunnable = new QueryStatusRunnable(meshAddress, new QueryStatusRunnable.QueryStatusCallback()
            {
                @Override
                public void getStatusSuccess(int meshAddr, int color, int colorTemperature, int cycleTime, byte mode, int brightness)
                {
                    // The scene id is the device scene id chosen in addLightScene. Two-color
                    // lights get mode 2 for Single_Color and SC and 1 otherwise, and a reported
                    // color temperature of 0xff is stored as 0.
                    BltcScene scene = new BltcScene();
                    scene.id = sceneId;
                    if (colorPickerFragment != null)// 含彩色燈
                    {
                        scene.color = color;
                        scene.brightness = brightness;
                        scene.colorTemperature = colorTemperature;
                        scene.mode = mode;
                        scene.cycleTime=cycleTime;
                    }
                    else // 不含彩色燈
                    {
                        scene.brightness = brightness;
                        scene.colorTemperature = colorTemperature== 0xff?0:colorTemperature;
                        if (light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC)
                            scene.mode = 2;
                        else
                            scene.mode = 1;
                        scene.cycleTime = cycleTime;
                    }
                    BltcSceneController.setScene(light.meshAddress, scene);

                    // addScene is set only after scene_Add is sent, so the reply listener ignores
                    // scene replies that arrive before this point.
                    bltcMeshCommand.scene_Add(light.meshAddress, scene.id, scene);

                    addScene = true;
                    getStatus = true;
                }

                @Override
                public void getStatusFail(int meshAddr)
                {
                    getStatus = false;
                    Log.d("HEPLog", "scene getStatusFail");
                }
            });
            onLineRunnable.run();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getStatus)
                    {
                        addSuccess(sceneId);
                    }
                    else if (retry == 0)
                    {
                        statusLight(meshAddress, sceneId);
                        BltcLight mLight = BltcLights.getInstance().getByMeshAddress(meshAddress);
                        addSceneFailed.add(mLight.name);
                        retry++;
                    }

                    else if (retry == 1)
                    {
                        retry = 0;
                        addScene = false;
                        addSuccess(sceneId);
                    }

                }
            }, 500);
        }
        else
        {
            addSceneFailed.add(light.name);
            addScene = false;
            addSuccess(sceneId);
        }

    }


    /**
     * Looks up the scene by its name before any rename and returns if it is unknown. A pending new
     * name that differs is applied first. The scene is rebuilt from the current fragment values
     * under the same device scene id, then sent with scene_Add to overwrite the device copy, and
     * saved in the light list and the database. Two-color scenes keep the default cycle time of a
     * new BltcScene.
     */
    private void modifyLightScene()
    {
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, editingSceneName);
        if (appScene == null)
        {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }
        if (newSceneName != null)
        {
            if (newSceneName.equals(editingSceneName) == false)
                BltcSceneController.modifySceneName(light.meshAddress, editingSceneName, newSceneName);
        }

        BltcScene scene = new BltcScene();
        scene.id = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        if (colorPickerFragment != null)
        {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = colorPickerFragment.temperature;
            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        }

        else
        {
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC)
                scene.mode = 2;
            else
                scene.mode = 1;
        }
        BltcSceneController.setScene(light.meshAddress, scene);

        bltcMeshCommand.scene_Add(light.meshAddress, scene.id, scene);
        lights.save();

        // Store into database
        DatabaseController databaseController = DatabaseController.getInstance();
        databaseController.saveAppSceneAndScene(light.meshAddress, appScene);
    }

    /**
     * Saves, leaves edit mode, then rebuilds the bar so a renamed scene shows its new name.
     */
    private void modifyScene()
    {
        modifyLightScene();
        hideEditSceneUI();
        updateSceneFunctionBar();
    }

    /**
     * After removal the selection is cleared, so the bar does not highlight a scene that no longer
     * exists.
     */
    private void doRemoveScene()
    {

        removeScene();
        hideEditSceneUI();
        sceneFunctionBar.setSelectedName(null);
        updateSceneFunctionBar();
    }

    /**
     * The scene to delete is found from the header text, so it must still hold the scene's stored
     * name. If no app scene or device scene matches, nothing is sent or removed. Otherwise the
     * scene is removed from the device, the controller, and the database, in that order.
     */
    private void removeScene()
    {
        String sceneName = textName.getText().toString();
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, sceneName);
        if (appScene == null)
        {
            return;
        }

        int sceneId = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
        if (scene == null)
        {
            return;
        }

        bltcMeshCommand.scene_Remove(light.meshAddress, scene.id);
        BltcSceneController.removeAppSceneAndScene(light.meshAddress, appScene);
        DatabaseController.getInstance().removeAppSceneAndScene(light.meshAddress, appScene);
    }


   /**
    * Created when the activity object is constructed, which happens on the main thread, so the 200
    * ms reset in setIsApplyingScene runs there.
    */
   private Handler delayHandler = new Handler();

    /**
     * Kept as a single instance so DUTY_DOWN can cancel a pending reset with removeCallbacks
     * before a new drag begins.
     */
    private Runnable setDutyPress = new Runnable()
    {
        @Override
        public void run()
        {
            dutyPress = false;
        }
    };

    /**
     * Called from the grid list's status listener. In all-devices mode, it marks the reporting
     * light in member. Once every position is marked, the checkbox is set checked if any light is
     * ON, and brightness is restored or stashed only when the checkbox actually changed; then the
     * marks are cleared. Example: with lights A, B and C, reports from A and B do nothing, and C's
     * report triggers the update. An empty member list never triggers.
     */
    private void refreshLightList(BltcLight l)
    {
        BltcLights lights = BltcLights.getInstance();
        BltcDebug.DbgLog("HEPLog","l: "+ l.meshAddress);
        if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE)
        {
            for (int i = 0; i < lights.size(); i++)
            {
                if (l.meshAddress == lights.get(i).meshAddress)
                    member.set(i, true);

            }
            BltcDebug.DbgLog("HEPLog","member: "+ member);
            boolean all = false;
            for (int i = 0; i < member.size(); i++)
            {
                if (i == 0)
                    all = member.get(i);
                else
                    if (!member.get(i))
                    all = false;
            }
            if (all)
            {
                allon = lightCbx.isChecked();
                boolean ON=false;
                for(int i=0;i<lights.size(); i++)
                {
                    if(lights.get(i).status.equals(ConnectionStatus.ON))
                    {
                        ON = true;
                    }
                }
                if(ON)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lightCbx.setChecked(true);
                            if (allon != lightCbx.isChecked())
                            {
                                colorPickerFragment.setBrightnessProgress(AllBrightness);
                            }
                        }
                    });
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lightCbx.setChecked(false);
                            if (allon != lightCbx.isChecked())
                            {
                                AllBrightness = colorPickerFragment.brightness;
                                colorPickerFragment.setBrightnessProgress(0);
                            }
                        }
                    });
                }
                for (int i = 0; i < member.size(); i++)
                    member.set(i, false);
            }
        }//end if (meshAddress == BltcMeshCommand.ADDRESS_ALL_DEVICE)
        else
        {
            // In single-light mode, the model is replaced by the list entry with this address, and
            // the on flag follows whether the status is ON. Brightness is pushed to the two-color
            // slider unless the user is dragging it.
            for (int i = 0; i < lights.size(); i++)
            {
                if (lights.get(i).meshAddress == meshAddress)
                {
                    light = lights.get(i);
                    if (light.status.equals(ConnectionStatus.ON))
                    {
                        light.on = true;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                lightCbx.setChecked(true);
                            }
                        });
                    }
                    else
                    {
                        light.on = false;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                lightCbx.setChecked(false);
                            }
                        });
                    }

                    BltcDebug.DbgLog("HEPLogTouchEvent","dutyPress: "+ dutyPress);
                    // color lights use the color picker and have no two-color fragment
                    if (!dutyPress && twoColorFragment != null)
                    {
                        twoColorFragment.setBrightnessProgress(light.brightness);
                        BltcDebug.DbgLog("HEPLogTouchEvent","light.brightness: "+ light.brightness);
                    }
                }
            }
        }//end else

    }//end refreshLightList
}
