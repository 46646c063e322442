/*
 * Shows a grid of scene thumbnails and keeps one selected position, which is marked by an overlay
 * on that cell. The column count comes from two XML attributes, with defaults of four for phones
 * and five for tablets. It is chosen once, at construction, depending on whether the app runs on a
 * phone. setScenes supplies the list and the starting selection that the adapter binds from.
 * Tapping a different cell moves the selection, rebinds the old and new cells, and passes that
 * cell's segment to the pick listener.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.List;

public class SceneSelectionPickerView extends RecyclerView {
	private List<SceneSelection> mScenes;
	private ScenePickerAdapter mAdapter;
	private int mSelectedPosition;
	/**
	 * Remembers the previous selection while a tap moves it; it stays -1 until the first change.
	 */
	private int mOldSelectedPosition = -1;
	private int mNumberOfColumnsPhone;
	private int mNumberOfColumnsTablet;
	
	private OnScenePickListener mListener;
	
	public SceneSelectionPickerView(Context context) {
		this(context, null, 0);
	}
	
	public SceneSelectionPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SceneSelectionPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Called only from init, so the column count is fixed once the layout manager is created.
	 */
	private int getNumberOfColumns() {
		if (AppSettings.getInstance().isPhone()) {
			// Phone layout
			return mNumberOfColumnsPhone;
		} else {
			// Tablet layout
			return mNumberOfColumnsTablet;
		}
	}
	
	private void init(Context context, AttributeSet attrs) {
		// Default column counts
		mNumberOfColumnsPhone = 4;
		mNumberOfColumnsTablet = 5;
		
		// Custom XML attribute overrides
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SceneSelectionPickerView);
			try {
				// Indexes 0 and 1 are the first and second attributes of the
				// SceneSelectionPickerView styleable; a missing attribute keeps the default.
				mNumberOfColumnsPhone = a.getInteger(0, mNumberOfColumnsPhone);
				mNumberOfColumnsTablet = a.getInteger(1, mNumberOfColumnsTablet);
			} catch(Exception e) {
				// Keep the defaults when the attributes cannot be read.
			} finally {
				// Recycling happens in finally, so the typed array is released even when reading
				// an attribute throws.
				a.recycle();
			}
		}
		
		setLayoutManager(new GridLayoutManager(context, getNumberOfColumns()));
		setHasFixedSize(true);
		mAdapter = new ScenePickerAdapter();
		setAdapter(mAdapter);
	}
	
	public void setOnScenePickListener(OnScenePickListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * Only stores the list and the selection and does not notify the adapter; the grid shows them
	 * the next time it binds.
	 */
	public void setScenes(List<SceneSelection>scenes, int selectedPosition) {
		mScenes = scenes;
		mSelectedPosition = selectedPosition;
	}
	
	interface OnScenePickListener {
		void onScenePick(Segment scene);
	}
	
	public class SceneViewHolder extends ViewHolder {
		public ImageView image;
        public View overlay;
        public Segment tag;
		
		public SceneViewHolder(View itemView, ImageView image, View overlay) {
			super(itemView);
			this.image = image;
			this.overlay = overlay;
		}
	}
	
	private class ScenePickerAdapter extends Adapter {

		@Override
		public int getItemCount() {
			// A null list gives an empty grid instead of an exception.
			return mScenes != null ? mScenes.size() : 0;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			SceneViewHolder sceneHolder = (SceneViewHolder)holder;
			Segment scene = mScenes.get(position).getSegment();
			URL thumbnail = scene.getThumbnailUrl();
			sceneHolder.tag = scene;
			sceneHolder.image.setImageURL(thumbnail);
            // Overlay visibility is set on every bind because holders are reused across positions,
            // and a reused cell would otherwise keep its old overlay.
            sceneHolder.overlay.setVisibility(mSelectedPosition == position ? View.VISIBLE : View.GONE);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scene_picker_item, parent, false);
			ImageView image = (ImageView)view.findViewById(com.facebook.login.R.id.image);
			// Aspect fill
			image.setContentMode(2);
			image.setPlaceholderBackgroundColor(0xFFDDDDDD);
            View overlay = view.findViewById(R.id.selected_overlay);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the tapped view's layout position; tapping the cell that is already
                    // selected does nothing.
                    int position = getChildLayoutPosition(v);
                    if (position != mSelectedPosition) {
                        mOldSelectedPosition = mSelectedPosition;
                        mSelectedPosition = position;
                        // Both cells are rebound, so the overlay hides on the old one and shows on
                        // the new one.
                        notifyItemChanged(mOldSelectedPosition);
                        notifyItemChanged(mSelectedPosition);
                        if (mListener != null) {
                            // onCreateViewHolder stores the holder as the view's tag, which gives
                            // access to the segment set during the last bind.
                            SceneViewHolder holder = (SceneViewHolder)v.getTag();
                            Segment scene = holder.tag;
                            mListener.onScenePick(scene);
                        }
                    }
                }
            });
            
			SceneViewHolder holder = new SceneViewHolder(view, image, overlay);
			view.setTag(holder);
			return holder;
		}

		@Override
		public void onViewRecycled(ViewHolder holder) {
			((SceneViewHolder)holder).image.cancelImageLoading();
			super.onViewRecycled(holder);
		} 
	}
}
