/*
 * Shows the stored mesh password split across four one-character fields and, after the user
 * confirms a change, wipes every light, group and timer as well as the database, then restarts
 * setup at the build-type screen. onResume loads the mesh asynchronously, and its callback hands
 * the mesh to showPassword, which posts the field updates to the UI thread. Confirming goes
 * through a dialog. Only its positive button idles the light service, clears the data and
 * relaunches setup.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcPasswordManageActivity extends Activity implements View.OnClickListener
{
    private String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private Button buttonConfirm;
    /**
     * Filled once in onCreate; index 0 holds the first password character.
     */
    private EditText editPassword[]; // 0 ~ 3
    /**
     * Last mesh delivered by the load callback; it is null until a mesh arrives or when none is
     * stored.
     */
    private Mesh mMesh;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_password_manage);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
        editPassword = new EditText[4];
        editPassword[0] = (EditText) findViewById(R.id.editPassword0);
        editPassword[1] = (EditText) findViewById(R.id.editPassword1);
        editPassword[2] = (EditText) findViewById(R.id.editPassword2);
        editPassword[3] = (EditText) findViewById(R.id.editPassword3);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the fields show the stored mesh each time this screen returns
        // to the front.
        DatabaseController.getInstance().loadMesh(new MeshHelper.LoadMeshCompleteCallback()
        {
            @Override
            public void onComplete(Mesh mesh)
            {
                showPassword(mesh);
            }
        });
    }

    private void showPassword(Mesh mesh)
    {
        mMesh = mesh;
        // With no stored mesh, the fields keep whatever text they already held.
        if (mMesh == null)
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Characters 0, 1 and 2 go to one field each, and the last field gets the rest. A
                // password "1234" shows 1, 2, 3 and 4, and any longer tail would all land in field
                // 3.
                editPassword[0].setText(mMesh.password.substring(0, 1));
                editPassword[1].setText(mMesh.password.substring(1, 2));
                editPassword[2].setText(mMesh.password.substring(2, 3));
                editPassword[3].setText(mMesh.password.substring(3));
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_confirm:
                showConfirmDialog();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void showConfirmDialog()
    {
        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.attention_title));
        confirm.setMessage(getString(R.string.message_change_password));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.setOnButtonClickListener(new BltcDialogConfirm
                .OnButtonClickListener()
        {
            @Override
            public void onPositiveButtonClick(View v)
            {
                // Puts the light service into idle mode before the data it works from is deleted.
                TelinkLightService.Instance().getAdapter().idleMode(true);
                clearAllData();
                StartBltcSelectBuildTypeActivity();
            }

            @Override
            public void onNegativeButtonClick(View v)
            {
                // Cancel leaves the stored data and this screen as they were.
                return;
            }
        });
        confirm.show();
    }

    private void clearAllData()
    {
        BltcLights bltcLights = BltcLights.getInstance();
        // Empties each in-memory singleton by removing index 0 until its size is zero. All three
        // lists are therefore empty before the database is wiped.
        while (bltcLights.size() > 0)
        {
            bltcLights.remove(0);
        }
        BltcGroups bltcGroups = BltcGroups.getInstance();
        while (bltcGroups.size() > 0)
        {
            bltcGroups.remove(0);
        }
        BltcTimers bltcTimers = BltcTimers.getInstance();
        while (bltcTimers.size() > 0)
        {
            bltcTimers.remove(0);
        }
        DatabaseController.getInstance().cleardDb();
    }

    private void StartBltcSelectBuildTypeActivity()
    {
        // Tags the launch with CALLER set to "setting".
        Intent intent = new Intent(this, BltcSelectBuildTypeActivity.class);
        intent.putExtra("CALLER", "setting");
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task. Back from
        // the build-type screen therefore cannot return to screens that showed the deleted mesh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
