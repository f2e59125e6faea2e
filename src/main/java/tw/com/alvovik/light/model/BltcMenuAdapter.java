/*
 * Adapts an array of menu strings to list rows: each row is inflated from a bottom-bordered text
 * layout, or from a framed text layout once setItemType has chosen FRAME, and its text1 view shows
 * the string at that position.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcMenuAdapter extends ArrayAdapter {
    private Context mContext;
    private String[] menuItem;

    public enum MenuItemType{GENERAL, FRAME};
    private MenuItemType menuItemType;

    private int layoutId = R.layout.item_text_bottom_border;

    private LayoutInflater inflater;

    public BltcMenuAdapter(Context context, Object[] objects) {
        super(context, R.layout.item_text_bottom_border, objects);
        mContext = context;
        // The cast needs the caller to pass a real String array; any other array type fails here
        // with ClassCastException.
        menuItem = (String[])objects;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if( v == null ) {
            v = inflater.inflate(layoutId, null);
        }

        // replace frame layout
        if( menuItemType == MenuItemType.FRAME ) {
            // In frame mode a new frame row is inflated on every call, so a recycled convertView
            // is never reused.
            v = inflater.inflate( R.layout.item_text_frame, null );
        }

        TextView tvMenuText = (TextView)v.findViewById( R.id.text1 );
        tvMenuText.setText( menuItem[position]);

        return v;
    }

    public void setItemType( MenuItemType t) {
        menuItemType = t;
    }

}
