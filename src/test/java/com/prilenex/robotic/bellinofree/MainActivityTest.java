/*
 * Checks MainActivity's screen and start-up rules: the full screen layout and the commands overlay
 * with the back key, the connection notice that follows connectivity broadcasts, the own banner
 * that opens the store, and the dialogs shown when a needed package is missing. The last two tests
 * build the activity directly after installing only one package, so no speech engine is made.
 */
package com.prilenex.robotic.bellinofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * A full back press needs both the down and the up event.
   */
  private static void back(MainActivity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void startsFullScreenWithTheFaceAndTheCommandsOverlayToggles() {
    Phone phone = new Phone();
    MainActivity activity = phone.activity;
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue(activity.getActionBar().isShowing());
    // The action bar shows, but without its title flag.
    assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.idAnimationView).getVisibility());
    View commands = activity.getFragmentManager().findFragmentById(R.id.idCommandFragment).getView();
    assertEquals(View.INVISIBLE, commands.getVisibility());

    // The menu action shows the commands overlay and hides the action bar; a pump runs what the
    // click left on the main looper.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_menu));
    phone.pump();
    assertEquals(View.VISIBLE, commands.getVisibility());
    assertFalse(activity.getActionBar().isShowing());

    // The first back only closes the overlay and brings the action bar back; only the second
    // finishes the activity.
    back(activity);
    phone.pump();
    assertEquals(View.INVISIBLE, commands.getVisibility());
    assertTrue(activity.getActionBar().isShowing());
    assertFalse(activity.isFinishing());
    back(activity);
    assertTrue(activity.isFinishing());
    phone.stop();
  }

  @Test
  public void connectionNoticeFollowsTheNetwork() {
    Phone phone = new Phone();
    View notice = phone.activity.findViewById(R.id.idConnectionDialogLayout);
    // With the default network the notice starts hidden.
    assertEquals(View.GONE, notice.getVisibility());
    ConnectivityManager connectivity =
        (ConnectivityManager) phone.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    // No active network plus a connectivity broadcast shows the notice.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    phone.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    phone.pump();
    assertEquals(View.VISIBLE, notice.getVisibility());

    // A connected wifi network hides the notice again.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    phone.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    phone.pump();
    assertEquals(View.GONE, notice.getVisibility());
    phone.stop();
    // Destroying the activity must unregister the connectivity receiver, otherwise the application
    // would still hold one for this action.
    phone.controller.destroy();
    assertFalse(shadowOf(phone.activity.getApplication())
        .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
  }

  @Test
  public void failedAdShowsTheOwnBannerThatOpensTheStore() {
    Phone phone = new Phone();
    // The own banner is expected to be visible right after start; clicking it opens the store page
    // of the app's paid package.
    View banner = phone.activity.findViewById(R.id.idCustomAdView);
    assertEquals(View.VISIBLE, banner.getVisibility());
    banner.performClick();
    Intent store = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.prilenex.robotic.bellino", store.getDataString());
    phone.stop();
  }

  @Test
  public void missingTtsOffersTheStore() {
    // Only the Google package is installed, so the speech package is reported missing in a single
    // dialog.
    Phone.installPackages(MainActivity.GOOGLE_PACKAGE_NAME);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Text to speech package was not found!"));
    // The positive button opens the store page of the speech package without finishing the
    // activity, and no TextToSpeech is ever created.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=" + MainActivity.TTS_PACKAGE_NAME,
        shadowOf(activity).getNextStartedActivity().getDataString());
    assertFalse(activity.isFinishing());
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void missingGoogleAppAndNoClosesTheActivity() {
    // Only the speech package is installed here, so the Google package is reported missing.
    Phone.installPackages(MainActivity.TTS_PACKAGE_NAME);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Google package was not found!"));
    // The negative button finishes the activity and starts nothing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }
}
