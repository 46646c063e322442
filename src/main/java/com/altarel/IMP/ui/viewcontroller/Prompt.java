/*
 * Shows a modal list of choices and reports the tapped one through the dismissal result code. The
 * title and choices are set before showing. onCreateContentView builds one row per choice and tags
 * it with its Choice, and onClick maps the tapped row back to its list position. A tap records the
 * choice for getSelectedChoice and dismisses with 1000 plus that index, while dismiss() clears the
 * selection and uses code 0.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;

/**
 * Prompt selection dialog.
 */
public final class Prompt extends ViewController implements View.OnClickListener
{
	/**
	 * One row: text or a text resource, an optional bitmap or icon resource, and a caller value
	 * handed back untouched by getValue.
	 */
	public static class Choice
	{
		private String text;

		private int textResId;

		private Bitmap icon;

		private int iconResId;

		private Object value;

		public Choice(String text, Object value)
		{
			super();

			// A null text becomes empty; with textResId left at 0 the row's label is then hidden.
			if (text == null)
			{
				text = "";
			}

			this.text = text;
			this.value = value;
		}

		public void setIconResId(int iconResId)
		{
			this.iconResId = iconResId;
			// Clearing the bitmap makes the resource icon the one drawn, since a bitmap takes
			// precedence when rows are built.
			this.icon = null;
		}

		public Choice(int textResId, Object value)
		{
			super();

			this.textResId = textResId;
			this.value = value;
		}

		public Object getValue()
		{
			return value;
		}
	};

	private String title;

	private int titleResId;

	private ArrayList<Choice> choices = new ArrayList<Choice>();

	private Choice selectedChoice;

	public void setPromptTitle(String title)
	{
		if (title == null)
		{
			title = "";
		}

		// Each title setter clears the other's value, so the last call wins.
		this.title = title;
		this.titleResId = 0;
	}

	public void setPromptTitleResId(int titleResId)
	{
		this.titleResId = titleResId;
		this.title = null;
	}

	@Override
	public void dismiss()
	{
		// Clearing the selection first lets callers tell a dismissal without a tap (null
		// selection, code 0) from a choice.
		selectedChoice = null;
		dismiss(0);
	}

	public Choice getSelectedChoice()
	{
		return selectedChoice;
	}

	@Override
	public void onClick(View item)
	{
		Choice choice = null;

		Object tag = item.getTag();
		if (tag instanceof Choice)
		{
			choice = (Choice) tag;
		}
		else
		{
			return;
		}

		selectedChoice = choice;

		int resultCode = 0;

		// Compares by identity, so a Choice instance added twice reports its first index from
		// either row. Example: tapping the third row gives index 2 and code 1002.
		for (int i = 0; i < choices.size(); ++i)
		{
			if (choices.get(i) == choice)
			{
				resultCode = i;
				break;
			}
		}

		// result codes of the choices start at 1000
		resultCode += 1000;

		dismiss(resultCode);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.prompt_layout, container, false);

		TextView label = (TextView) contentView.findViewById(R.id.title);
		if (IMPUtil.isNotEmpty(title))
		{
			label.setText(title);
		}
		else if (titleResId != 0)
		{
			label.setText(titleResId);
		}

		LinearLayout choiceContainer = (LinearLayout) contentView.findViewById(R.id.itemList);

		for (Choice choice : choices)
		{
			View itemContainer = inflater.inflate(R.layout.prompt_item_layout, choiceContainer, false);

			label = (TextView) itemContainer.findViewById(R.id.title);

			ImageView icon = (ImageView) itemContainer.findViewById(R.id.image);
			// Icon precedence is bitmap, then resource id; with neither, the image view is set to
			// GONE.
			if (choice.icon != null)
			{
				icon.setImageBitmap(choice.icon);
			}
			else if (choice.iconResId != 0)
			{
				icon.setImageResource(choice.iconResId);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}

			if (IMPUtil.isNotEmpty(choice.text))
			{
				label.setText(choice.text);
			}
			else if (choice.textResId != 0)
			{
				label.setText(choice.textResId);
			}
			else
			{
				label.setVisibility(View.GONE);
			}

			itemContainer.setOnClickListener(this);
			// onClick reads this tag back to know which choice was tapped.
			itemContainer.setTag(choice);

			choiceContainer.addView(itemContainer);
		}

		return contentView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	// Public API

	public void addChoice(Choice choice)
	{
		if (choice == null)
		{
			// Rejecting null keeps every row tag a real Choice.
			throw new NullPointerException();
		}

		choices.add(choice);
	}

	public void addChoice(int textResId, Object value)
	{
		addChoice(new Choice(textResId, value));
	}

	@Override
	public int getModalTheme()
	{
		return R.style.Theme_RPC_Light_Dialog_Alert;
	}
};
