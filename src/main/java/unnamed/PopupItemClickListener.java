/*
 * When any row of the popup list is clicked, whatever its position, this tells the owner about the
 * span it was built for, then dismisses the popup.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

class PopupItemClickListener implements AdapterView.OnItemClickListener {

	final CompletionHost owner;
	
	final ParticipantSpan item; 
	final ListPopupWindow popup;
	
    PopupItemClickListener( CompletionHost paramCompletionHost, ParticipantSpan paramParticipantSpan, ListPopupWindow paramListPopupWindow )
    {
    	owner = paramCompletionHost; item = paramParticipantSpan; popup = paramListPopupWindow; 
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	      owner.onItemSelected( item );
	      popup.dismiss();
	}
}
