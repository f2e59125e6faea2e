/*
 * Lets the user pick one of three ways to build a Bluetooth mesh network and opens the matching
 * next screen. Three check boxes act as a single-choice group: each tap clears all of them and
 * checks the tapped one. On confirm, the checked box picks the target activity. New and existing
 * meshes both go to the password setting screen, told apart by a BUILD_MESH_TYPE extra. Import
 * goes to the receive data screen.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import tw.com.alvovik.light.R;

/**
 * Bluetooth mesh network build option
 */
public class BltcSelectBuildTypeActivity extends Activity implements View.OnClickListener {

    /**
     * Key of the string extra that tells the password setting screen which flow to run; here its
     * value is NEW_MESH or EXIST_MESH.
     */
    public static final String BUILD_MESH_TYPE = "Build Mesh Type";
    public static final String NEW_MESH = "New Mesh";
    public static final String EXIST_MESH = "Exist Mesh";
    public static final String IMPORT_MESH = "Import Mesh";
    private TextView textViewImport;
    private CheckBox checkBoxCreateNew, checkBoxExist, checkBoxImport;
    private Button buttonConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_select_build_type);

        checkBoxCreateNew = (CheckBox) findViewById(R.id.check_create_new_mesh);
        checkBoxCreateNew.setSelected(true);
        checkBoxCreateNew.setOnClickListener(this);

        checkBoxExist = (CheckBox) findViewById(R.id.check_exist_mesh);
        checkBoxExist.setSelected(true);
        checkBoxExist.setOnClickListener(this);

        checkBoxImport = (CheckBox) findViewById(R.id.check_import_mesh);
        checkBoxImport.setSelected(true);
        checkBoxImport.setOnClickListener(this);

        textViewImport = (TextView) findViewById(R.id.text_import_mesh);

        // Any non-null CALLER extra hides the import option and its label. INVISIBLE keeps their
        // space in the layout, and an invisible box takes no taps, so import cannot be picked on
        // that path.
        if (getIntent().getStringExtra("CALLER") != null) {
            textViewImport.setVisibility(View.INVISIBLE);
            checkBoxImport.setVisibility(View.INVISIBLE);
        }

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_create_new_mesh:
                // Clearing first keeps at most one box checked. A CheckBox toggles itself before
                // its click listener runs, so tapping an already checked box unchecks it and this
                // case checks it again; it stays checked.
                clearAllChecked();
                checkBoxCreateNew.setChecked(true);
                checkBoxCreateNew.setSelected(true);
                break;
            case R.id.check_exist_mesh:
                clearAllChecked();
                checkBoxExist.setChecked(true);
                checkBoxExist.setSelected(true);
                break;
            case R.id.check_import_mesh:
                clearAllChecked();
                checkBoxImport.setChecked(true);
                checkBoxImport.setSelected(true);
                break;
            case R.id.button_confirm:
                clickConfirm();
                break;
        }
    }

    /**
     * Default setting
     */
    private void clearAllChecked() {
        // Only the checked state is reset; the selected state set in onCreate and on each tap is
        // left unchanged.
        checkBoxCreateNew.setChecked(false);
        checkBoxExist.setChecked(false);
        checkBoxImport.setChecked(false);
    }

    /**
     * Choose mesh network option
     */
    private void clickConfirm() {
        // The boxes are read in a fixed order, new, then existing, then import. If none is
        // checked, confirm does nothing.
        if (checkBoxCreateNew.isChecked()) {
            startInputNewPassword();
        } else if (checkBoxExist.isChecked()) {
            startInputExistMeshPassword();
        } else if (checkBoxImport.isChecked()) {
            startReceiveData();
        }
    }

    /**
     * Skip to receive data activity
     */
    private void startReceiveData() {
        Intent intent = new Intent(this, BltcReceiveDataActivity.class);
        // Boolean flag that lets the receive data screen know it was opened from this option
        // screen.
        intent.putExtra("From Build Type Activity", true);
        startActivity(intent);
    }

    /**
     * Skip to password setting activity
     */
    private void startInputNewPassword() {
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, NEW_MESH);
        startActivity(intent);
    }

    /**
     * Skip to input exist mesh password activity
     */
    private void startInputExistMeshPassword() {
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, EXIST_MESH);
        startActivity(intent);
    }

    private void startImportMesh() {

    }
}
