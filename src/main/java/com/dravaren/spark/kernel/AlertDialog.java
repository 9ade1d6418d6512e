package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Android alert dialog. Implemented for alerts and confirms.
 * Please note: this is implementation currently work in one thread from  creation
 * and showing it. Do not reuse this object if you dismissed it.
 */
public class AlertDialog {

   /**
    * True if the properties of the message box have already been initialized.
    */
   private static boolean isMessageBoxInitialized = false;

   /**
    * The button index of the 1st button (Right).
    * Will be initialized to some button ID in initializeMessageBox.
    */
   private static int firstButtonIndex = -1;

   /**
    * The button index of the 2nd button (Center).
    * Will be initialized to the other button ID in initializeMessageBox.
    */
   private static int secondButtonIndex = -1;

   /**
    * The button index of the 3rd button (Left).
    * Will be initialized to the other button ID in initializeMessageBox.
    */
   private static int thirdButtonIndex = -1;

   /**
    * True if the message box has been dismissed.
    */
   private boolean isDismissed = false;

   /**
    * Android alert dialog.
    */
   private android.app.AlertDialog m_Dialog = null;

   /**
    * The activity in which this dialog needs is running.
    */
   private final Activity m_Activity;

   /**
    * The method that presents the alert dialog.
    */
   private final Runnable m_Presenter;

   /**
    * Constructor
    * @param activity The activity in which the dialog will be running
    * @param title Title of the dialog
    * @param message Message to show in the dialog
    * @param buttonOrder The button order to use
    * @param buttons The button labels
    */
   public AlertDialog(final Activity activity, final String title, final String message, final int buttonOrder, final String[] buttons) {
      this.m_Activity = activity;
      this.m_Presenter = new Runnable() {
         public void run() {
            // Initialize the message box since the positive button still needs to be in the right place
            initializeMessageBox(m_Activity);

            // Create the message box
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(m_Activity).create();

            if (title != null) {
               dialog.setTitle(title);
            }
            if (message != null) {
               dialog.setMessage(message);
            }

            if (buttons != null && buttons.length > 0) {
               // With one or two buttons, button 0 goes to positive and button 1 to negative. With
               // three buttons they go to positive, neutral and negative.
               final int standardButtonOrder[] = {
                  DialogInterface.BUTTON_POSITIVE, //-1
                  buttons.length > 2 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, //-3 or -2
                  buttons.length > 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE //-2 or -1
               };
               // Uses the slots found by probing. For example, if the probe swapped first and
               // third, three buttons map to negative, neutral, positive, and two buttons map to
               // negative, positive.
               final int reverseButtonOrder[] = {
                  firstButtonIndex,
                  buttons.length > 2 ? secondButtonIndex : thirdButtonIndex,
                  buttons.length > 2 ? thirdButtonIndex : DialogInterface.BUTTON_POSITIVE
               };
               // This is the mirror of reverseButtonOrder. Button 0 takes the third slot, which is
               // the left slot when no swap occurred.
               final int mirroredReverseButtonOrder[] = {
                  thirdButtonIndex,
                  buttons.length > 2 ? secondButtonIndex : firstButtonIndex,
                  buttons.length > 2 ? firstButtonIndex : DialogInterface.BUTTON_POSITIVE
               };

               // buttonOrder 1 selects the reverse order and 2 selects the mirrored reverse order.
               // Any other value uses the standard order.
               final int buttonIndex[] = buttonOrder == 1 ? reverseButtonOrder : (buttonOrder == 2 ? mirroredReverseButtonOrder : standardButtonOrder);
               if (buttons.length > 0) {
                  dialog.setButton(buttonIndex[0], buttons[0], createOnClickListener(0));
               }
               if (buttons.length > 1) {
                  dialog.setButton(buttonIndex[1], buttons[1], createOnClickListener(1));
               }
               if (buttons.length > 2) {
                  dialog.setButton(buttonIndex[2], buttons[2], createOnClickListener(2));
               }
            }

            // Show the message box
            dialog.setOnDismissListener(createOnDismissListener());
            dialog.setCanceledOnTouchOutside(false);

            // Setting object so that we could close it in dismiss()
            m_Dialog = dialog;

            // For the case between m_Dialog set and dismiss() call was called
            synchronized (AlertDialog.this) {
               if (!isDismissed) {
                  dialog.show();
               }
            }
         }
      };
   }

   /**
    * Create an OnClickListener for the passed in index.
    * @param index of the button
    * @return DialogInterface event handler
    */
   private DialogInterface.OnClickListener createOnClickListener(final int index) {
      return new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // index is the position in the buttons array (0 to 2), not the DialogInterface
            // constant passed as which.
            notifyButtonPressed(AlertDialog.this, index);
         }
      };
   }

   /**
    * Create an OnDismissListener.
    * @return DialogInterface event handler.
    */
   private DialogInterface.OnDismissListener createOnDismissListener() {
      return new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            notifyDismiss(AlertDialog.this);
         }
      };
   }

   /**
    * Initializes the message box button order to match what it was on a real Android.
    * Unfortunately this means creating it once to see in what order the Android SDK presents the buttons and undoing that knowledge.
    * @param activity - the activity in which the alert box is running in
    */
   private void initializeMessageBox(final Activity activity) {
      // Check if we already initialized properties
      if (!isMessageBoxInitialized) {
         // If not set the flag we need to check this only once
         isMessageBoxInitialized = true;

         // Initialize default values
         firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
         // These defaults are kept when any probe button or its parent is missing.
         secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
         thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;

         // Create an AlertDialog with 3 buttons and figure out in what order its buttons would be displayed
         android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
         .setTitle("title")
         .setMessage("message")
         .setPositiveButton("positive", null)
         .setNeutralButton("neutral", null)
         .setNegativeButton("negative", null)
         .create();

         // To be able to see it on screen, display the message box
         dialog.setCanceledOnTouchOutside(false);
         // The probe dialog has to be shown so its buttons are laid out. It appears briefly and is
         // dismissed below.
         dialog.show();

         // Ok, now find the 3 buttons and check what's the LinearLayout they are contained in
         Button button1 = dialog.findViewById(android.R.id.button1);
         Button button2 = dialog.findViewById(android.R.id.button2);
         Button button3 = dialog.findViewById(android.R.id.button3);
         if (button1 != null && button2 != null && button3 != null) {
            // Roles are matched by label text, not assumed from view ids. If neither button1 nor
            // button2 matches, button3 is taken.
            Button positiveButton = "positive".contentEquals(button1.getText()) ? button1 : ("positive".contentEquals(button2.getText()) ? button2 : button3);
            Button neutralButton = "neutral".contentEquals(button1.getText()) ? button1 : ("neutral".contentEquals(button2.getText()) ? button2 : button3);
            LinearLayout layout = (LinearLayout) button1.getParent();
            if (layout != null) {
               // If the index of the positive button is already larger than that of the neutral button, we need to switch the indexes of Negative and Positive
               if (layout.indexOfChild(positiveButton) > layout.indexOfChild(neutralButton)) {
                  // For example, a layout of negative, neutral, positive puts positive after
                  // neutral. After the swap, first is negative and third is positive.
                  int temp = firstButtonIndex;
                  firstButtonIndex = thirdButtonIndex;
                  thirdButtonIndex = temp;
               }
            }
         }

         // Dismiss the message box again
         dialog.dismiss();
      }
   }

   /**
    * Native callback invoked when a button is clicked.
    * @param pThis this AlertDialog
    * @param buttonIndex index of the button clicked (0, 1 or 2)
    */
   private native void notifyButtonPressed(AlertDialog pThis, int buttonIndex);

   /**
    * Native callback invoked when the dialog is dismissed.
    * @param pThis this AlertDialog
    */
   private native void notifyDismiss(AlertDialog pThis);

   /**
    * Dismisses this alert dialog.
    */
   public void dismiss() {
      synchronized (this) {
         // This flag is never cleared, so a dismissed instance cannot be shown again.
         isDismissed = true;

         // If the dialog is already created we can close it.
         // If not, the presenter will not show it after creating it since we
         // setting isDismissed to true
         if (m_Dialog != null) {
            // The dialog must be dismissed on the UI thread. Its OnDismissListener then reports to
            // native code through notifyDismiss.
            m_Activity.runOnUiThread(new Runnable() {
               public void run() {
                  // A second dismiss() can post before the first one has run.
                  if (m_Dialog != null) {
                     m_Dialog.dismiss();
                     // We will not reuse this object
                     m_Dialog = null;
                  }
               }
            });
         }
      }
   }

   /**
    * Creates and shows this alert dialog.
    */
   public void show() {
      // Locking the same object as dismiss() means a dialog already dismissed is never queued for
      // presentation.
      synchronized (this) {
         // If we are not dismissed yet we should show the dialog.
         if (!isDismissed) {
            // Run it on the main UI thread since only that thread can do it
            m_Activity.runOnUiThread(m_Presenter);
         }
      }
   }
}
