/*
 * Shows an edit menu for one light, chosen by the mesh address passed in the launching intent, and
 * carries out the chosen action. onCreate builds the menu rows from string resources, and
 * onItemClick picks the action by comparing the tapped row's text with those same strings. Remove
 * and restore go through a confirmation dialog first, with an offline warning in place of the
 * usual one when the light's status is OFFLINE. Rename checks the new name before saving it.
 * Removal updates the shared group, database, timer and light singletons, sends a mesh kick-out,
 * and then returns to the grid light list.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcLightEditActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Tag used for the debug log lines written in removeLight.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Taken from the "meshAddress" intent extra, or 0 when the extra is absent; it identifies the
     * light in the lists, groups, timers and mesh commands.
     */
    private int meshAddress;
    private BltcLights lights = BltcLights.getInstance();
    private BltcLight light;
    private Handler mHandler = new Handler();

    private ListView listLightEdit;
    private BltcMenuAdapter adapter;
    private ImageView imageBack;
    private TextView textName;
    /**
     * Menu labels shown by the adapter and also used as keys in onItemClick, so the position of a
     * label in this array is the row it appears on.
     */
    private String[] editAction;
    private String stringRemoveLight;
    private String stringRestoreDefault;
    private String stringRename;
    private String stringAbout;

    /**
     * Label for a debug row; onItemClick matches it but runs nothing for it.
     */
    private String dbgActionRemoveButNotKickout = "DBG,從清單移除,但不踢出mesh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_edit);
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        light = lights.getByMeshAddress(meshAddress);

        textName = (TextView) findViewById(R.id.text_name);
        textName.setText(light.name);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        stringRemoveLight = getString(R.string.light_edit_remove);
        stringRestoreDefault = getString(R.string.light_edit_restore_default);
        stringRename = getString(R.string.light_edit_rename);
        stringAbout = getString(R.string.about_device);
        // Sets the row order: position 0 removes the light, 1 renames it and 2 opens the about
        // screen.
        editAction = new String[] {stringRemoveLight, stringRename, stringAbout};
        adapter = new LightEditAdapter(this, editAction);

        listLightEdit = (ListView) findViewById(R.id.list_light_edit);
        listLightEdit.setAdapter(adapter);
        listLightEdit.setOnItemClickListener(this);
    }

    /**
     * Appends two debug rows: first a mesh-address row that is rewritten when the firmware version
     * arrives, then the remove-without-kick-out row. The position of the first row is captured
     * before the second append, and since that append only adds at the end, the index still points
     * at the same row when the callback fires.
     */
    private void addDebugItem() {
        String[] newArray = new String[editAction.length + 1];
        for (int iCount = 0; iCount < editAction.length; iCount++) {
            newArray[iCount] = editAction[iCount];
        }
        newArray[editAction.length] = "DBG,MeshAddr=" + meshAddress;
        editAction = newArray;
        final int fwDbgPosition = editAction.length - 1;

        BltcMeshCommand.getInstance().setUpdateFwVerCallback(new BltcMeshCommand.UpdateFwVerCallback() {
            @Override
            public void updateFwVer(int meshAddr, String fwVerStr) {
                // The callback may run off the UI thread, so only the array entry is changed here
                // and the adapter refresh is posted to the UI thread.
                editAction[fwDbgPosition] = "DBG,MeshAdr=" + meshAddress + ",Fw Ver = " + fwVerStr + ",MAC=" + light.macAddress;
                BltcLightEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Asks the mesh for the firmware version; the reply reaches the callback registered just
        // above.
        BltcMeshCommand.getInstance().getFwVer(meshAddress);

        newArray = new String[editAction.length + 1];
        for (int iCount = 0; iCount < editAction.length; iCount++) {
            newArray[iCount] = editAction[iCount];
        }
        newArray[editAction.length] = dbgActionRemoveButNotKickout;
        editAction = newArray;
        adapter = new LightEditAdapter(this, editAction);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch is by string equality on the row text, so if two labels had the same text, only
        // the first matching branch would ever run.
        if (editAction[position].equals(stringRemoveLight)) {
            // An offline light gets a dialog naming it, but confirming either dialog calls the
            // same removeLight; cancelling does nothing.
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                    }
                });
            }
            else {
                showRemoveLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                    }
                });
            }
        }
        else if (editAction[position].equals(stringRestoreDefault)) {
            // Same pattern as removal: the dialog wording depends on the connection status, and
            // only the positive button triggers the reset.
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        restoreLightDefault();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                    }
                });
            }
            else {
                showResetLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        restoreLightDefault();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                    }
                });
            }

        }
        else if (editAction[position].equals(stringRename)) {
            showEditNameDialog();
        }
        else if (editAction[position].equals(stringAbout)) {
            Intent intent = new Intent(BltcLightEditActivity.this, BltcLightAboutActivity.class);
            intent.putExtra("meshAddress", meshAddress);
            startActivity(intent);
        }
        else if (editAction[position].equals(dbgActionRemoveButNotKickout)) {

        }
    }

    private void showResetLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(BltcLightEditActivity.this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.reset_light_attention_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(BltcLightEditActivity.this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.remove_light_attention_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(BltcLightEditActivity.this);
        dialog.setTitle(getString(R.string.target_offline_title));
        // The target_offline_message resource is a format string that receives the light's name.
        dialog.setMessage(String.format(getString(R.string.target_offline_message), light.name));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showEditNameDialog() {
        final BltcDialogInputText dialog = new BltcDialogInputText(BltcLightEditActivity.this);
        dialog.setTitle(getString(R.string.light_name_edit_title));
        // Prefills the input with the current name so the user edits rather than retypes it.
        dialog.setInputText(light.name);
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Reads the text before dismissing, then hands it to changeLightName, which shows
                // its own error dialog if the name is rejected.
                String lightName = dialog.getInputText();
                changeLightName(lightName);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void changeLightName(String lightName) {
        // Only a zero-length name is rejected; the text is not trimmed, so a name made only of
        // spaces passes this check.
        if(lightName.length() == 0) {
            BltcDialogMessage dialog = new BltcDialogMessage(BltcLightEditActivity.this);
            dialog.setTitle(getString(R.string.light_name_empty_title));
            dialog.setMessage(getString(R.string.light_name_empty_message));
            dialog.setButtonName(getString(R.string.button_confirm));
            dialog.show();
            return;
        }

        if(lights.isNameExist(lightName)) {
            BltcDialogMessage dialog = new BltcDialogMessage(BltcLightEditActivity.this);
            dialog.setTitle(getString(R.string.light_name_duplicate_title));
            dialog.setMessage(getString(R.string.light_name_duplicate_message));
            dialog.setButtonName(getString(R.string.button_confirm));
            dialog.show();
            return;
        }
        // Updates the in-memory light, the on-screen header and the database in that order;
        // passing null to updateLight supplies no completion callback.
        light.name = lightName;
        textName.setText(lightName);
        DatabaseController.getInstance().updateLight(light, null);
    }

    private void removeLight() {
        BltcGroups groups = BltcGroups.getInstance();
        // Detaches the light from every group; findMemberPosition returns -1 when the address is
        // not a member, so groups without it are left unchanged.
        for (int iCount = 0; iCount < groups.size(); iCount++) {
            BltcGroup group = groups.get(iCount);
            if (group != null) {
                int removePosition = group.findMemberPosition(meshAddress);

                if(group.findMemberPosition(meshAddress)>-1) {
                    BltcLight lightTemp = group.getMemberLight(removePosition);
                    group.removeMemberAddr(lightTemp.meshAddress);
                    Log.d(TAG, "Group " + group.name + " remove lights " + lightTemp.name + ", MeshAddr=" +Integer.toString(lightTemp.meshAddress) + ",MacAddress="+lightTemp.macAddress);
                }

            }
        }
        // Groups are saved once, after all of them have been updated.
        groups.save();

        //Remove from database
        DatabaseController.getInstance().removeLight(light);

        //Remove related timers
        BltcTimers.getInstance().removeByTarget(light.meshAddress);

        //Remove from list
        BltcLights lights = BltcLights.getInstance();
        // A position of -1 means the light is not in the list, so nothing is removed.
        int position = lights.getPosition(meshAddress);
        if (position > -1) {
            lights.remove(position);
        }
        //Set offline if the removed light is connected
        int connectAddr = 0;
        // Any failure while reading the connected device, such as having no current connection, is
        // logged and leaves connectAddr at 0.
        try {
            connectAddr = TelinkLightApplication.getApp().getConnectDevice().meshAddress;
            // Keeps only the low byte of the connected device's address before the comparison
            // below, e.g. 0x0105 becomes 0x05.
            connectAddr = connectAddr & 0x00FF;
        }
        catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // When the removed light was the device the app was connected through, every light still
        // in the list is marked OFFLINE.
        if(light.meshAddress == connectAddr) {
            BltcLights lightsTemp = BltcLights.getInstance();
            for(int iCount=0; iCount<lightsTemp.size(); iCount++) {
                lightsTemp.updateStatus(iCount, ConnectionStatus.OFFLINE);
            }
        }

        // Kick out the removed light
        BltcMeshCommand.getInstance().kickOut(meshAddress);

        // Saves the light list after both the removal and the status changes, so the stored list
        // reflects both.
        lights.save();

        //Pop light removed message
        BltcDialogMessage dialog = new BltcDialogMessage(BltcLightEditActivity.this);
        dialog.setTitle(getString(R.string.light_removed_title));
        // The light's name is placed directly in front of the removed-message text.
        dialog.setMessage(light.name + getString(R.string.light_removed_message));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Navigation happens only when the user confirms the message, so the dialog stays
                // up until they do.
                startBltcGridLightListActivity();
            }
        });

        dialog.show();
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(BltcLightEditActivity.this, BltcGridLightListActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings back an existing grid list activity and closes
        // the activities above it instead of stacking a new copy; finish then closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The back image is the only view that registers this listener.
        if (v.getId() == R.id.image_back) {
            this.onBackPressed();
        }
    }

    private void restoreLightDefault() {
        // Resets the in-memory fields to white at full brightness, colour temperature 100 and mode
        // 1, then sends the software reset command; these values are not written to the database
        // here.
        light.color = 0xFFFFFFFF;
        light.brightness = 100;
        light.colorTemperature = 100;
        light.mode = 1;
        BltcMeshCommand.getInstance().softwareResetLight(light.meshAddress);
    }

    /**
     * Menu adapter for this screen; it only sets the FRAME item type on the shared menu adapter.
     */
    private class LightEditAdapter extends BltcMenuAdapter {
        public LightEditAdapter(Context context, Object[] listItemStrings) {
            super(context, listItemStrings);
            setItemType(MenuItemType.FRAME);
        }
    }
}
