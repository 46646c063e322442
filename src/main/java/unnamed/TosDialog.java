/*
 * Shows a terms-of-service prompt with an agree button and a button that opens the terms. It can
 * be cancelled by touching outside or pressing back. Agree dismisses with result 1, and back
 * dismisses with result 0. The view-terms button opens a WebDialogFragment on the localized terms
 * URL and leaves this dialog open. showWithTitle sets an optional title before showing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

public final class TosDialog extends BaseDialog implements View.OnClickListener {
    private Button agreeButton;
    private Button viewTosButton;
    /**
     * The value -1 means no title was given, so the layout's own title text is kept.
     */
    private int titleResId = -1;
    
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
    	Dialog d = super.createDialog(savedInstanceState);
    	
    	d.setCanceledOnTouchOutside(true);
    	d.setCancelable(true);
    	
    	return d;
    }    
    
    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tos_alert_layout, null);
        
        // The title is applied only when showWithTitle supplied a resource id.
        if(titleResId != -1) {
        	((TextView) v.findViewById(R.id.title)).setText(titleResId);
        }
        
        agreeButton = (Button)v.findViewById(R.id.agree_button);
        agreeButton.setOnClickListener(this);
        
        viewTosButton = (Button)v.findViewById(R.id.view_tos_button);
        viewTosButton.setOnClickListener(this);
        
        return v;
    }
    
    public void showWithTitle(int titleResId, DialogHideListener hideListener) {
    	 // The id must be stored before showDialog, because createContentView reads it while
    	 // building the view.
    	 this.titleResId = titleResId;

    	 super.showDialog(hideListener); 
      }

    @Override
    public int getThemeId() {
        return  android.R.style.Theme_Holo_Light_Dialog;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v == agreeButton) {
            dismissDialog(1);
        	
        } else if (v == viewTosButton) {
            WebDialogFragment dialog = new WebDialogFragment();            
            dialog.showUrl(AppUtils.getLocalizedUrl(3), null);
            
        }
    }

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventHandled = false;

		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {

			dismissDialog(0);
			eventHandled = true;
		}

		return eventHandled;
	}
}
