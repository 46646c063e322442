/*
 * A media selection screen for adding items to RealTimes, with a back button and an Add button in
 * its header. Its query drops results whose global persistent ID is in the excluded set, and it
 * also drops remote entities. Each selection change re-enables or disables Add and refreshes the
 * title text. Closing passes a result code back through dismiss: 0 for back and 1 for Add.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaSelectionViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class AddToRealTimesViewController extends MediaSelectionViewController implements View.OnClickListener
{
    private TextView mTitleView;
    private Button mOkButton;
    /**
     * filterResults reads this set without a null check, so setExcludedGlobalPersistentIDs must be
     * called before the query runs.
     */
    private Set<String> mExcludedGpids;
    
    @Override
    protected int getViewResourceID()
    {
        return R.layout.add_to_realtimes;
    }
    
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rv = super.onCreateContentView(inflater, container, savedInstanceState);
        
        rv.findViewById(R.id.back_button).setOnClickListener(this);
        
        mTitleView = (TextView)rv.findViewById(com.facebook.core.R.id.title);
        
        // The layout's shared right button is made visible and relabeled here to serve as the Add
        // button.
        mOkButton = (Button) rv.findViewById(R.id.right_button);
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setText(R.string.artvc_add_button);
        mOkButton.setOnClickListener(this);
        
        // These run before any selection exists, so validateButtons(null) leaves Add disabled
        // until the user picks something.
        updateTitle();
        validateButtons(null);
        
        return rv;
    }
    
    @Override
    public void onDestroyView()
    {
        // The view references are dropped with the view, and updateTitle and validateButtons
        // dereference them, so those helpers work only while the view exists.
        mTitleView = null;
        mOkButton = null;
        super.onDestroyView();
    }
    
    @Override
    public void onClick(View control)
    {
        int controlID = control.getId();
        if(controlID == R.id.back_button)
        {
            // The dismiss code tells the caller how the screen closed: 0 when backing out and 1
            // when confirming with Add.
            dismiss(0);
        }
        else if(controlID == R.id.right_button)
        {
            dismiss(1);
        }
    }
    
    public void setExcludedGlobalPersistentIDs(Set<String> excludedGPIDs)
    {
        mExcludedGpids = excludedGPIDs;
    }
    
    @Override
    protected void onSelectionDidChange(Selection newSelection)
    {
        validateButtons(newSelection);
        updateTitle();
    }
    
    @Override
    protected boolean shouldRecomputeTableLayoutOnConfigurationChange()
    {
        return true;
    }
    
    private void updateTitle()
    {
        mTitleView.setText(getSelectedItemsInfoText());
    }
    
    private void validateButtons(Selection selection)
    {
        // A null selection or an empty one (size 0) disables Add, while a selection of size 2
        // enables it.
        mOkButton.setEnabled(selection != null && selection.size() != 0);
    }
    
    @Override
    protected MediaContentQuery createContentQuery()
    {
        return new MediaContentQuery()
        {
            @Override
            protected List<MediaEntity> filterResults(List<MediaEntity> results, MediaContentQueryDescriptor descriptor)
            {
                // A new list is built rather than editing results in place; kept entities stay in
                // their original order.
                List<MediaEntity> rv = new ArrayList<MediaEntity>();
                
                for(MediaEntity entity: results)
                {
                    if(!mExcludedGpids.contains(entity.getGlobalPersistentId()) && !entity.isRemote())
                    {
                        rv.add(entity);
                    }
                }
                return rv;
            }
        };
    }
}
