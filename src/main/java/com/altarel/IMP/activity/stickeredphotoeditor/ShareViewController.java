/*
 * Builds a vertical screen with an optional header, a preview and a Share button, and starts
 * exporting while the view is created. A pending counter and a results list sized in advance track
 * the exports, which may finish in any order. Share is enabled only when the counter reaches zero.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stickered photos into photos to share: each document is exported (1600 px high, its
 * photo's aspect ratio) and the first is shown; Share closes with RESULT_OK once all are done, and
 * getResults gives the photos in document order. With allow-save, the photos are also added to the
 * library. PhotoCollageController does the same for collages, with its own exportAll.
 */
public class ShareViewController extends ViewController {
    protected static final int EXPORT_HEIGHT = 1600;

    private final List<EditorModel> documents = new ArrayList<EditorModel>();
    private final List<MediaItem> results = new ArrayList<MediaItem>();
    private Throwable error;
    /**
     * Only stored and read back here; nothing in this controller changes behaviour on it.
     */
    private boolean editable = true;
    protected boolean allowSave;
    private boolean showHeader;
    private boolean cancelable = true;
    /**
     * Exports not yet reported; Share is enabled when it drops to zero.
     */
    private int pending;
    protected ImageView preview;
    private Button shareButton;

    public void setDocument(EditorModel document) {
        // Replaces any earlier documents, so only this one is exported.
        documents.clear();
        documents.add(document);
    }

    public void setItem(EditorModel document) {
        setDocument(document);
    }

    public void setItems(List<EditorModel> items) {
        documents.clear();
        documents.addAll(items);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setAllowSave(boolean allowSave) {
        this.allowSave = allowSave;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public Throwable getError() {
        return error;
    }

    /** The photo of the first document. */
    public MediaItem getItem() {
        return results.isEmpty() ? null : results.get(0);
    }

    public MediaItem getResult() {
        return getItem();
    }

    public List<MediaItem> getResults() {
        return results;
    }

    @Override
    public boolean onBackKeyPressed() {
        // The back key is consumed either way; when not cancelable it does nothing.
        if (cancelable) {
            dismiss(RESULT_CANCEL);
        }
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (showHeader) {
            TextView header = new TextView(inflater.getContext());
            header.setText(R.string.share);
            root.addView(header);
        }
        preview = new ImageView(inflater.getContext());
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        shareButton = new Button(inflater.getContext());
        shareButton.setText(R.string.share);
        // Kept disabled until every export has reported back through exported.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any export failed, Share closes with RESULT_CANCEL instead of RESULT_OK.
                dismiss(error == null ? RESULT_OK : RESULT_CANCEL);
            }
        });
        root.addView(shareButton);
        // Must run after shareButton exists, because begin enables it right away when there are no
        // documents.
        exportAll();
        return root;
    }

    /** Readies the results for count photos; Share is enabled once each is exported. */
    protected void begin(int count) {
        results.clear();
        // Filled with nulls so exported can set any index, whatever order the exports finish in.
        for (int i = 0; i < count; i++) {
            results.add(null);
        }
        pending = count;
        if (pending == 0) {
            shareButton.setEnabled(true);
        }
    }

    /** Files the photo of the index-th source (null when it failed); the last one enables Share. */
    protected void exported(int index, MediaItem item, Throwable failure) {
        results.set(index, item);
        // Only the first failure is kept; later failures do not overwrite it.
        if (failure != null && error == null) {
            error = failure;
        }
        if (--pending == 0 && shareButton != null) {
            shareButton.setEnabled(true);
        }
    }

    protected void exportAll() {
        begin(documents.size());
        for (int i = 0; i < documents.size(); i++) {
            final int index = i;
            EditorModel document = documents.get(i);
            // For example, aspect ratio 0.75 gives 0.75 × 1600 = 1200 px wide, truncated to an
            // int.
            int width = (int) (document.getPhotoState().getAspectRatio() * EXPORT_HEIGHT);
            StickeredPhotoExporter exporter = new StickeredPhotoExporter(getActivity(), document, width, EXPORT_HEIGHT);
            exporter.startExport(allowSave, null, new StickeredPhotoExporter.ExportListener() {
                @Override
                public void onExportComplete(StickeredPhotoExporter e, EditorModel doc, MediaItem item, Throwable failure) {
                    // Only the first document's exported file is shown in the preview.
                    if (index == 0 && e.getFile() != null && preview != null) {
                        preview.setImageURI(android.net.Uri.fromFile(e.getFile()));
                    }
                    exported(index, item, failure);
                }
            });
        }
    }
}
