/*
 * Backs a list of checkbox rows, one per string, and keeps each row's checked state in a parallel
 * array so that recycled views show the right state. Each change is written to that array first
 * and then passed, with the row position, to the optional listener.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tw.com.alvovik.light.R;

public class BltcCheckListAdapter extends ArrayAdapter {

    private Context mContext;
    private String name[];
    private boolean checked[];
    private int layoutId = R.layout.item_bltc_check_list;
    private OnItemCheckChangedListener mListener;
    private LayoutInflater inflater;

    public BltcCheckListAdapter(Context context, Object[] objects) {
        super(context, R.layout.item_bltc_check_list, objects);
        mContext = context;
        // objects must actually be a String[], or this cast throws a ClassCastException.
        name = (String[]) objects;
        // Every row starts unchecked.
        checked = new boolean[objects.length];
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            view = inflater.inflate(layoutId, null);
        } else {
            view = convertView;
        }
        // The row layout must contain a view with the id check_box.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
        checkBox.setText(name[position]);
        // The old listener is removed before the stored state is applied, so a recycled row cannot
        // report its old position.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked[position]);
        checkBox.setOnCheckedChangeListener(new ItemCheckChanged(position));
        return view;
    }

    private class ItemCheckChanged implements CompoundButton.OnCheckedChangeListener {
        private int position;


        ItemCheckChanged(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // This array is what getView reads back when the row is shown again.
            checked[position] = isChecked;
            if(mListener !=null){
                mListener.onItemCheckChanged(position,isChecked);
            }
        }


    }

    public interface  OnItemCheckChangedListener{
        void  onItemCheckChanged(int position, boolean isChecked);
    }
    /**
     * A null listener is allowed; check changes are still recorded in the array.
     */
    public void  setListener(OnItemCheckChangedListener listener){
        this.mListener=listener;
    }
}
