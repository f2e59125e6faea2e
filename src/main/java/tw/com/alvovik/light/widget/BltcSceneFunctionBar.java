/*
 * Draws a row of up to five scene slots plus an add slot, fills them from a list of scene names,
 * and passes taps and long presses on the icons to the registered listeners as a name.
 * setSceneNames copies the names, moves the night scene name to the front and redraws;
 * setSelectedName redraws with the matching slots highlighted. Each redraw goes through
 * updateScenesName, which uses the name count to choose whether the add slot or the fifth scene
 * slot is shown. Click handling reads the same mNames array by slot index, so each icon reports
 * the name drawn in its slot.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcSceneFunctionBar extends LinearLayout implements View.OnClickListener , View.OnLongClickListener{

    /**
     * Slot indexes shared by imageViews, textViews and layouts; SCENE_ADD has an icon and a layout
     * but no text view.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE   = 1;
    private static final int SCENE_TWO   = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR  = 4;
    private static final int SCENE_ADD   = 5;
    /**
     * Cap on drawn names; updateScenesName uses an equal local limit, and setSelectClear loops
     * over this many text views.
     */
    public  static final int MAX_SCENE_COUNT = 5;

    /**
     * Static and reassigned from a string resource by each instance's init, so all bars share one
     * value.
     */
    public static String SCENE_NAME_NIGHT;
    /**
     * Passed to listeners in place of a scene name when the add icon is clicked or long-pressed.
     */
    public static final String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene";

    private ImageView               imageViews          [] = new ImageView   [6];
    private TextView                textViews           [] = new TextView    [5];
    /**
     * Names in slot order after the night swap; it is null until setSceneNames runs, and both
     * redraw and click handling check for that.
     */
    private String                  mNames              [] ;
    /**
     * Compared with each name by equals, so every slot holding the same name is highlighted.
     */
    private String                  selectedName            ;
    private RelativeLayout          layouts             [] = new RelativeLayout[6];
    private ArrayList<OnSceneClickListener> mListeners      = new ArrayList<>();
    /**
     * When false, taps are ignored and long presses return false.
     */
    private boolean                 enableClick             = true          ;
    private Context                 mContext                                ;

    // consturctors
    public BltcSceneFunctionBar(Context context) {
        super(context);
        init(context);
    }

    public BltcSceneFunctionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcSceneFunctionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // methods of self-defined view
    private void init(Context context){
        mContext = context;

        // inflate attaches the layout to this bar, so the findViewById calls below search its own
        // children.
        inflate(context, R.layout.widget_scene_function_bar, this);

        imageViews[SCENE_NIGHT] = (ImageView)this.findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE  ] = (ImageView)this.findViewById(R.id.icon_scene_1    );
        imageViews[SCENE_TWO  ] = (ImageView)this.findViewById(R.id.icon_scene_2    );
        imageViews[SCENE_THREE] = (ImageView)this.findViewById(R.id.icon_scene_3    );
        imageViews[SCENE_FOUR ] = (ImageView)this.findViewById(R.id.icon_scene_4    );
        imageViews[SCENE_ADD  ] = (ImageView)this.findViewById(R.id.icon_scene_add  );

        // The bound SCENE_ADD covers all six icons, including the add icon.
        for(int i = 0 ; i<= SCENE_ADD; i++){
            imageViews[i].setOnClickListener(this);
            imageViews[i].setOnLongClickListener(this);
        }

        textViews[SCENE_NIGHT] = (TextView)this.findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE  ] = (TextView)this.findViewById(R.id.text_scene_name_1    );
        textViews[SCENE_TWO  ] = (TextView)this.findViewById(R.id.text_scene_name_2    );
        textViews[SCENE_THREE] = (TextView)this.findViewById(R.id.text_scene_name_3    );
        textViews[SCENE_FOUR ] = (TextView)this.findViewById(R.id.text_scene_name_4    );

        layouts[SCENE_NIGHT] = (RelativeLayout)findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE  ] = (RelativeLayout)findViewById(R.id.layout_scene_1    );
        layouts[SCENE_TWO  ] = (RelativeLayout)findViewById(R.id.layout_scene_2    );
        layouts[SCENE_THREE] = (RelativeLayout)findViewById(R.id.layout_scene_3    );
        layouts[SCENE_FOUR ] = (RelativeLayout)findViewById(R.id.layout_scene_4    );
        layouts[SCENE_ADD  ] = (RelativeLayout)findViewById(R.id.layout_scene_add  );

        // Must be set before any redraw or setSceneNames call, since both compare names with it.
        SCENE_NAME_NIGHT = BltcUtil.getStringResource(R.string.scene_name_night);

        // mNames is still null here, so this only hides the scene slots.
        updateScenesName();
    }

    // methods for external interface
    /**
     *
     * Fill scene names to scene layouts. Note that the icon and text will only be shown
     * if at least one scene name is in the scene names list.
     *
     * @param names An scene name data set
     */
    public void setSceneNames(ArrayList<String> names){
        // Copies into a new array, so later changes to the caller's list are not shown until this
        // is called again.
        this.mNames = names.toArray(new String[names.size()]);

        // if the scene names data set empty, only refresh the display
        int len = mNames.length;
        if(len == 0){
            this.updateScenesName();
            return;
        }

        // exchange the name and position in icon row if night scene name
        // move to position other than 0;
        if( !mNames[0].equals(SCENE_NAME_NIGHT)){
            // Example: [A, B, Night, C] becomes [Night, B, A, C]. Only the first match is moved,
            // and without a night name the order is unchanged.
            for(int i = 0; i<mNames.length; i++){
                if(mNames[i].equals(SCENE_NAME_NIGHT)){
                    String temp = mNames[0];
                    mNames[0] = mNames[i];
                    mNames[i]= temp;
                    break;
                }
            }
        }

        this.updateScenesName();
    }

    // methods for internal use
    private void updateScenesName(){
        // Slots one to three become INVISIBLE and keep their space, while slot four becomes GONE.
        // The add slot is not reset here, so it keeps its last state when there are no names.
        layouts[SCENE_NIGHT].setVisibility(View.INVISIBLE);
        layouts[SCENE_ONE  ].setVisibility(View.INVISIBLE);
        layouts[SCENE_TWO  ].setVisibility(View.INVISIBLE);
        layouts[SCENE_THREE].setVisibility(View.INVISIBLE);
        layouts[SCENE_FOUR ].setVisibility(View.GONE);
        if(null == mNames){
            return;
        }
        // do nothing if scene name data set empty
        int len = mNames.length;
        if(len == 0){
            return;
        }

        // Names past the fifth are neither drawn nor clickable.
        int maxSceneCount = 5;
        if (len >= maxSceneCount){
            len = maxSceneCount;
        }

        /** show the scene names in the layouts
         *  Note that the layout of night scene uses different set of view
         */
        for(int i = 0; i< len; i++){
            // The icon is chosen by name, not by slot. The night drawables are used wherever the
            // night name sits, and slot 0 gets a plain scene icon if no night name was given.
            if(mNames[i].equals(SCENE_NAME_NIGHT)){
                if(mNames[i].equals(selectedName)){
                    imageViews[i].setImageResource(R.drawable.icon_night_on);
                    textViews[i].setTextColor(getResources().getColor(R.color.yellow));
                }else{
                    imageViews[i].setImageResource(R.drawable.icon_night_off);
                    textViews[i].setTextColor( getResources().getColor(R.color.white));
                }
            } else{
                if( mNames[i].equals(selectedName)){
                    imageViews[i].setImageResource(R.drawable.icon_scene_on);
                    textViews[i].setTextColor(getResources().getColor(R.color.yellow));
                }else{
                    imageViews[i].setImageResource(R.drawable.icon_scene_off);
                    textViews[i].setTextColor( getResources().getColor(R.color.white));
                }
            }
            layouts[i].setVisibility(View.VISIBLE);
            imageViews[i].setEnabled(true);
            textViews[i].setText(mNames[i]);
            textViews[i].setVisibility(View.VISIBLE);
        }
        // Five names fill every scene slot and hide the add slot. Example: three names show the
        // night slot and slots one and two, leave slot three invisible, hide slot four and show
        // the add slot.
        if(len >= maxSceneCount){
            layouts[SCENE_ADD] .setVisibility(View.GONE);
            layouts[SCENE_FOUR].setVisibility(View.VISIBLE);
        }else{
            layouts[SCENE_ADD ]   .setVisibility(View.VISIBLE);
            layouts[SCENE_FOUR ].setVisibility(View.GONE);
            // This also undoes any earlier setAddSceneVisibility call that hid the add icon.
            imageViews[SCENE_ADD].setVisibility(View.VISIBLE);
        }
        for(int i = len+1; i <=4; i++){
        }
    }

    private void setSceneIconSelected(int index){
        imageViews[0].setImageResource(R.drawable.icon_night_off);
        imageViews[1].setImageResource(R.drawable.icon_scene_off);
        imageViews[2].setImageResource(R.drawable.icon_scene_off);
        imageViews[3].setImageResource(R.drawable.icon_scene_off);
        imageViews[4].setImageResource(R.drawable.icon_scene_off);
        if(index == 0){
            imageViews[0].setImageResource(R.drawable.icon_night_on);
        }else if(index >= 1 && index <=4){
            imageViews[index].setImageResource(R.drawable.icon_scene_on);
        }
    }

    @Override
    public void onClick(View v) {
        if (!enableClick){
            return;
        }
        // Stays null when the tapped slot has no stored name, and then no listener is called.
        String clickedName = null;
        switch(v.getId()){
            case R.id.icon_scene_night:
                clickedName = (mNames != null && mNames.length >0)?
                        mNames[0] : null;
                break;
            case R.id.icon_scene_1:
                clickedName = (mNames != null && mNames.length >1)?
                        mNames[1] : null;
                break;
            case R.id.icon_scene_2:
                clickedName = (mNames != null && mNames.length >2)?
                        mNames[2] : null;
                break;
            case R.id.icon_scene_3:
                clickedName = (mNames != null && mNames.length >3)?
                        mNames[3] : null;
                break;
            case R.id.icon_scene_4:
                clickedName = (mNames != null && mNames.length >4)?
                        mNames[4] : null;
                break;
            case R.id.icon_scene_add:
                clickedName = SCENE_NAME_ADD_SCENE;
                break;
        }

        if(clickedName != null){
            for(OnSceneClickListener listener: mListeners){
                listener.onSceneClick(clickedName);
            }
        }

    }
    /**
     * Returns true only when a name was dispatched; otherwise the long press is left unconsumed
     * for the framework.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!enableClick){
            return  false;
        }
        String longClickedName = null;
        switch(v.getId()){
            case R.id.icon_scene_night:
                longClickedName = (mNames != null && mNames.length >0)?
                        mNames[0] : null;
                break;
            case R.id.icon_scene_1:
               longClickedName = (mNames != null && mNames.length >1)?
                        mNames[1] : null;
                break;
            case R.id.icon_scene_2:
                longClickedName = (mNames != null && mNames.length >2)?
                        mNames[2] : null;
                break;
            case R.id.icon_scene_3:
                longClickedName = (mNames != null && mNames.length >3)?
                        mNames[3] : null;
                break;
            case R.id.icon_scene_4:
                longClickedName = (mNames != null && mNames.length >4)?
                        mNames[4] : null;
                break;
            case R.id.icon_scene_add:
                longClickedName = SCENE_NAME_ADD_SCENE;
                break;
        }

        if(longClickedName != null){
            for(OnSceneClickListener listener: mListeners){
                listener.onSceneLongClick(longClickedName);
            }
            return true;
        }
        return false;
    }

    // interfaces for external use
    public interface OnSceneClickListener{
        void onSceneClick(String sceneName);
        void onSceneLongClick(String sceneName);
    }

    /**
     * Appends rather than replaces, so registering the same listener twice gives it two callbacks
     * per event.
     */
    public void setOnSceneClickListener(OnSceneClickListener listener){
        mListeners.add(listener);
    }

    public void setEnableClick(boolean enableClick){
       this.enableClick = enableClick;
    }

    /**
     * Redraws at once, so matching slots turn yellow and the others white.
     */
    public void setSelectedName(String  selectedName){
        this.selectedName = selectedName;
        this.updateScenesName();
    }

    public String getSelectedName(){
        return this.selectedName;
    }

    /**
     * Changes only the add image, not its layout, and the next redraw with fewer than five names
     * makes it visible again.
     */
    public void setAddSceneVisibility(int visibility){
        imageViews[SCENE_ADD].setVisibility(visibility);
    }

    /**
     * All six slots become GONE; a later redraw brings slots back only when at least one name is
     * stored.
     */
    public void setSceneClear(){
        layouts[SCENE_NIGHT ].setVisibility(View.GONE);
        layouts[SCENE_ONE   ].setVisibility(View.GONE);
        layouts[SCENE_TWO   ].setVisibility(View.GONE);
        layouts[SCENE_THREE ].setVisibility(View.GONE);
        layouts[SCENE_FOUR ].setVisibility(View.GONE);
        layouts[SCENE_ADD ].setVisibility(View.GONE);
    }

    /**
     * Resets icons and text colours without clearing selectedName, so the next redraw highlights
     * the selected slot again.
     */
    public void setSelectClear(){
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_off);
        imageViews[SCENE_ONE  ].setImageResource(R.drawable.icon_scene_off);
        imageViews[SCENE_TWO  ].setImageResource(R.drawable.icon_scene_off);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_off);
        imageViews[SCENE_FOUR ].setImageResource(R.drawable.icon_scene_off);

        for(int i = 0; i < MAX_SCENE_COUNT; i++) {
            textViews[i].setTextColor(getResources().getColor(R.color.white));
        }
    }
}
