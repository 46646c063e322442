/*
 * Shows the album chooser modally with a copy of the selection, and on result 1 either creates a
 * collection under the chosen name or adds to an existing album, with a MediaActionViewController
 * as the result listener.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.AlbumChooserViewController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * The photos page's Create action: the album chooser names a new album (or picks one) and the
 * selected items go into it.
 */
public class CreateAction
{
    private final Selection selection;

    public CreateAction(Selection selection)
    {
        // Copied so that changes to the caller's selection after execute do not alter what is
        // added.
        this.selection = new Selection(selection);
    }

    public void execute()
    {
        final AlbumChooserViewController chooser = new AlbumChooserViewController();
        final MediaActionViewController listener = new MediaActionViewController(selection, null);
        chooser.setSelection(selection);
        chooser.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result)
            {
                // Any result other than 1 ends without adding anything.
                if (result != 1)
                {
                    return;
                }
                if (chooser.getNewAlbumRequested())
                {
                    // Both branches pass chooser.getSelection(), the selection as the chooser
                    // holds it when it closes, not the field.
                    ActionManager.getInstance().createCollection(chooser.getSelection(),
                            chooser.getAlbumName(), null, null, false, listener);
                }
                else
                {
                    MediaEntity album = chooser.getSelectedAlbum();
                    ActionManager.getInstance().addToCollection(chooser.getSelection(),
                            album.getGlobalId(), album.getTitle(), false, listener);
                }
            }
        });
    }
}
