/*
 * Presents a platform alert dialog for native code and reports which button was pressed and when
 * the dialog went away. The constructor only captures a presenter Runnable, and show() posts it to
 * the UI thread unless dismiss() has already run. The presenter builds the dialog, maps up to
 * three buttons onto the platform's positive, neutral and negative slots according to buttonOrder,
 * and shows it. Clicks report the button's position in the buttons array (0 to 2), not its slot.
 * The isDismissed flag, guarded by the instance lock, stops a late presenter from showing a dialog
 * after dismiss().
 */
package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog
{	
	private final Activity m_Activity;
	private final Runnable m_Presenter;
	/**
	 * Set on the UI thread by the presenter and cleared there by the runnable that dismiss()
	 * posts.
	 */
	private android.app.AlertDialog m_Dialog = null;
	private boolean isDismissed = false;
	
	/**
	 * Probe results shared by all instances and filled in once per process by
	 * initializeMessageBox.
	 */
	private static boolean isMessageBoxInitialized = false;
	private static int firstButtonIndex = -1;
	private static int secondButtonIndex = -1;
	private static int thirdButtonIndex = -1;
	
	public AlertDialog(final Activity activity, final String title, final String message, final int buttonOrder, final String [] buttons)
	{
		m_Activity = activity;
		m_Presenter = new Runnable()
		{
			@Override
			public void run() 
			{
				initializeMessageBox(m_Activity);
				
				android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(m_Activity).create();
				
				
				if(title != null)
				{
					dialog.setTitle(title);
				}
				
				if(message != null)
				{
					dialog.setMessage(message);
				}

				if(buttons != null && buttons.length > 0)
				{
					// Default order: with three buttons the slots are positive, neutral, negative;
					// with two, positive then negative; a single button always lands in positive.
					// Only the first three entries of buttons are used.
					int[] finalIds = new int[] { DialogInterface.BUTTON_POSITIVE, buttons.length > 2 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, buttons.length > 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE };									
					// buttonOrder 1 uses the probed slots: unswapped gives positive, neutral,
					// negative (two buttons: positive, negative), and after the swap three buttons
					// map to negative, neutral, positive.
					int[] customIds = new int[] { firstButtonIndex, (buttons.length > 2 ? secondButtonIndex : thirdButtonIndex), (buttons.length > 2 ? thirdButtonIndex : DialogInterface.BUTTON_POSITIVE) };									
					// buttonOrder 2 mirrors that mapping and puts button 0 in the slot that the
					// probe stored as third.
					int[] customInvertedIds = new int[] { thirdButtonIndex, (buttons.length > 2 ? secondButtonIndex : firstButtonIndex), (buttons.length > 2 ? firstButtonIndex : DialogInterface.BUTTON_POSITIVE) };									
					int[] indices = finalIds;									
					
					if(buttonOrder == 1)
					{
						indices = customIds;
					}
					else if(buttonOrder == 2)
					{
						indices = customInvertedIds;
					}
					
					if(buttons.length > 0)
					{
						dialog.setButton(indices[0], buttons[0], createOnClickListener(0));
					}
					
					if(buttons.length > 1)
					{
						dialog.setButton(indices[1], buttons[1], createOnClickListener(1));
					}
					
					if(buttons.length > 2)
					{
						dialog.setButton(indices[2], buttons[2], createOnClickListener(2));
					}
				}
				
				dialog.setOnDismissListener(createOnDismissListener());
				// Touches outside the dialog do not close it.
				dialog.setCanceledOnTouchOutside(false);
				
				m_Dialog = dialog;
				// Locking against dismiss() means a dismiss that arrived before this point stops
				// the dialog from being shown.
				synchronized(AlertDialog.this)
				{
					if(!isDismissed)
					{
						dialog.show();
					}
				}
			}			
		};
	}
	
	private DialogInterface.OnClickListener createOnClickListener(final int buttonNumber) 
	{
		return new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	notifyButtonPressed(AlertDialog.this, buttonNumber);
            }
        };
	}
	
	private DialogInterface.OnDismissListener createOnDismissListener() 
	{
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) {
				notifyDismiss(AlertDialog.this);
			}
        };
	}
	
	// Shows a probe dialog once to find out on which side the platform places the positive button.
	private void initializeMessageBox(Activity activity)
	{
		if(!isMessageBoxInitialized)
		{
			// Set before probing, so the probe runs at most once even if the buttons cannot be
			// found; in that case the default mapping stays.
			isMessageBoxInitialized = true;
			
			firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
			secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
			thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;
			
			android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle("title").setMessage("message").setPositiveButton("positive", null).setNeutralButton("neutral", null).setNegativeButton("negative", null).create();
			dialog.setCanceledOnTouchOutside(false);			
			dialog.show();

	        Button button1 = dialog.findViewById(android.R.id.button1);
	        Button button2 = dialog.findViewById(android.R.id.button2);
	        Button button3 = dialog.findViewById(android.R.id.button3);
	        
	        if((button1 != null) && (button2 != null) && (button3 != null))
	        {
	        	Button mostRight = "positive".contentEquals(button1.getText()) ? button1
	        			: "positive".contentEquals(button2.getText()) ? button2 : button3;
	        			
	        	Button middle = "neutral".contentEquals(button1.getText()) ? button1
	        			: "neutral".contentEquals(button2.getText()) ? button2 : button3;
	        	
	        	LinearLayout layout = (LinearLayout)button1.getParent();
	        	if(layout != null)
	        	{
		        	int mostRightIndex = layout.indexOfChild(mostRight);
		        	int middleIndex = layout.indexOfChild(middle);
		        	// If positive comes after neutral in child order, swap so that
		        	// firstButtonIndex becomes BUTTON_NEGATIVE and thirdButtonIndex becomes
		        	// BUTTON_POSITIVE.
		        	if(mostRightIndex > middleIndex)
		        	{
		        		int temp = firstButtonIndex;
		            	firstButtonIndex = thirdButtonIndex;
		            	thirdButtonIndex = temp;
		        	}
	        	}
	        }
	        dialog.dismiss();
		}
	}

	/**
	 * Native callbacks; index is the button's position in the constructor's buttons array.
	 */
	private native void notifyButtonPressed(AlertDialog dialog, int index);
	private native void notifyDismiss(AlertDialog dialog);
	
	public void dismiss()
	{
		synchronized(this)
		{
			// Set even before the dialog is built, so a presenter still waiting to run will skip
			// show().
			isDismissed = true;
			if(m_Dialog != null)
			{
				m_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// A second dismiss() can post before the first one has run.
						if(m_Dialog != null)
						{
							// Dismissing also fires the dismiss listener, so native code receives
							// notifyDismiss.
							m_Dialog.dismiss();
							m_Dialog = null;
						}
					}
				});
			}
		}
	}
	
	public void show()
	{
		synchronized(this)
		{
			if(!isDismissed)
			{
				m_Activity.runOnUiThread(m_Presenter); 
			}
		}
	}
}
