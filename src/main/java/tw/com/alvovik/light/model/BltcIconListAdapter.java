package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.activity.BltcNewLightSelectActivity;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * Adapter for icon lists and grids: icons, names and checkbox states are parallel lists indexed by
 * position, and mSelected holds one selection flag per name.
 */
public class BltcIconListAdapter extends BaseAdapter
{
	private String TAG = getClass().getSimpleName();
	private Context mContext;
    private ArrayList<Integer> mIcons = new ArrayList<>();
    private ArrayList<String> mNames = new ArrayList<>();
    private ArrayList<Boolean> mChecked = new ArrayList<>();	// Checkbox state of each item
    private LayoutInflater mInflater;
    private boolean[] mSelected;	// Selection flags for GridViews
    private int mSelectedIcon;
	private ItemType itemtype;
	private boolean isAllChecked;
    /**
     * Selection modes:
     * noSelect: Items can not be selected.
     * singleSelect: Only one item can be selected.
     * multiSelect: Multiple items can be selected.
     */
    public enum SelectMode
    {
    	NO_SELECT,
    	SINGLE_SELECT,
    	MULTI_SELECT
    };

    /**
     * Item types, each selects the layout used for the items.
     */
    public enum ItemType
    {
        MAIN_ITEM,
        MAIN_ITEM_NO_CHECKBOX,
		GRID_ITEM,
        NEW_LIGHT_ADD,
    };
    
    // Whether items are selectable or not.
    private boolean mIsSelectedable = true;
    
    // Whether multiple selection is allowed.
    private boolean mIsMultiSelectable = false;

    /** @name Listener section.*/
    /**@{*/
    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners = new ArrayList<OnItemLongClickListener>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners = new ArrayList<OnItemClickListener>();
    /**@}*/
    
    /**
     * Listener for long click on single items.
     */
    public interface OnItemLongClickListener
    {
        /**
         * 当项目被长按.
         * @param position 项被被长选的位置.
         */
    	public void onItemLongClick(int position);
    }
    
    /**
     * Listener for click on single items.
     */
    public interface OnItemClickListener
    {
        /**
         * 当项目被点击.
         * @param position 项目被选中的位置.
         * @param v 被选中的项目视图.
         */
    	public void onItemClick(int position, View v);
    }
    
    /**
     * This constructor leaves mSelected null, so isSelected, getView and the click handler need
     * setData to run before any item is shown or clicked.
     */
    public BltcIconListAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
    
    /**
     * 构造方法
     * @param context 上下文
     * @param resIds 一列的资源ID
     * @param names 对应于资源ID的名称
     */
    public BltcIconListAdapter(Context context, Integer[] resIds, String[] names)
    {
    	mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // setData already allocates mSelected, so the two lines after it only replace it with
        // another all-false array of the same length.
        setData(resIds, names);
        mSelected = new boolean[names.length];
        Arrays.fill(mSelected, false);
    }
    
    /**
     * 设置要显示的项目
     * @param resIds 资源ID列表
     * @param names 资源ID对应的名称
     */
    public void setData(Integer[] resIds, String[] names)
    {
    	// Names and icons are rebuilt here but mChecked is kept, so checkbox states left from an
    	// earlier call stay matched to the new positions by index.
    	mIcons.clear();
    	mNames.clear();
    	// The loop is bounded by resIds, so names must hold at least as many entries; mSelected is
    	// sized by names, so the two lengths should match for flags to line up with items.
    	for (int i = 0; i < resIds.length; i++) {
    		mIcons.add(resIds[i]);
    		mNames.add(names[i]);
    	}
    	
        mSelected = new boolean[names.length];
        Arrays.fill(mSelected, false);
    }
    
    /**
     * Same as setData(resIds, names) but also replaces the checkbox states; checkeds must hold at
     * least as many entries as resIds.
     */
    public void setData(Integer[] resIds, String[] names, Boolean[] checkeds)
    {
    	mIcons.clear();
    	mNames.clear();
    	mChecked.clear();
    	for (int i = 0; i < resIds.length; i++) {
    		mIcons.add(resIds[i]);
    		mNames.add(names[i]);
    		mChecked.add(checkeds[i]);
    	}
    	
        // Every reload clears all selections, even for items that stay in the list.
        mSelected = new boolean[names.length];
        Arrays.fill(mSelected, false);
    }

    @Override
    public int getCount()
    {
        // The count is taken from names, so every other list must be at least this long or getView
        // fails on the last positions.
        return mNames.size();
    }

    @SuppressWarnings("unused")
	@Override
    public View getView (final int position, View convertView, ViewGroup parent)
    {
        View view;
		TextView itemText;
        ImageView itemImage;
        ImageView itemSwitchIcon;
        ImageView selectedIcon;
        RelativeLayout iconLayer, selectedLayer;
        CheckBox itemCheckbox;

        // 将位置放入固定类中, 监听器可以使用该信息.
        OnIconClickListener onIconClickListener = new OnIconClickListener(position);

       	// A null item type is treated like MAIN_ITEM for the layout, but the checkbox and switch
       	// wiring further down runs only for an explicit MAIN_ITEM.
       	if (itemtype == ItemType.MAIN_ITEM || itemtype == null)
		{
			// This compares references, so only a name that is the same String instance as the
			// "All" literal gets the home layout; an equal string built at run time falls through
			// to the list layout.
			if (mNames.get(position) == "All")
			{
				view = mInflater.inflate(R.layout.item_hep_icon_home, null);
			}
			else
			{
				if (mIcons.get(position) == R.drawable.switch_logo){
					view = mInflater.inflate(R.layout.item_hep_icon_switch, null);
					itemSwitchIcon = (ImageView) view.findViewById(R.id.switch_setting_icon);
				}
				else{
					view = mInflater.inflate(R.layout.item_hep_icon_list, null);
				}
				iconLayer = (RelativeLayout) view.findViewById(R.id.light_icon);
				iconLayer.setOnClickListener(onIconClickListener);
				iconLayer.setOnLongClickListener(onIconClickListener);
			}
		} else
		if (itemtype == ItemType.MAIN_ITEM_NO_CHECKBOX)
		{
			view = mInflater.inflate(R.layout.item_hep_new_light_no_checkbox, null);
		} else
		if (itemtype == ItemType.NEW_LIGHT_ADD) {
			view = mInflater.inflate(R.layout.item_hep_new_light_no_checkbox, null);
		}
		else
		{
			view = mInflater.inflate(R.layout.item_bltc_icon_list, null);
		}

        // 设置图标
        itemImage = (ImageView) view.findViewById(R.id.bltc_item_icon);
        // A failure to set the icon is logged and the row is still shown.
        try
        {
        	itemImage.setImageResource(mIcons.get(position));
        }
        catch (Exception ex)
        {
        	Log.d(TAG, ex.toString());
        }

        // 设置所选图标
        selectedIcon = (ImageView) view.findViewById(R.id.bltc_item_selected_mark);
		// The signal icon is shown in its own view
		if (mSelectedIcon == R.drawable.icon_signal) 
			selectedIcon = (ImageView) view.findViewById(R.id.item_icon_signal);
		// If mSelectedIcon was never set it stays 0, which setImageResource treats as no image.
		selectedIcon.setImageResource(mSelectedIcon);

        if(itemtype == ItemType.MAIN_ITEM)
        {
			if (mIcons.get(position) == R.drawable.switch_logo){

				itemSwitchIcon = (ImageView) view.findViewById(R.id.switch_setting_icon);
				itemSwitchIcon.setOnClickListener(onIconClickListener);
			}
			else{
				itemCheckbox = (CheckBox) view.findViewById(R.id.checkbox_icon);
				itemCheckbox.setOnClickListener(onIconClickListener);
				try
				{
					// Every call logs the checkbox state of all items, so each row costs work in
					// proportion to the list length.
					for (int i=0; i<mChecked.size(); i++){
						BltcDebug.DbgLog("HEPLog", "getView name: " + mNames.get(i) + ", check: " + mChecked.get(i));
					}
					// mChecked can be shorter than the names list when only the two-argument
					// setData was used; the resulting exception is caught and the box keeps its
					// layout default.
					itemCheckbox.setChecked(mChecked.get(position));
				}
				catch (Exception ex)
				{
					Log.d(TAG, ex.toString());
				}
			}
        }
        
        // 设为可选
        if (selectedIcon != null)
        {
        	if (mSelected[position] && mShowSelectedIcon)
        	{
        		selectedIcon.setVisibility(View.VISIBLE);
        		// The frame background is toggled only for layouts that have layout_selected_mark;
        		// grid items and the signal icon skip it.
        		if ((mSelectedIcon != R.drawable.icon_signal) && (itemtype != ItemType.GRID_ITEM))
        		{
					selectedLayer = (RelativeLayout) view.findViewById(R.id.layout_selected_mark);
					selectedLayer.setBackgroundResource(R.drawable.group_frame_block);
        		}
        	}
        	else
        	{
        		selectedIcon.setVisibility(View.INVISIBLE);
        		if ((mSelectedIcon != R.drawable.icon_signal) && (itemtype != ItemType.GRID_ITEM))
				{
					selectedLayer = (RelativeLayout) view.findViewById(R.id.layout_selected_mark);
					selectedLayer.setBackgroundResource(0);
				}
        	}
        }

        itemText = (TextView) view.findViewById(R.id.bltc_item_name);
        itemText.setText(mNames.get(position));

		view.setOnClickListener(onIconClickListener);
		view.setOnLongClickListener(onIconClickListener);
		
		// Runs on every row that is drawn; for NEW_LIGHT_ADD lists this pushes the all-checked
		// state each time.
		getAllSelect();
        return view;
    }
    
    /**
     * Set listener for long click on items.
     * @param listener Listener to add
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        mOnItemLongClickListeners.add(listener);
    }
    
    /**
     * Set listener for click on items.
     * @param listener Listener to add
     */
    public void setOnItemClickListeners(OnItemClickListener listener)
    {
    	mOnItemClickListeners.add(listener);
    }
    
    /**
     * Whether the Item in position 'position' is selected or not.
     * @param position the selected item
     * @return Whether selected or not.
     */
    public boolean isSelected(int position)
    {
        // An empty adapter answers false without touching mSelected; a non-empty one expects
        // position to be within mSelected.
        if(getCount() > 0)
        {
        	return mSelected[position];
        }
        else
        {
        	return false;
        }
    }

    /**
     * Set the selection mode.
     * @param sMode
     */
    public void setSelectedMode(SelectMode sMode)
    {
    	switch (sMode)
    	{
    		case MULTI_SELECT:
    			mIsSelectedable = true;
    			mIsMultiSelectable = true;
    			break;
    			
    		// NO_SELECT leaves mIsMultiSelectable as it was, so switching back to a selectable
    		// mode through this case alone keeps the earlier multi setting.
    		case NO_SELECT:
    			mIsSelectedable = false;
    			break;
    			
    		case SINGLE_SELECT:
    			mIsSelectedable = true;
    			mIsMultiSelectable = false;
    			break;
    			
    		default:
    			mIsSelectedable = false;
    			mIsMultiSelectable = true;
    			break;
    	}
    }
    
    /**
     * Set icon which will be shown when item is selected.
     * @param iconId the icon id.
     */
    public void setSelectedIcon(int iconId)
    {
    	mSelectedIcon = iconId;
    }
    
    private boolean mShowSelectedIcon = true;
    /**
     * Whether icon will be shown when item is selected.
     * @param isShow
     */
    public void setShowSelectedIcon(boolean isShow)
    {
    	mShowSelectedIcon = isShow;
    }
    
    /**
     * Implementation for the click and long click listeners.
     */
    private class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener
    {
        private int mPosition;	// This is the position of the clicked icon.

        /**
         * The position is fixed when the view is built, so a click always reports the row as it
         * was at that time.
         */
        public OnIconClickListener (int pos)
        {
            mPosition = pos;
        }

        @Override
        public void onClick(View v)
        {
        	// Mark the icon as selected or un-selected and update the GridView.
        	if (mIsSelectedable)
        	{
        		if (mIsMultiSelectable)
        		{	// Multi-selection.
        			mSelected[mPosition] = !mSelected[mPosition];
        		}
        		else
        		{	// Single selection.
        			// Single selection clears every flag first, so at most one item stays
        			// selected.
        			Arrays.fill(mSelected, false);
        			mSelected[mPosition] = true;
        		}

        		// Redraw happens only when selection is allowed; in NO_SELECT the flag is cleared
        		// without a redraw.
        		notifyDataSetChanged();
        	}
        	else
        	{	// Selection is not allowed, unselect this item.
        		mSelected[mPosition] = false;
        	}

        	if (mOnItemClickListeners.size() > 0)
        	{
        		for (OnItemClickListener listener : mOnItemClickListeners)
        		{	// Call all the added listeners.
        			listener.onItemClick(mPosition, v);
        		}
        	}
        }

		@Override
		public boolean onLongClick(View v)
		{
			if (mOnItemLongClickListeners.size() > 0)
			{
				for (OnItemLongClickListener listener : mOnItemLongClickListeners)
				{	// Call all the added listeners.
					listener.onItemLongClick(mPosition);
				}
				// Returning true consumes the long click only when a listener is registered, so
				// that no plain click follows.
				return true;
			}
			return false;
		}
	}

	@Override
	public Boolean getItem(int position) {
		// getItem returns the checkbox state, not the icon or name; it throws if only the
		// two-argument setData was used.
		return mChecked.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clearAllSelect()
    {
        Arrays.fill(mSelected, false);
    }
	
    public void setAllSelect()
    {
        Arrays.fill(mSelected, true);
    }

    public void getAllSelect()
    {
		int i;
    	if (itemtype == ItemType.NEW_LIGHT_ADD)
    	{
    		isAllChecked = true;
    		for (i=0; i<mSelected.length; i++)
    		{
    			if (!mSelected[i])
    				isAllChecked = false;
    		}
    		// This builds a new activity object with new instead of using a running one.
    		new BltcNewLightSelectActivity().setAllCheckBox(isAllChecked);
		}
    }

    public boolean getAllSelectLight()
	{
		// True for an empty adapter, since no flag is false.
		isAllChecked = true;
		for (int i=0; i<mSelected.length; i++){
			if (!mSelected[i]){
				isAllChecked = false;
				break;
			}
		}

		return isAllChecked;
	}

	public void setSelected(int index, boolean sel) {
		mSelected[index] = sel;
	}

	public void notifyDataSetChanged()
	{
		for (int i=0; i<mChecked.size(); i++){
			BltcDebug.DbgLog("HEPLog", "IconList name: " + mNames.get(i) + ", check: " + mChecked.get(i));
		}
		super.notifyDataSetChanged();
	}

	public void setItemType(ItemType itemType) {
		this.itemtype = itemType;

	}
	/**
	 * mSelected is not cleared or resized here, so it keeps its old length until the next setData.
	 */
	public void clearAll()
	{
		mNames.clear();
		mIcons.clear();
		mChecked.clear();
	}

	public String getItemName(int position) {
		return mNames.get(position);
	}
}
