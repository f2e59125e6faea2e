/*
 * Shows a horizontal RecyclerView of exactly five equal-width scene slots. The first is a night
 * slot, then three scene slots, and the last slot holds either an add icon or a fifth scene. The
 * inner adapter keeps a fixed five-entry array. setSceneNames writes names into it from the front,
 * fills the rest with a marker that is drawn as an empty gap, and redraws. Tapping an item only
 * logs its position.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcSceneRecyclerBar extends RelativeLayout {
    private String                  TAG                     = this.getClass().getSimpleName() ;
    private BltcSceneRecyclerBarAdapter mAdapter                ;
    private Context                 mContext                ;
    private ImageView               mImageAddScene          ;
    private int                     mItemWidthInPixels      ;
    private RecyclerView.LayoutManager mLayoutManager       ;
    private int                     mParentWidthInPixels    ;
    private RecyclerView            mRecyclerView           ;
    /**
     * Markers for empty middle slots and for the add slot; binding recognises them by equals.
     */
    private final String            sceneDummy              = "SCENE_DUMMY"                   ;
    private final String            sceneAdd                = "SCENE_ADD"                     ;
    /**
     * Field initializers run after the RelativeLayout constructor returns and before init, so this
     * value is ready when init builds the adapter.
     */
    private final String            sceneNight              = getResources().getString(R.string.scene_name_night) ;
    /**
     * Fixes both the adapter's slot count and the divisor for item width.
     */
    private final int               mColumnCount            = 5;

    public BltcSceneRecyclerBar(Context context) {
        super(context);
        init(context);
    }

    public BltcSceneRecyclerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BltcSceneRecyclerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){

        mContext = context;

        View parent = inflate(mContext, R.layout.widget_scene_recycler_bar, this);

        mRecyclerView = (RecyclerView)findViewById(R.id.recycle_scene);

        mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with only the night name, giving night, three gaps and the add slot.
        mAdapter = new BltcSceneRecyclerBarAdapter(new String [] {sceneNight});
        mRecyclerView.setAdapter(mAdapter);

        mImageAddScene = (ImageView) parent.findViewById(R.id.image_add_scene);
        // The separate add image is hidden, because the last list item shows the plus icon
        // instead.
        mImageAddScene.setVisibility(GONE);
    }

    public void setSceneNames(String [] names){
        mAdapter.setData(names);
    }

    private class BltcSceneRecyclerBarAdapter extends RecyclerView.Adapter<BltcSceneRecyclerBarAdapter.ViewHolder>{
        private String   TAG        = this.getClass().getSimpleName() ;
        /**
         * Always five entries, so getItemCount never changes.
         */
        private String[] sceneNames = new String [mColumnCount]       ;

        public BltcSceneRecyclerBarAdapter(String[] scenes){
            sceneNames[0] = BltcSceneRecyclerBar.this.sceneNight;
            for(int i = 1 ; i<mColumnCount -1; i++){
                sceneNames[i] = sceneDummy;
            }
            sceneNames[mColumnCount -1] = sceneAdd;

            setData(scenes);
        }

        /**
         * Example: {Night, A} gives [Night, A, dummy, dummy, add]. Five names fill every slot with
         * no add marker, and an empty array turns slots 0–3 into dummies. data must hold at most
         * five names, since a sixth would index past the array.
         */
        public void setData(String[] data){
            int pos;
            for(pos = 0; pos < data.length; pos++){
                sceneNames[pos] = data[pos];
            }
            for(; pos < mColumnCount -1; pos++){
                sceneNames[pos] = sceneDummy;
            }
            // True only when at most four names were given, because pos then ends on the last
            // index.
            if( (mColumnCount-1) == pos ) {
                sceneNames[pos] = sceneAdd;
            }

            notifyDataSetChanged();
        }

        // item UI creation
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scene_recycler_bar, parent, false);

            // Sizes are read when each holder is created and never updated afterwards. Example: a
            // list 1080 pixels wide gives items 216 pixels wide.
            int parentHeightInPixels = parent.getMeasuredHeight();
            int parentWidthInPixels  = parent.getMeasuredWidth();

            int itemHeightInPixels = parentHeightInPixels;
            int itemWidthInPixels  = parentWidthInPixels/mColumnCount;

            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidthInPixels, itemHeightInPixels));

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BltcSceneRecyclerBarAdapter.ViewHolder holder, int position) {
            Log.d(TAG, "Element " + position + " set.");

            // Every branch sets visibility again, because a recycled holder may still carry the
            // state of another position.
            if(position == 0){
                holder.imageView.setImageResource(R.drawable.icon_night_off);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.textView.setText(sceneNames[position]);
                holder.textView.setVisibility(View.VISIBLE);
            }else if(position < (mColumnCount -1)){
                holder.imageView.setImageResource(R.drawable.icon_scene_off);
                holder.textView.setText(sceneNames[position]);
                if(sceneNames[position].equals(sceneDummy)){
                    // INVISIBLE keeps the item's full width, so a dummy shows as an empty gap and
                    // later slots stay in place.
                    holder.imageView.setVisibility(View.INVISIBLE);
                    holder.textView.setVisibility(View.INVISIBLE);
                }else{
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.textView.setVisibility(View.VISIBLE);
                }
            }else if (position == (mColumnCount -1)){
                // For the add marker the last slot shows the plus icon and no text; otherwise it
                // shows a scene icon and name.
                holder.imageView.setVisibility(View.VISIBLE);
                if(sceneNames[position].equals(sceneAdd)){
                    holder.imageView.setImageResource(R.drawable.icon_plus);
                    holder.textView.setVisibility(View.GONE);
                }else{
                    holder.imageView.setImageResource(R.drawable.icon_scene_off);
                    holder.textView.setText(sceneNames[position]);
                    holder.textView.setVisibility(View.VISIBLE);

                }
            }

        }

        @Override
        public int getItemCount() {
            return sceneNames.length;
        }

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder)
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView textView;

            public ViewHolder(View view) {
                super(view);
                // Define click listener for the ViewHolder's View.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only logs; no click is passed outside the adapter.
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    }
                });
                imageView = (ImageView)view.findViewById(R.id.image_scene_icon);
                textView  = (TextView )view.findViewById(R.id.text_scene_name );
            }

        }
    }
}
