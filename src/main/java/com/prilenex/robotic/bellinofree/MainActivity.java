/*
 * Runs the main robot screen with the screen kept on and a hidden action bar title, shows a
 * commands panel only after the menu action, and shows a connection banner whenever a connectivity
 * broadcast reports no network. The ad view falls back to a clickable image that opens a market
 * details page when the ad fails to load. Each onStart checks for two required packages and offers
 * to install either one through a dialog. It builds the BotManager once both packages are present,
 * and onPause and onResume then pass through to that manager.
 */
package com.prilenex.robotic.bellinofree;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prilenex.robotic.bellinofree.manager.BotManager;
import com.prilenex.robotic.bellinofree.manual.CommandsFragment;

public class MainActivity extends Activity {

  public static final String GOOGLE_PACKAGE_NAME = "com.google.android.googlequicksearchbox";

  public static final String TTS_PACKAGE_NAME = "com.google.android.tts";

  public static final String TAG = "bellino";

  private BotManager mBotManager;

  private View mFragmentView;

  private BroadcastReceiver mConnectionChangeReceiver;

  private ActionBar mActionBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The window stays lit for as long as this activity's window is visible, so the screen does
    // not time out while the robot face runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    mActionBar = getActionBar();
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setDisplayShowHomeEnabled(false);
    // With a null background drawable, no background is drawn behind the action bar's remaining
    // items.
    mActionBar.setBackgroundDrawable(null);
    setContentView(R.layout.activity_main);

    // This must come after setContentView, because showAdvertising looks up its views by id in the
    // inflated layout.
    showAdvertising();
    
    // The layout declares the commands fragment, so setContentView has already created it and its
    // view. That view starts INVISIBLE; the menu action shows it and the back key hides it again.
    CommandsFragment commandsFragment = (CommandsFragment) getFragmentManager().findFragmentById(R.id.idCommandFragment);
    mFragmentView = commandsFragment.getView();
    mFragmentView.setVisibility(View.INVISIBLE);

    final LinearLayout connectionLayout = (LinearLayout) findViewById(R.id.idConnectionDialogLayout);
    // The receiver captures connectionLayout and rechecks isOnline on every CONNECTIVITY_ACTION
    // broadcast. It hides the banner when a network is connected or connecting, and shows it
    // otherwise.
    mConnectionChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Connection state is changed");
        if (isOnline()) {
          connectionLayout.setVisibility(View.GONE);
        } else {
          connectionLayout.setVisibility(View.VISIBLE);
        }
      }
    };
    registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * The custom image is the fallback for the ad view: it is shown when the ad fails to load and
   * removed when an ad arrives. Clicking it opens the market details page for a fixed package id.
   */
  private void showAdvertising() {
    final ImageView customView = (ImageView) findViewById(R.id.idCustomAdView);
    customView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prilenex.robotic.bellino"));
        startActivity(intent);
      }
    });
    AdView admobView = (AdView) findViewById(R.id.idAdmobView);
    AdRequest adRequest = new AdRequest.Builder().build();
    admobView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int i) {
        Log.e(TAG, "Admob has failed to load.");
        customView.setVisibility(View.VISIBLE);
      }
      @Override
      public void onAdLoaded() {
        Log.d(TAG, "Admob is loaded.");
        customView.setVisibility(View.GONE);
      }
    });
    admobView.loadAd(adRequest);
  }

  /**
   * Any exception yields false. When there is no active network, getActiveNetworkInfo returns
   * null, and the NullPointerException thrown by the next call also lands in the catch, so the
   * method reports offline.
   */
  private boolean isOnline() {
    boolean result = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      result = netInfo.isConnectedOrConnecting();
    } catch (Exception e) {
      result = false;
    }
    return result;
  }

  /**
   * The lookup only tests whether the package exists; the returned info is discarded. A
   * NameNotFoundException is the sole path to false.
   */
  private boolean isPackageInstalled(String packagename) {
    boolean result = true;
    PackageManager packageManager = getPackageManager();
    try {
      packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      result = false;
    }
    return result;
  }

  /**
   * "Yes" closes the dialog and opens the market page for packagename. "No" closes it and finishes
   * the whole activity. Because the dialog is cancelable, the back key dismisses it without either
   * action.
   */
  private AlertDialog makeAlertDialogToPlayStore(String text, final String packagename) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Package not found");
    builder.setMessage(text);
    builder.setCancelable(true);
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
        dialog.cancel();
        startActivity(intent);
      }
    });
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        MainActivity.this.finish();
      }
    });
    AlertDialog alert = builder.create();
    return alert;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // onCreate registers the receiver, so it is unregistered here.
    unregisterReceiver(mConnectionChangeReceiver);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");
  }

  /**
   * onStart runs each time the activity becomes visible, so the install dialogs reappear on every
   * return while a package is still missing. If both packages are missing, both dialogs are shown,
   * one on top of the other.
   */
  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");

    if (!isPackageInstalled(GOOGLE_PACKAGE_NAME)) {
      String text = "Google package was not found!\nTry to install it?";
      AlertDialog googleAlert = makeAlertDialogToPlayStore(text, GOOGLE_PACKAGE_NAME);
      googleAlert.show();
    }
    if (!isPackageInstalled(TTS_PACKAGE_NAME)) {
      String text = "Text to speech package was not found!\nTry to install it?";
      AlertDialog ttsAlert = makeAlertDialogToPlayStore(text, TTS_PACKAGE_NAME);
      ttsAlert.show();
    }
    // The packages are checked again here, so if the user installs them and comes back, the next
    // onStart creates the manager. The null check keeps it to one instance for the life of the
    // activity.
    if (mBotManager == null && isPackageInstalled(GOOGLE_PACKAGE_NAME) && isPackageInstalled(TTS_PACKAGE_NAME)) {
      mBotManager = new BotManager(this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
    // mBotManager stays null while a required package is missing, so both pause and resume are
    // guarded. Since onResume follows onStart, a manager created in onStart is resumed straight
    // away.
    if (mBotManager != null) {
      mBotManager.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    if (mBotManager != null) {
      mBotManager.resume();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  /**
   * Showing the commands panel and hiding the action bar is undone by the back-key branch in
   * onKeyDown. Every item, including unknown ones, is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.action_menu:
        mActionBar.hide();
        mFragmentView.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * When the commands panel is visible, the back key only closes it and restores the action bar,
   * returning false without calling super, so the activity is not finished. Otherwise back, like
   * every other key, goes to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      {
        Log.d(TAG, "Back button is pushed");
        if (mFragmentView.getVisibility() == View.VISIBLE) {
          mActionBar.show();
          mFragmentView.setVisibility(View.INVISIBLE);
        } else {
          result = super.onKeyDown(keyCode, event);
        }
        break;
      }
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }
}
