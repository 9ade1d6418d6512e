package com.dravaren.sparkpromo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/*
 * Here we define the java 'interface' with Native code (c/c++).
 * We provide some java methods here that will be called from native code (some are top-down, others are bottom-up).
 * 
 * This is a simple test class
 */

public class SparkPromoTestJavaClass 
{	
	private native void notifyTestFinished(String message);
		
	public SparkPromoTestJavaClass()
	{
		
	}
	
	/**
	 * Returns true once the dialog is posted, not when it closes. The outcome arrives later
	 * through notifyTestFinished after OK is pressed. Exceptions inside the posted code happen on
	 * the UI thread and are not caught here.
	 */
	public boolean someTestMethod(final String message)
	{
		boolean success = true;
		try
		{
			SparkPromo.getInstance().getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							AlertDialog diag = new AlertDialog.Builder(SparkPromo.getInstance().getActivity()).create();
							// Neither the back key nor an outside touch closes it, so OK is the
							// only path to notifyTestFinished.
							diag.setCancelable(false);					
							diag.setCanceledOnTouchOutside(false);
							diag.setTitle("Buuuuhaaaahahaahaa");
							diag.setMessage(message);			
							diag.setButton("OK", new DialogInterface.OnClickListener()
							{						
								public void onClick (final DialogInterface dialog, int which)
								{	
									SparkPromo.getInstance().getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											//dismissing the dialog must happen on ui thread
											dialog.dismiss();											
											notifyTestFinished("Wow, this is working!");
										}	
									});									
									
								}
							});	
							diag.show();							
						}
						
					});
						
		}
		catch(Exception e)
		{
			success = false;
			
			Log.e("SparkPromoTestJavaClass", "Exception in someTestMethod: " + e.getMessage(), e);
		}
		
		return success;
	}
}
