/*
 * Inflates a bar with a left and a right button and forwards taps to one listener as clickLeft or
 * clickRight. Callers can also set each button's text and the text size of both buttons.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tw.com.alvovik.light.R;

public class BltcTwoButtonBar extends LinearLayout implements View.OnClickListener{

    private Button mButtonLeft ;
    private Button mButtonRight;
    private Context mContext   ;

    /**
     * Only one listener is held; a new call replaces it, and with none set, taps do nothing.
     */
    private OnTwoButtonClickListener mListener = null;

    public BltcTwoButtonBar(Context context) {
        super(context);
        init(context);
    }

    public BltcTwoButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcTwoButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        inflate(context, R.layout.widget_two_button_bar, this);

        mButtonLeft  = (Button)findViewById(R.id.button_raduis_left);
        mButtonRight = (Button)findViewById(R.id.button_raduis_right);

        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    public void setLeftButtonName(String name){
        mButtonLeft.setText(name);
    }

    public void setRightButtonName(String name){
        mButtonRight.setText(name);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        switch(v.getId()) {
            case R.id.button_raduis_left:
                if(mListener != null) {
                    mListener.clickLeft();
                }
                break;
            case R.id.button_raduis_right:
                if(mListener != null) {
                    mListener.clickRight();
                }
                break;
        }
    }

    public void setOnTwoButtonClickListener(OnTwoButtonClickListener listener){
        mListener = listener;
    }

    /**
     * setTextSize(float) takes scaled pixels, and both buttons get the same size.
     */
    public void setTextSize(float size){
        mButtonLeft.setTextSize(size);
        mButtonRight.setTextSize(size);
    }

    public interface OnTwoButtonClickListener{
        public void clickLeft();
        public void clickRight();
    }
}
