/*
 * Inflates the print_dialog layout, sets its message and wires its two buttons. Each click ends
 * the controller through dismiss with that button's result code, which tells the caller whether to
 * print.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Asks before printing the chosen photos: Print ends the dialog with RESULT_OK, Cancel with
 * RESULT_CANCEL.
 */
public class PrintViewController extends ViewController
{
	public static PrintViewController create(Context context)
	{
		// The context is not used: each call returns a new, unconfigured controller.
		return new PrintViewController();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached to the container; the view is returned for the caller to place.
		View view = inflater.inflate(R.layout.print_dialog, container, false);
		((TextView) view.findViewById(R.id.print_dialog_message)).setText(R.string.print_dialog_message);
		view.findViewById(R.id.print_dialog_print).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss(RESULT_OK);
			}
		});
		view.findViewById(R.id.print_dialog_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss(RESULT_CANCEL);
			}
		});
		return view;
	}
}
