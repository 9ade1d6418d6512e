/*
 * Drives both kernels' AlertDialog classes only through reflection: the same public constructor
 * taking (Activity, title, message, button order, labels), and the no-argument show and dismiss
 * methods. After each call the main looper is idled, and the test checks which platform button
 * slot carries each label. It also checks what the Engine recorded: notifyButtonPressed with the
 * dialog and the button index, and notifyDismiss with the dialog. Calls come either straight from
 * the test thread or from a separate thread that finishes before the UI thread runs any posted
 * work. Engine.reset before each case keeps index 0 of every recorded list pointing at the current
 * dialog.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Both kernels' alert dialogs, as native code drives them. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest
{
	/**
	 * Both classes must expose the identical constructor and method names, because nothing here
	 * refers to them except by reflection.
	 */
	private static final Class<?>[] DIALOGS = { AlertDialog.class, com.dravaren.sparkpromo.kernel.AlertDialog.class };
	private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
	private static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

	private Activity activity;

	@Before
	public void setUp()
	{
		Engine.reset();
		// setup takes the activity through create, start and resume, so dialogs can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Object create(Class<?> type, int buttonOrder, String... buttons) throws Exception
	{
		// The parameter types must match exactly; the varargs labels arrive as one String[].
		return type.getConstructor(Activity.class, String.class, String.class, int.class, String[].class)
				.newInstance(activity, "Title", "Message", buttonOrder, buttons);
	}

	private static void call(Object dialog, String method) throws Exception
	{
		dialog.getClass().getMethod(method).invoke(dialog);
		// show and dismiss do their work on the main looper, so idling it is what makes the dialog
		// appear or vanish before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Native code calls from its own thread: the calls post their work before the UI thread runs any. */
	private static void callFromEngine(final Object dialog, final String... methods) throws Exception
	{
		Thread engine = new Thread(() -> {
			try
			{
				for (String method : methods)
				{
					dialog.getClass().getMethod(method).invoke(dialog);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
		});
		engine.start();
		// join makes every listed call finish posting before the idle below, so the looper then
		// runs their work in the order the calls posted it.
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsTakeTheSlotsOfTheirOrderAndReportTheirIndex() throws Exception
	{
		// On this platform's layout the positive button stands right of the neutral one, so the
		// probed order puts the first button on the negative slot and the third on the positive.
		int[][][] slots = {
			{ { POSITIVE }, { POSITIVE, NEGATIVE }, { POSITIVE, NEUTRAL, NEGATIVE } },
			{ { NEGATIVE }, { NEGATIVE, POSITIVE }, { NEGATIVE, NEUTRAL, POSITIVE } },
			{ { POSITIVE }, { POSITIVE, NEGATIVE }, { POSITIVE, NEUTRAL, NEGATIVE } },
		};
		String[] labels = { "Yes", "Maybe", "No" };

		for (Class<?> type : DIALOGS)
		{
			// order indexes the first level of slots, and count selects its inner row through
			// count - 1; slots[1][2] puts "Yes" on NEGATIVE, "Maybe" on NEUTRAL and "No" on
			// POSITIVE.
			for (int order = 0; order < 3; order++)
			{
				for (int count = 1; count <= 3; count++)
				{
					// Resetting inside the loop keeps get(0) below pointing at this dialog's press
					// rather than an earlier case's.
					Engine.reset();
					String[] buttons = java.util.Arrays.copyOf(labels, count);
					Object dialog = create(type, order, buttons);
					call(dialog, "show");
					android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
					assertTrue(shown.isShowing());

					int[] expected = slots[order][count - 1];
					for (int i = 0; i < count; i++)
					{
						assertEquals(type + " order " + order, buttons[i], shown.getButton(expected[i]).getText().toString());
					}

					// Clicks the last label's slot, so the reported index must be count - 1; with
					// three buttons that is 2, the index of "No".
					shown.getButton(expected[count - 1]).performClick();
					shadowOf(Looper.getMainLooper()).idle();

					assertSame(dialog, Engine.calls("notifyButtonPressed").get(0)[0]);
					assertEquals(count - 1, Engine.calls("notifyButtonPressed").get(0)[1]);
					// A click must report the press and then the dismiss, both carrying the dialog
					// object itself.
					assertSame(dialog, Engine.calls("notifyDismiss").get(0)[0]);
				}
			}
		}
	}

	@Test
	public void dismissReportsItselfAndADialogDismissedBeforeItShowsNeverShows() throws Exception
	{
		for (Class<?> type : DIALOGS)
		{
			Engine.reset();
			Object dialog = create(type, 0, "OK");
			call(dialog, "show");
			android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

			// Dismiss is called twice from the engine thread, and the count at the end of the loop
			// shows that the second call records nothing.
			callFromEngine(dialog, "dismiss", "dismiss");

			assertFalse(shown.isShowing());
			assertSame(dialog, Engine.calls("notifyDismiss").get(0)[0]);

			// The dialog is dismissed before the UI thread gets to show it.
			callFromEngine(create(type, 0, "OK"), "show", "dismiss");

			// Whichever alert dialog is now the latest must not be showing.
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			// One notifyDismiss covers both the double dismiss and the never-shown dialog, so
			// neither of those adds a report of its own.
			assertEquals(1, Engine.calls("notifyDismiss").size());
		}
	}
}
