/*
 * Shows the allowed actions as buttons in a fixed order until the width runs out and moves the
 * rest into a menu opened from an overflow button. setAllowedActions stores a bit mask and forces
 * a rebuild; onMeasure recreates the buttons whenever the width changes, and onLayout puts the
 * button container at the left and the overflow button at the right. enabledActions sets which
 * buttons are enabled and is passed to the menu. Clicks on buttons and menu selections both reach
 * the delegate with a MenuItem. setAllowedActions clears the enabled set, so setEnabledActions has
 * to follow it.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashSet;

import unnamed.ActionMenuPresenter;
import unnamed.MediaActionManager;
import unnamed.MediaDevice;
import com.altarel.IMP.device.DeviceManager;
import unnamed.MenuItem;
import unnamed.OnMenuActionListener;
import unnamed.OverflowActionListener;

public class OverflowActionController extends ViewGroup implements View.OnClickListener, OnMenuActionListener {

    private OverflowActionListener delegate;
    /**
     * Bit mask tested against each entry of actionIds, each of which is a single power-of-two bit.
     */
    private int allowedActions;
    /**
     * Action ids whose buttons are enabled; the overflow menu receives the same set.
     */
    private HashSet<Integer> enabledActions;
    /**
     * Ids that did not fit as buttons, in display order, shown in the overflow menu.
     */
    private ArrayList<Integer> overflowActions;
    private LayoutInflater inflater;
    private ImageButton overflowButton;
    private ViewGroup actionContainer;
    private boolean overflowVisible;
    /**
     * Number of buttons currently in actionContainer; updateButtonStates visits only these
     * children.
     */
    private int buttonCount;
    /**
     * Width the buttons were last built for; -1 forces the next measure to rebuild.
     */
    private int lastWidth;

    private int normalTextColor;
    private int disabledTextColor;

    // action ids in display order
    private int [] actionIds = {
            512,
            2048,
            1024,
            8,
            1,
            2097152,
            16777216,
            64,
            524288,
            2,
            131072,
            128,
            1048576,
            16384
    };

    public OverflowActionController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    public OverflowActionController(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public OverflowActionController(Context context) {
        super(context);

        initViews();
    }

    public void setDelegate(OverflowActionListener delegate) {
        this.delegate = delegate;
    }

    private Object loadActionData(int actionId) {
        Object data;

        switch (actionId) {
        // Action 512 carries the first device of type 8 from DeviceManager as its MenuItem tag, or
        // null when there is none; other actions carry no data.
        case 512: {
            // preset the action with the first device of type 8, if any
            ArrayList<MediaDevice> devices;

            devices = DeviceManager.getInstance().getDevicesByType(8);

            data = devices.size() > 0 ? devices.get(0) : null;
            break;
        }

        default:
            data = null;
            break;
        }

        return data;
    }

    /**
     * Relies on the first buttonCount children being Buttons tagged with MenuItems, as onMeasure
     * builds them.
     */
    private void updateButtonStates() {
        Button button;

        for (int i = 0; i < buttonCount; i++) {
            button = (Button)actionContainer.getChildAt(i);

            MenuItem item = (MenuItem)button.getTag();
            int actionId = item.getId();
            boolean isEnabled = enabledActions.contains(actionId);

            button.setEnabled(isEnabled);
            button.setTextColor(isEnabled ? normalTextColor : disabledTextColor);
        }
    }

    private void initViews() {
        allowedActions = 0;
        enabledActions = new HashSet< >();
        overflowActions = new ArrayList< >();

        Context context = getContext();
        disabledTextColor = context.getResources().getColor(R.color.action_header_text_color_disabled);
        normalTextColor = context.getResources().getColor(R.color.action_header_text_color_normal);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.overflow_action_bar, null);

        overflowButton = (ImageButton)viewGroup.findViewById(R.id.overflow_button);
        overflowButton.setOnClickListener(this);

        actionContainer = (ViewGroup)viewGroup.findViewById(R.id.container);

        // The two views are detached from the inflated parent so they can be added here, since a
        // view that already has a parent cannot be added to another.
        viewGroup.removeAllViews();

        addView(actionContainer);
        addView(overflowButton);
    }

    private void resetLayout() {
        buttonCount = 0;
        // Resetting lastWidth makes onMeasure rebuild the buttons even when the width is
        // unchanged.
        lastWidth = -1;

        requestLayout();
    }

    private Button getActionButton() {
        return (Button)inflater.inflate(R.layout.action_header_button, null);
    }

    public void clearEnabledActions() {
        enabledActions.clear();
        updateButtonStates();
    }

    @Override
    public void onSelected(ActionMenuPresenter listView, MenuItem item) {
        if (delegate != null)
            delegate.onActionSelected(this, item);
    }

    /**
     * The given ids are copied into the existing set, so the caller's set is not kept; the menu
     * reads this set each time it opens.
     */
    public void setEnabledActions(HashSet<Integer> actions) {
        enabledActions.clear();
        enabledActions.addAll(actions);
        updateButtonStates();
    }

    @Override
    public void onClick(View v) {
        if (v == overflowButton) {
            // A new menu is built on each click from the current overflow ids and enabled set.
            ActionMenuPresenter menuPresenter = new ActionMenuPresenter(overflowActions, enabledActions);

            menuPresenter.setListener(this);
            menuPresenter.show(overflowButton);
        } else if (v instanceof Button) {
            // The tag is the MenuItem that onMeasure attached to the button.
            if (delegate != null)
                delegate.onActionSelected(this, (MenuItem)((Button)v).getTag());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x;
        int y;

        // layout children
        x = getPaddingLeft();
        y = getPaddingTop();

        int contentRight = getMeasuredWidth() - getPaddingRight();
        int width = actionContainer.getMeasuredWidth();
        int height = actionContainer.getMeasuredHeight();

        actionContainer.layout(x, y, x + width, y + height);

        if (overflowVisible) {
            width = overflowButton.getMeasuredWidth();
            height = overflowButton.getMeasuredHeight();

            // The overflow button is right-aligned against the right padding, at the same top as
            // the container.
            overflowButton.layout(contentRight - width, y, contentRight, y + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int width = MeasureSpec.getSize(widthMeasureSpec);

        height = MeasureSpec.getSize(heightMeasureSpec);

        // The size from the specs is used whatever their mode: width as an upper bound, height as
        // exact.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // measure overflow button
        overflowButton.measure(widthMeasureSpec, heightMeasureSpec);

        int overflowWidth = overflowButton.getMeasuredWidth();

        // Buttons are rebuilt only when the width changes, or after resetLayout.
        if (width != lastWidth) {
            lastWidth = width;

            actionContainer.removeAllViews();
            overflowVisible = false;
            overflowActions.clear();
            buttonCount = 0;

            // Room for the overflow button is reserved before it is known whether it is needed.
            int availableWidth = width - overflowWidth;

            for (int actionId: actionIds) {
                if ((allowedActions & actionId) == 0)
                    continue;

                // Once one action has overflowed, every later allowed action goes to the menu too,
                // even if it would fit, which keeps the display order.
                if (overflowVisible)
                    overflowActions.add(actionId);
                else {
                    Button childButton = getActionButton();
                    String actionLabel = MediaActionManager.getActionLabel(actionId);

                    childButton.setText(actionLabel);
                    int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                    int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    childButton.measure(childWidth, childHeight);
                    childWidth = childButton.getMeasuredWidth();

                    // Width 300 and an overflow button 40 wide leave 260; buttons of 100 and 100
                    // fit, leaving 60, and a next button of 80 goes to the menu; an exact fit also
                    // overflows because of >=.
                    if (childWidth >= availableWidth) {
                        overflowVisible = true;
                        overflowActions.add(actionId);
                    } else {
                        MenuItem item = MenuItem.createItem(actionLabel);

                        item.setId(actionId);
                        item.setTag(loadActionData(actionId));

                        boolean isEnabled = enabledActions.contains(actionId);

                        buttonCount++;

                        childButton.setTag(item);
                        childButton.setOnClickListener(this);
                        childButton.setEnabled(isEnabled);
                        childButton.setTextColor(isEnabled ? normalTextColor : disabledTextColor);

                        actionContainer.addView(childButton);

                        availableWidth = Math.max(0, availableWidth - childWidth);
                    }
                }
            }
        }

        if (overflowVisible) {
            // With the overflow button shown, the container gets exactly the width left of it, and
            // the height starts from the button's measured height.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width - overflowWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            overflowButton.setVisibility(View.VISIBLE);
            height = overflowButton.getMeasuredHeight();
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            overflowButton.setVisibility(View.GONE);
            // Without overflow, the container takes the full width and the height comes from the
            // container alone.
            height = 0;
        }

        actionContainer.measure(widthMeasureSpec, heightMeasureSpec);
        height = Math.max(height, actionContainer.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    /**
     * Enabled actions are cleared here, so buttons built on the next measure start disabled until
     * setEnabledActions is called.
     */
    public void setAllowedActions(int actions) {
        enabledActions.clear();
        overflowActions.clear();

        allowedActions = actions;

        resetLayout();
    }
}
