/*
 * Wraps Android's SpeechRecognizer in a bound service that is driven by Messenger commands. A
 * client registers its reply messenger and then asks for infinite or timed listening, and
 * recognized phrases are forwarded to it as MSG_RECEIVED_WORDS. A 5-second CountDownTimer restarts
 * the recognizer whenever speech has not begun within an interval. In timed mode each lapse also
 * increments mTimeoutCounter, and on reaching mTimeout the service stops and sends
 * MSG_REACHED_TIMEOUT. Restarts and stops are posted to the service's own messenger, so the
 * recognizer is created and destroyed only in IncomingHandler.
 */
package com.prilenex.robotic.bellinofree.hearing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VoiceRecognitionService extends Service {

	  /**
	   * onBind hands out this messenger's binder; its handler runs on the Looper of the thread
	   * that constructs the service.
	   */
	  protected final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));
	  /**
	   * Set by MSG_REGISTER_CLIENT and cleared when a send fails; while it is null, results and
	   * timeouts are dropped.
	   */
	  protected Messenger mClient;
	  protected SpeechRecognizer mSpeechRecognizer;
	  protected Intent mSpeechRecognizerIntent;
	  /**
	   * Counted in 5 s intervals, not milliseconds.
	   */
	  protected int mTimeout;
	  private Context mContext;

	  protected final int mCountdownInterval = 5 * 1000; // 5 seconds
	  // true while the no-speech countdown is running
	  protected volatile boolean mIsCountDownOn;
	  protected final String TAG = "VrService";
	  /**
	   * Chooses in onFinish between restarting forever and counting toward mTimeout.
	   */
	  protected boolean mLoopInfinitely = true;
	  
	  private boolean mIsErrorAllowed;
	  
	  // message is coming from BotListener - listening without timeout
	  static final int MSG_START_INFINITE_LISTENING = 1;
	  
	  // message is coming from BotListener - stopping sub service listening
	  static final int MSG_RECOGNIZER_CANCEL = 2;
	  
	  // message is coming from BotListener - registering the client
	  static final int MSG_REGISTER_CLIENT = 3;
	  
	  // message is sent from here to BotListener - recognized words
	  static final int MSG_RECEIVED_WORDS = 4;
	  
	  // error message for BotListener
	  static final int MSG_ERROR = 5;
	  
	  // message is coming from BotListener - starting listening with timeout
	  static final int MSG_START_LISTENING_WITH_TIMEOUT = 6;
	  
	  // message is sent by restartListener
	  static final int MSG_CONTINUE_LISTENING = 8;
	  
	  // message is sent from here to BotListener - listening timeout reached
	  static final int MSG_REACHED_TIMEOUT = 9;
	  
	  // turn on audio
	  static final int MSG_TURN_ON_AUDIO = 10;
	  
	  // data received from BotListener
	  static final String DATA_TIMEOUT = "data_timeout";

	  private boolean mIsStreamSolo = false;
	  // shows if it's already listening or not
	  private boolean mIsListening;
	  /**
	   * Reset to 0 by onError and by every sendMessageToClient, so each new listening round counts
	   * from zero.
	   */
	  protected int mTimeoutCounter = 0;

	  protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(mCountdownInterval, mCountdownInterval) {

	    @Override
	    public void onTick(long millisUntilFinished) {
	      mIsCountDownOn = true;
	    }

	    @Override
	    public void onFinish() {
	      Log.d(TAG, "Countdown onFinish");
	      mIsCountDownOn = false;      
	      if (mLoopInfinitely) {
	    	  restartListener();
	      }
	      else {
	    	  mTimeoutCounter++;
	    	  Log.d(TAG, "Timer is:" + mTimeoutCounter);
	    	  // With mTimeout 2, the first lapse makes the counter 1 and restarts; the second
	    	  // makes it 2 and reports the timeout. A timeout under 5000 ms gives 0 and ends at
	    	  // the first lapse.
	    	  if (mTimeoutCounter >= mTimeout) {
	    		  stopListener();
			      sendMessageToClient(MSG_REACHED_TIMEOUT, null);
	    	  }
	    	  else
	    		  restartListener();
	      }
	    }
	    
	    

	  };

	  // The recognition listener used for listening
	  protected class SpeechRecognitionListener implements RecognitionListener {

	    @Override
	    public void onBeginningOfSpeech() {
	      // Once speech begins, the countdown is cancelled so a long utterance is not cut off by a
	      // restart.
	      if (mIsCountDownOn) {
	        mIsCountDownOn = false;
	        mNoSpeechCountDown.cancel();
	      }
	      Log.d(TAG, "onBeginingOfSpeech");
	    }

	    @Override
	    public void onBufferReceived(byte[] buffer) {
	      Log.d(TAG, "onBufferReceived");
	    }

	    @Override
	    public void onEndOfSpeech() {
	    }

	    @Override
	    public void onError(int error) {
	      if (mIsCountDownOn) {
	        mIsCountDownOn = false;
	        mNoSpeechCountDown.cancel();
	      }
	      mIsListening = false;
	      Log.d(TAG, "error = " + error);
	      // Errors reset the timed window and always restart, so they never reach the client as
	      // MSG_ERROR.
	      mTimeoutCounter = 0;
		  restartListener();
	    }

	    @Override
	    public void onEvent(int eventType, Bundle params) {

	    }

	    @Override
	    public void onPartialResults(Bundle partialResults) {
	      Log.d(TAG, "onPartialResults");
	    }

	    @Override
	    public void onReadyForSpeech(Bundle params) {
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	      }
	    }
	    
	    @Override
	    public void onResults(Bundle results) {
	      Log.d(TAG, "onResults");
	      ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
	      for (String result : matches)
	    	  Log.d(TAG, result);
	      // The whole results bundle is forwarded; the recognizer stays alive until the client
	      // sends MSG_RECOGNIZER_CANCEL.
	      sendMessageToClient(MSG_RECEIVED_WORDS, results);
	    }

	    @Override
	    public void onRmsChanged(float rmsdB) {
	    }

	  }

	  protected class IncomingHandler extends Handler {
	    private WeakReference<VoiceRecognitionService> mtarget;

	    IncomingHandler(VoiceRecognitionService target) {
	      mtarget = new WeakReference<VoiceRecognitionService>(target);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      Log.d(TAG, "Handle Message: " + msg.what);
	      final VoiceRecognitionService target = mtarget.get();

	      switch (msg.what) {
	      case MSG_START_LISTENING_WITH_TIMEOUT:
	    	  Bundle data = msg.getData();
	    	  // timeout counted in countdown intervals
	    	  target.mTimeout = data.getInt(DATA_TIMEOUT) / target.mCountdownInterval;
	    	  target.mIsErrorAllowed = true;
	    	  startListening();
	    	  // The mode flag is set after startListening, but it is only read when the countdown
	    	  // finishes later on this handler's thread.
	    	  target.mLoopInfinitely = false;
	    	  break;
	      case MSG_START_INFINITE_LISTENING:
	    	startListening();
	        target.mLoopInfinitely = true;
	        target.mIsErrorAllowed = false;
	        break;
	      case MSG_CONTINUE_LISTENING:
	    	  startListening();
	    	  break;
	      case MSG_RECOGNIZER_CANCEL:
	        if (target.mSpeechRecognizer != null) {
	          target.mSpeechRecognizer.destroy();
	          target.mNoSpeechCountDown.cancel();
	          target.mIsCountDownOn = false;
	          target.mIsListening = false;
	        }
	        break;
	      case MSG_REGISTER_CLIENT:
			  target.mClient = msg.replyTo;
	        break;
	      default:
	        break;
	      }
	    }
	    
	    private void startListening() {
		    	final VoiceRecognitionService target = mtarget.get();
		        // While a recognizer is active, start requests create nothing new, yet the callers
		        // above still update the mode fields.
		        if (!target.mIsListening) {
		        	// A fresh recognizer is needed each time because MSG_RECOGNIZER_CANCEL
		        	// destroys the previous one.
		        	target.mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(target);
		        	target.mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
		        	target.mSpeechRecognizer.startListening(target.mSpeechRecognizerIntent);
		            target.mIsListening = true;
		            mNoSpeechCountDown.start();
		            mIsCountDownOn = true;
		        }
		    }
	  }
	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    mContext = this;
	    // This recognizer is replaced by the first startListening call.
	    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
	    mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
	    mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

	    mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
	    mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
	  }

	  @Override
	  public IBinder onBind(Intent arg0) {
	    Log.d(TAG, "onBind");
	    return mServerMessenger.getBinder();
	  }

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (mIsCountDownOn) {
	      mNoSpeechCountDown.cancel();
	    }
	    if (mSpeechRecognizer != null) {
	      mSpeechRecognizer.destroy();
	    }
	  }

	  protected void sendMessageToClient(int message, Bundle data) {
	    if (mClient != null) {
	      // Every message sent to the client restarts the timeout count.
	      mTimeoutCounter = 0;
	      Message msg = Message.obtain(null, message);
	      if (data != null)
	    	  msg.setData(data);
	      try {
	        Log.d(TAG, "Send message to HumiListener");
	        mClient.send(msg);
	      }
	      catch (RemoteException ex) {
	        Log.d(TAG, "Caught remoteExeption: " + ex.getMessage());
	        mClient = null;
	      }
	    }
	  }
	  
	  public void restartListener() {
		  // Both messages queue on the service's own handler in order: cancel destroys the
		  // recognizer and clears mIsListening, then continue builds a new one in the same mode.
		  Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
		  try {
			  mServerMessenger.send(message);
			  message = Message.obtain(null, MSG_CONTINUE_LISTENING);
			  mServerMessenger.send(message);
		  } catch (RemoteException e) {
			  Log.d(TAG, "restartListener Exception: " + e.getMessage());
		  }
	  }
	  
	  private void stopListener() {
		  // Unlike restartListener, no continue message follows, so listening stays off until the
		  // client sends a new start command.
		  Message message = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
		  try {
			  mServerMessenger.send(message);
		  } 
		  catch (RemoteException e) {
			  Log.d(TAG, "stopListener() Exception: " + e.getMessage());
		  }
	  }

	}
