/*
 * Lets the user choose what a switch controls: all lights, one lamp, or one group, as picked by
 * the "switch type" extra. It returns that choice to the caller as an activity result. The chosen
 * address lives in the static BltcSwitchSettingOptionActivity.selectedMeshAddress, which this
 * screen reads to preselect a list item and writes on each pick. Confirm returns RESULT_OK with
 * that address and the switch's meshAddress; cancel returns RESULT_CANCELED. When the app comes
 * back from the background, the screen is replaced by the switch title page.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.SelectedTargetAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

/**
 * Switch setting activity
 */
public class BltcSwitchSettingActivity extends Activity implements View.OnClickListener {

    private SelectedTargetAdapter selectedTargetAdapter;
    private ImageView imageBack;
    private RelativeLayout all_setting;
    private RelativeLayout layout_list;
    private ListView list_setting;
    private TextView setting_txv;
    private BltcTwoButtonBar bltcTwoButtonBar;

    private int meshAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_setting);

        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        all_setting = (RelativeLayout) findViewById(R.id.all_setting);
        layout_list = (RelativeLayout) findViewById(R.id.layout_list);
        list_setting = (ListView) findViewById(R.id.list_setting);
        setting_txv = (TextView) findViewById(R.id.setting_txv);

        bltcTwoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_switch_setting);
        // The right button cancels and the left confirms, matching clickRight and clickLeft below.
        bltcTwoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        bltcTwoButtonBar.setLeftButtonName(getString(R.string.button_confirm));


        // 德文介面使用另外的按鈕字體大小
        Locale locale = Locale.getDefault();
        // Only the language code is compared, so every German region gets the smaller size.
        if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            bltcTwoButtonBar.setTextSize(17f);
        }

        bltcTwoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                isConfirm(true);
            }

            @Override
            public void clickRight() {
                isConfirm(false);
            }
        });
        // A missing extra means 0, the all-lights case. Any value other than 0, 1 or 2 matches no
        // case, so none of the list or all-lights views are set up.
        int switch_choice = getIntent().getIntExtra("switch type", 0);

        switch (switch_choice) {
            case 0: //所有燈
                // 0xFFFF is the value stored for the all-lights case. The confirm bar shows at
                // once because there is nothing to pick.
                BltcSwitchSettingOptionActivity.selectedMeshAddress = 0xFF_FF;
                // runOnUiThread runs the action right away when called on the UI thread, as
                // onCreate is, so the views are set before the screen appears.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        all_setting.setVisibility(View.VISIBLE);
                        layout_list.setVisibility(View.GONE);
                        setting_txv.setText(getString(R.string.light_switch_all_setting));
                        bltcTwoButtonBar.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 1: //燈泡
                selectedTargetAdapter = new SelectedTargetAdapter(this, 0x01);
                selectedTargetAdapter.setOnItemClickListeners(new BltcIconListAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(int position, View view) {
                        // The confirm bar appears only after the user taps an item.
                        bltcTwoButtonBar.setVisibility(View.VISIBLE);
                        BltcSwitchSettingOptionActivity.selectedMeshAddress = selectedTargetAdapter.getSelectedAddress();
                        BltcDebug.DbgLog("HEPLog", "selectedMeshAddress: " + BltcSwitchSettingOptionActivity.selectedMeshAddress);
                    }
                });
                // 讀取已設定好的 MeshAddress
                if (BltcSwitchSettingOptionActivity.selectedMeshAddress != 0
                        && BltcSwitchSettingOptionActivity.selectedMeshAddress < 0x100) {
                    // The stored pick is preselected only when it is non-zero and below 0x100,
                    // that is 1 to 255. Otherwise currentMeshAddress is used if it is below 0x100,
                    // with no non-zero check. Example: after an all-lights pick the stored value
                    // is 0xFFFF, which fails the test, so a currentMeshAddress of 5 would be
                    // preselected.
                    selectedTargetAdapter.setSelect(BltcSwitchSettingOptionActivity.selectedMeshAddress);
                } else if (BltcSwitchSettingOptionActivity.currentMeshAddress < 0x100) {
                    selectedTargetAdapter.setSelect(BltcSwitchSettingOptionActivity.currentMeshAddress);
                }

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        all_setting.setVisibility(View.GONE);
                        layout_list.setVisibility(View.VISIBLE);
                        list_setting.setAdapter(selectedTargetAdapter);
                        setting_txv.setText(getString(R.string.light_switch_lamp_setting));
                        // The bar stays hidden even when an item is preselected; the user must tap
                        // an item to confirm.
                        bltcTwoButtonBar.setVisibility(View.INVISIBLE);
                    }
                });

                break;
            case 2: //羣組
                selectedTargetAdapter = new SelectedTargetAdapter(this, 0x00);
                selectedTargetAdapter.setOnItemClickListeners(new BltcIconListAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(int position, View view) {
                        bltcTwoButtonBar.setVisibility(View.VISIBLE);
                        BltcSwitchSettingOptionActivity.selectedMeshAddress = selectedTargetAdapter.getSelectedAddress();
                        BltcDebug.DbgLog("HEPLog", "selectedMeshAddress: " + BltcSwitchSettingOptionActivity.selectedMeshAddress);
                    }
                });
                // 讀取已設定好的 MeshAddress
                if (BltcSwitchSettingOptionActivity.selectedMeshAddress != 0
                        && BltcSwitchSettingOptionActivity.selectedMeshAddress > 0x1F_40) {
                    // Group addresses here must be above 0x1F40 (8000). A stored lamp address such
                    // as 5 fails this test, so currentMeshAddress is tried instead.
                    selectedTargetAdapter.setSelect(BltcSwitchSettingOptionActivity.selectedMeshAddress);
                } else if (BltcSwitchSettingOptionActivity.currentMeshAddress > 0x1F_40) {
                    selectedTargetAdapter.setSelect(BltcSwitchSettingOptionActivity.currentMeshAddress);
                }

                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        all_setting.setVisibility(View.GONE);
                        layout_list.setVisibility(View.VISIBLE);
                        list_setting.setAdapter(selectedTargetAdapter);
                        setting_txv.setText(getString(R.string.light_switch_group_setting));
                        bltcTwoButtonBar.setVisibility(View.INVISIBLE);
                    }
                });

                break;

        }

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before redirecting, so the title page opens only once per return from
        // the background. The switch's meshAddress is passed along, and this screen finishes.
        if (TelinkLightApplication.isBackstage) {
            TelinkLightApplication.isBackstage = false;
            Intent intent = new Intent(this, BltcSwitchTitlePageActivity.class);
            intent.putExtra("meshAddress", meshAddress);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        }
    }

    /**
     * @param isConfirm If confirm, set the result of intent.result ok, otherwise cancel
     */
    private void isConfirm(boolean isConfirm) {
        // The launching intent is reused as the result data, so the caller also gets back the
        // extras it sent, such as the switch type.
        Intent intent = getIntent();
        intent.putExtra("meshAddress", meshAddress);
        BltcDebug.DbgLog("HEPLog", "selectedMeshAddress: " + BltcSwitchSettingOptionActivity.selectedMeshAddress + " , isConfirm: " + isConfirm);
        if (isConfirm) {
            // The address sent back is whatever the static field holds at confirm time, set by the
            // all-lights case or by the last item tap.
            intent.putExtra("switch selected meshAddress", BltcSwitchSettingOptionActivity.selectedMeshAddress);
            setResult(RESULT_OK, intent);
        } else {
            // A cancel result carries no data intent, so the caller gets neither address.
            setResult(RESULT_CANCELED);
        }
        finish();
    }


}
