/*
 * Shows one person as a card with a name and an avatar, and routes clicks by the selectable state.
 * setPerson stores the person and sets the name at once, while the avatar URL is resolved in the
 * background and applied on the UI thread only if the tile still shows the same person. Clicks on
 * panels 1 and 3 go to the select listener while selectable and to the content listener otherwise,
 * and onSelectableChanged reapplies both click and long-click listeners.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.ImageUrlResolver;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

public final class PersonTileView extends CardView implements ImageCancelable
{
    private ImageView thumbnail;
    private TextView nameView;
    private ImageButton selectButton;
    private Person person;
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;
    private View.OnClickListener selectClickListener;

    public PersonTileView(Context context)
    {
        super(context);
    }

    public PersonTileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PersonTileView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.nameView = (TextView) this.findViewById(R.id.name);
        this.thumbnail = (ImageView) this.findViewById(R.id.thumbnail);
        this.selectButton = (ImageButton) this.findViewById(R.id.select_button);

        // Puts the default name and the placeholder avatar on the card before any person is bound;
        // the null checks let this run even if a view is absent from the layout.
        this.resetView();
    }

    @Override
    public void cancelImageLoading()
    {
        this.thumbnail.cancelImageLoading();
    }

    public Person getPerson()
    {
        return this.person;
    }

    public void setPerson(Person person)
    {
        this.person = person;

        this.bindPerson();
    }

    private void bindPerson()
    {
        if (this.person != null)
        {
            // A null or empty name falls back to the default name string.
            if (TextUtils.isEmpty(person.getName()))
            {
                this.nameView.setText(R.string.person_tile_view_default_name);
            }
            else
            {
                this.nameView.setText(this.person.getName());
            }

            if (this.person.getImageUrl() != null)
            {
                // The person is captured so the callbacks can compare it with the field; if
                // setPerson runs again meanwhile, the field no longer matches and the resolved URL
                // is dropped.
                final Person ownPerson = this.person;
                AsyncTask.execute(() ->
                {
                    URL origUrl = ownPerson.getImageUrl();
                    if (origUrl != null)
                    {
                        ImageUrlResolver.resolve(origUrl.toString(), resolvedImageUrl ->
                        {
                            // only apply if the tile still shows the same person
                            if (person == ownPerson)
                            {
                                try
                                {
                                    App.getInstance().postOnUiThread(() ->
                                    {
                                        // Checked again on the UI thread because the tile can be
                                        // rebound between posting and running.
                                        if (person == ownPerson)
                                        {
                                            thumbnail.setImageURL(resolvedImageUrl);
                                        }
                                    });
                                }
                                catch (NullPointerException e)
                                {
                                    // ignored
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                this.thumbnail.setImageURL(null);
            }
        }
    }

    public void setOnSelectClickListener(View.OnClickListener listener)
    {
        // The select button always gets the listener directly; the panels take it only while
        // selectable, through updateClickListeners.
        this.selectClickListener = listener;
        this.selectButton.setOnClickListener(listener);

        this.updateClickListeners();
    }

    public void setOnContentClickListener(View.OnClickListener listener)
    {
        this.contentClickListener = listener;
        this.updateClickListeners();
    }

    public void setOnContentLongClickListener(View.OnLongClickListener listener)
    {
        this.contentLongClickListener = listener;
        this.updateLongClickListeners();
    }

    public void setOnEditClickListener(View.OnClickListener listener)
    {
        this.nameView.setOnClickListener(listener);
    }

    private void resetView()
    {
        if (this.nameView != null)
        {
            this.nameView.setText(R.string.person_tile_view_default_name);
        }

        if (this.thumbnail != null)
        {
            this.thumbnail.setImageResource(R.drawable.icn_avatar_placeholder);
        }
    }

    @Override
    protected void onSelectedChanged(boolean selected)
    {
        this.selectButton.setSelected(selected);
    }

    @Override
    protected void onSelectableChanged(boolean selectable)
    {
        this.selectButton.setVisibility(selectable ? VISIBLE : GONE);
        // Disabling the name view keeps its edit listener from firing while the tile is
        // selectable.
        this.nameView.setEnabled(!selectable);

        this.updateLongClickListeners();
        this.updateClickListeners();
    }

    private void updateClickListeners()
    {
        boolean selectable = this.isSelectable();
        this.getPanelView(1).setOnClickListener(selectable ? selectClickListener : contentClickListener);
        this.getPanelView(3).setOnClickListener(selectable ? selectClickListener : contentClickListener);
    }

    private void updateLongClickListeners()
    {
        boolean selectable = this.isSelectable();
        this.getPanelView(1).setOnLongClickListener(selectable ? null : contentLongClickListener);
        this.getPanelView(3).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }
}
