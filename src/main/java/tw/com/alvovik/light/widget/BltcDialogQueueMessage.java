/*
 * Shows a series of one-button messages in a single dialog, taken in order from a FIFO queue of
 * title, message and button label. offer only adds to the queue; show fills the views from the
 * head of the queue when the dialog is not yet visible, and each button press loads the next entry
 * or dismisses once the queue is empty. Entries offered while the dialog is showing appear after
 * the current one without reopening it.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcDialogQueueMessage extends Dialog implements View.OnClickListener {

    private Context mContext;

    private Button mButtonPostive;

    private TextView mTitle;
    private TextView mMessage;

    private BltcDialogMessage.OnButtonClickListener mListener = null;

    /**
     * Pending messages, oldest first; the entry on screen has already been removed from the queue.
     */
    private Queue<DataSet> mQueueDataSet = new LinkedList<>();

    private class DataSet {
        String title;
        String message;
        String buttonName;
    }

    public BltcDialogQueueMessage(Context context) {
        super(context);
        init(context);
    }
    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_message);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);

        mButtonPostive.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        // Starting label, replaced by the buttonName of each entry that poll shows.
        mButtonPostive.setText(BltcUtil.getStringResource(R.string.button_confirm));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.dialog_bltc_button_positive:
                // An empty queue means the last message is on screen, so the press closes the
                // dialog; otherwise the next entry replaces the current one in place.
                if (mQueueDataSet.isEmpty()) {
                    dismiss();
                } else {
                    poll();
                }
                break;
        };
    }

    public void offer(String mTitle, String mMessage, String mButtonName) {

        DataSet dataSet = new DataSet();
        dataSet.title = mTitle;
        dataSet.message = mMessage;
        dataSet.buttonName = mButtonName;
        mQueueDataSet.offer(dataSet);
    }

    /**
     * Does nothing on an empty queue, leaving the previous texts in the views.
     */
    private void poll() {

        if (mQueueDataSet.isEmpty()) {
            return;
        } else {
            DataSet dataSet = mQueueDataSet.poll();
            mTitle.setText(dataSet.title);
            mMessage.setText(dataSet.message);
            mButtonPostive.setText(dataSet.buttonName);
        }
    }

    @Override
    public void show() {

        // The guard keeps a second show call from using up an entry while visible. Example: offer
        // A and B, then show displays A; the first press shows B and the second press dismisses.
        if (!isShowing()) {
            poll();
            super.show();
        }
    }

}
