package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.core.R;

/**
 * Section header whose touch area drives multi-select. Selected state 2 draws the select button
 * selected, and any other value draws it unselected.
 */
public final class MediaSectionHeaderView extends RelativeLayout implements View.OnClickListener {		
	public interface SectionHeaderDelegate {
		/**
		 * Called by section header instances when a tap on the header starts multi-select mode.
		 * 
		 * @param sectionView The sectionview that detected the gesture.
		 */
		public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView sectionView);
		
		/**
		 * Called by section header instances when they detect a gesture to select all items in the section.
		 * 
		 * @param sectionView The sectionview that detected the gesture.
		 */
		public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView sectionView);
		
		/**
		 * Called by section header instances when they detect a gesture to deselect all items in the section.
		 * 
		 * @param sectionView The sectionview that detected the gesture.
		 */
		public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView sectionView);
		
		/**
		 * Called by MediaSectionHeaderView instances to determine if multi-select mode can begin.
		 * 
		 * @param sectionView The section view that detected the gesture.
		 * @return true if multi-select mode is allowed to begin (and the section header can go into multi-select mode), false otherwise.
		 */
		public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView sectionView);
	}
	
	private TextView titleView;
	private TextView subtitleView;
	private ImageButton selectButton;
	private View touchView;
	
	private SectionHeaderDelegate delegate;
	
	private boolean multiSelectActive = false;
	/**
	 * Starts at 2, the same value a tap uses when entering multi-select.
	 */
	private int selectedState = 2;
	
	public MediaSectionHeaderView(Context context) {
		this(context, null);
	}
	
	public MediaSectionHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MediaSectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	public SectionHeaderDelegate getDelegate() {
		return delegate;
	}
	
	public int getSelectedState() {
		return selectedState;
	}
	
	/**
	 * Valid only after onFinishInflate, where the views are looked up.
	 */
	public String getSubtitle() {
		return (String) subtitleView.getText();
	}
	
	public String getTitle() {
		return (String) titleView.getText();
	}

	@Override
	public void onClick(View v) {
		// The first tap enters multi-select with state 2. Later taps move 0 or 1 to 2, and any
		// other value to 0.
		if (v == touchView) {
			boolean oldActive = multiSelectActive;
			int oldSelectedState = selectedState;
			
			if (!oldActive) {
				multiSelectActive = true;
				selectedState = 2;
			} else {
				if ((oldSelectedState == 0) || (oldSelectedState == 1)) {
					selectedState = 2;
				} else {
					selectedState = 0;
				}
			}
			
			// Without a delegate, a tap enters multi-select without asking.
			if (delegate != null) {
				if (!oldActive && multiSelectActive) {
					// If the delegate refuses, both mode and state are rolled back.
					if (delegate.sectionHeaderShouldAllowMultiSelectMode(this)) {
						delegate.sectionHeaderDidDetectMultiSelectModeEnterGesture(this);
						delegate.sectionHeaderDidDetectSelectAllGesture(this);
					} else {
						multiSelectActive = false;
						selectedState = oldSelectedState;
					}
				}
				
				// The delegate hears only about real changes. State 1 is reachable only through
				// setSelectedState.
				if (multiSelectActive && (oldSelectedState != selectedState)) {
					if (selectedState == 2) {
						delegate.sectionHeaderDidDetectSelectAllGesture(this);
					} else if (selectedState == 0) {
						delegate.sectionHeaderDidDetectDeselectAllGesture(this);
					}
				}
			}
			
			refreshSelectButton();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleView = (TextView) findViewById(R.id.title);
		subtitleView = (TextView) findViewById(com.altarel.RealPlayerCloud.R.id.subtitle);
		selectButton = (ImageButton) findViewById(com.altarel.RealPlayerCloud.R.id.select);
		touchView = findViewById(com.altarel.RealPlayerCloud.R.id.touch);
		// Taps are taken from the touch view, not from the header itself.
		touchView.setOnClickListener(this);
	}
	
	public void setDelegate(SectionHeaderDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setMultiSelectModeActive(boolean multiSelectActive) {
		if (this.multiSelectActive != multiSelectActive) {
			this.multiSelectActive = multiSelectActive;
			refreshSelectButton();
		}
	}
	
	public void setSelectedState(int selectedState) {
		if (this.selectedState != selectedState) {
			this.selectedState = selectedState;
			
			// Outside multi-select the value is stored and shown once the mode turns on.
			if (multiSelectActive) {
				refreshSelectButton();
			}
		}
	}
	
	public void setShowsMultiSelectButton(boolean showsMultiSelectButton) {
		if (showsMultiSelectButton) {
			selectButton.setVisibility(View.VISIBLE);
		} else {
			selectButton.setVisibility(View.GONE);
		}
	}
	
	public void setSubtitle(String subtitle) {
		// Null becomes empty, and an empty subtitle is hidden with GONE.
		subtitleView.setText((subtitle == null) ? "" : subtitle);
		
		if (subtitleView.getText().length() > 0) {
			subtitleView.setVisibility(View.VISIBLE);
		} else {
			subtitleView.setVisibility(View.GONE);
		}
		
		requestLayout();
	}
	
	public void setTitle(String title) {
		titleView.setText((title == null) ? "" : title);
		requestLayout();
	}
	
	private void refreshSelectButton() {
		if (!multiSelectActive) {
			selectButton.setSelected(false);
		} else {
			switch (selectedState) {
			case 0:
				selectButton.setSelected(false);
				break;
				
			case 1:
				selectButton.setSelected(false);
				break;
				
			case 2:
				selectButton.setSelected(true);
				break;
				
			default:
				selectButton.setSelected(false);
				break;
			}
		}
	}
}
