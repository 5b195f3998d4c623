/*
 * Runs speech listening for the conversation by binding to VoiceRecognitionService and talking to
 * it through two Messengers, ours for replies and the service's for commands. The constructor
 * binds, and onServiceConnected registers the reply messenger and then calls start(). start()
 * picks a listen mode from the socket state and mutes the music and system streams.
 * IncomingHandler receives the service's replies and unmutes. verifyReceivedWords matches the
 * heard phrases against Grammar and reports a ListenMessages value through the socket, or starts
 * listening again. isErrorAllowed, set in start(), decides whether unmatched speech is reported or
 * listening simply restarts.
 */
package com.prilenex.robotic.bellinofree.hearing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.prilenex.robotic.bellinofree.hearing.Grammar.Grammar;
import com.prilenex.robotic.bellinofree.manager.BotManager;

import java.util.ArrayList;

public class BotListener {
	
	private final String TAG = "HumiListener";
	private final String ServiceTAG = "VrService";
	
	// this one handles incoming messages from VoiceRecognitionService
	final Messenger mMessenger = new Messenger(new IncomingHandler());
  	// Messenger to VoiceRecognitionService
  	private Messenger mServiceMessenger;
  	/**
  	 * Becomes true as soon as bindService is requested, not when the connection arrives.
  	 */
  	private Boolean bindState = false;
  	Context mContext;
  	AudioManager mAudioManager;
  	private BotManager.ManagerSockets.ListenSocket mSocket;
  	/**
  	 * Written by start() for the current state and read by verifyReceivedWords when no phrase
  	 * matched.
  	 */
  	private Boolean isErrorAllowed = false;
  	private Grammar mGrammar;
  	
  	/**
  	 * Bundle key under which a recognized name travels with the NAME message.
  	 */
  	public static final String DATA_HEARD_NAME = "heardName";
  	
  	public BotListener(Context context, BotManager.ManagerSockets.ListenSocket socket) {
  		Log.d(TAG,"created listener");
  		this.mContext = context;
  		this.mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
  		this.mSocket = socket;
  		this.mGrammar = new Grammar(context);
  		// Listening does not begin here; it begins only once onServiceConnected has registered the
  		// reply messenger.
  		bindService();
  	}
  	
  	public void bindService() {
  		Log.d(TAG,"bindService");
	    // Prevents a second bind with the same connection while one is already held.
	    if (!bindState) {
	      mContext.bindService(new Intent(mContext, VoiceRecognitionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	      bindState = true;
	    }
  	}
  	
  	/**
  	 * Unbinds while a binding is held, also before the connection arrives or after the service has
  	 * disconnected. Audio is unmuted because listening may have left the music and system streams
  	 * muted.
  	 */
  	public void unbindService() {
  		Log.d(TAG,"unbindService");
	    if (mContext != null && bindState) {
	      // Unregister from the VoiceRecognitionService
          mContext.unbindService(mServiceConnection);
          bindState = false;
          turnOnAudio();
	    }
  	}

  	private final ServiceConnection mServiceConnection = new ServiceConnection() {

	  // MSG_REGISTER_CLIENT hands the service our reply messenger, and it must be sent before
	  // start() so that replies have a destination.
	  public void onServiceConnected(ComponentName className, IBinder service) {
	    Log.d(TAG,"onServiceConnected");

	    mServiceMessenger = new Messenger(service);
	    Message msg = new Message();
	    msg.replyTo = mMessenger;
	    msg.what = VoiceRecognitionService.MSG_REGISTER_CLIENT;

	    try {
	      mServiceMessenger.send(msg);
	      start();
	      bindState = true;
	    }
	    catch (RemoteException e) {
	      e.printStackTrace();
	    }
	  }

	  public void onServiceDisconnected(ComponentName className) {
	    Log.d(TAG,"onServiceDisconnected");
	    // The binding stays until unbindService; the system connects again when the service restarts.
	    mServiceMessenger = null;
	  }
	};
	
	/**
	 * Chooses the listen mode from the socket state. Timeouts are in milliseconds, and the service
	 * divides them into 5 s intervals: 10000 gives 2 and 60000 gives 12.
	 */
	public void start() {
		Log.d(TAG,"start()");
		Bundle timeoutBundle = new Bundle();
		// Stays -1 in the default case; the service's handler falls through to its default branch
		// for that code and ignores it.
		int what = -1;
		// in every case we stop audio, except the no listen case
		turnOffAudio();
		switch (mSocket.getState()) {
			case WAIT_FOR_HELLO:
				// Greeting mode has no timeout and no error reporting, so unmatched speech leads
				// back into start() instead of UNDERSTAND_NO.
				isErrorAllowed = false;
				what = VoiceRecognitionService.MSG_START_INFINITE_LISTENING; // no timeout, infinite loop
				break;
			case WAIT_FOR_NAME:
				timeoutBundle.putInt(VoiceRecognitionService.DATA_TIMEOUT, 10000);
				what = VoiceRecognitionService.MSG_START_LISTENING_WITH_TIMEOUT;
				isErrorAllowed = true;
				break;
			case WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER:
				timeoutBundle.putInt(VoiceRecognitionService.DATA_TIMEOUT, 10000);
				what = VoiceRecognitionService.MSG_START_LISTENING_WITH_TIMEOUT;
				isErrorAllowed = true;
				break;
			case WAIT_FOR_MAIN_QUESTIONS:
				isErrorAllowed = true;
				// The main-question window is six times the 10000 ms used for short answers.
				timeoutBundle.putInt(VoiceRecognitionService.DATA_TIMEOUT, 60000);
				what = VoiceRecognitionService.MSG_START_LISTENING_WITH_TIMEOUT;
				break;
			case WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER:
				isErrorAllowed = true;
				timeoutBundle.putInt(VoiceRecognitionService.DATA_TIMEOUT, 10000);
				what = VoiceRecognitionService.MSG_START_LISTENING_WITH_TIMEOUT;
				break;
			default:
				// States with no listen mode undo the muting done just above.
				turnOnAudio();
				break;
		}
		startListener(what, timeoutBundle);
	}
	
	public Boolean isBinded() {
		return bindState;
	}
	
	public void stop() {
		stopListener();
	}
	
	private void startListener(int message, Bundle data) {
		Message msg = new Message();
      msg.what = message;
      msg.setData(data);
      
      try {
        // mServiceMessenger must already be set by onServiceConnected; a RemoteException is
        // swallowed, so nothing reaches the socket.
        mServiceMessenger.send(msg);
      }
      catch (RemoteException e) {
      }
	}
	
	private void stopListener() {
		// The service answers this by destroying its recognizer and cancelling its no-speech
		// countdown.
		Message msg = Message.obtain(null, VoiceRecognitionService.MSG_RECOGNIZER_CANCEL);
      try {
        mServiceMessenger.send(msg);
      }
      catch (RemoteException e) {
      }
	}
	
	// Handle incoming messages from VoiceRecognitionService
  	class IncomingHandler extends Handler {
    
		@Override
		public void handleMessage(Message msg) {
	
			Log.d(ServiceTAG,"Received Message from Service");
			
			switch (msg.what) {
			case VoiceRecognitionService.MSG_RECEIVED_WORDS:
				// Each reply unmutes first because start() left the streams muted.
				turnOnAudio();
				Bundle data = msg.getData();
				verifyReceivedWords(data);
				break;
			case VoiceRecognitionService.MSG_REACHED_TIMEOUT:
				turnOnAudio();
		        // Sent after the service counted mTimeout silent 5 s intervals, e.g. two intervals
		        // for a 10000 ms timeout.
		        mSocket.sendMessage(BotManager.ListenMessages.TIMEOUT, null);
		        break;
			case VoiceRecognitionService.MSG_ERROR:
				turnOnAudio();
		        mSocket.sendMessage(BotManager.ListenMessages.UNDERSTAND_NO, null);
		        break;
			default:
				super.handleMessage(msg);
			}
	    
		}
  	}
  	
  	private void turnOffAudio() {
  		Log.d(TAG,"turnOffAudio");
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        // The 300 ms pause blocks the calling thread after muting and before the start message is
        // sent.
        try {Thread.sleep(300);}catch(Exception ex) { Log.d(TAG,"Caught Exception while sleep: " + ex.getMessage());}
  	}
  	
  	private void turnOnAudio() {
  		// Mirrors the pause in turnOffAudio, here before the streams are unmuted.
  		try {Thread.sleep(300);}catch(Exception ex) { Log.d(TAG,"Caught Exception while sleep: " + ex.getMessage());}
  		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
  		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
  	}
  	
  	private void verifyReceivedWords(Bundle data) {
  		
  		String name = null;
  		
  		// SpeechRecognizer orders these candidate phrases from most to least confident, so the
  		// loop below tries the likeliest first.
  		ArrayList<String> heardWords = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
  		// The recognizer is cancelled before matching, so no further results arrive while this
  		// reply is handled.
  		stopListener();
  		
  		BotManager.ListenMessages message = null;
  		Boolean correctSuggestion = false;
  		
        // The loop ends at the first suggestion that sets correctSuggestion; later suggestions are
        // not examined.
        for (String suggestion : heardWords) {
        	
        	Log.d(TAG,"Understood: " + suggestion);
      	
        	switch (mSocket.getState()) {
        	case WAIT_FOR_HELLO:
        		if (mGrammar.checkGreeting(suggestion)) {
        			message = BotManager.ListenMessages.HELLO;
        			correctSuggestion = true;
        		}
        		break;
        	case WAIT_FOR_NAME:
        		name = mGrammar.checkName(suggestion);
        		if (name != null) {
        			message = BotManager.ListenMessages.NAME;
        			correctSuggestion = true;
        		}
        		break;
			case WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER:
				Boolean repeatAnswer = mGrammar.checkYes(suggestion);
				// A null answer means neither yes nor no: message becomes UNDERSTAND_NO but
				// correctSuggestion stays false, so the next suggestion is tried.
				if (repeatAnswer == null) {
					message = BotManager.ListenMessages.UNDERSTAND_NO;
				}
				else
				if (!repeatAnswer) {
					message = BotManager.ListenMessages.NO;
					correctSuggestion = true;
				}
				else {
					message = BotManager.ListenMessages.YES;
					correctSuggestion = true;
				}
				break;
			case WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER:
				Boolean answerUnderstand = mGrammar.checkYes(suggestion);
				if (answerUnderstand == null) {
					message = BotManager.ListenMessages.UNDERSTAND_NO;
				}
				else
				if (!answerUnderstand) {
					message = BotManager.ListenMessages.NO;
					correctSuggestion = true;
				}
				else {
					message = BotManager.ListenMessages.YES;
					correctSuggestion = true;
				}
				break;
			case WAIT_FOR_MAIN_QUESTIONS:
				// This match does not break, so a question match further down in the same
				// suggestion replaces BYE; one matching both checkBye and checkQuestionJoke yields
				// JOKE.
				if (mGrammar.checkBye(suggestion)) {
					message = BotManager.ListenMessages.BYE;
					correctSuggestion = true;
				}
				if (mGrammar.checkQuestionSeeMe(suggestion)) {
					message = BotManager.ListenMessages.SEE_ME;
					correctSuggestion = true;
					// This break only leaves the switch; the correctSuggestion check below ends
					// the loop.
					break;
				}
				else
				if (mGrammar.checkQuestionKnowMe(suggestion)) {
					message = BotManager.ListenMessages.WHO_AM_I;
					correctSuggestion = true;
					break;
				}
				else
				if (mGrammar.checkQuestionJoke(suggestion)) {
					message = BotManager.ListenMessages.JOKE;
					correctSuggestion = true;
					break;
				}
				else
				if (mGrammar.checkQuestionHowAreYou(suggestion)) {
					message = BotManager.ListenMessages.FEEL;
					correctSuggestion = true;
					break;
				}
				else
				if (mGrammar.checkQuestionWhatsYourName(suggestion)) {
					message = BotManager.ListenMessages.WHATS_YOUR_NAME;
					correctSuggestion = true;
					break;
				}
        		break;
        	default:
        		break;
        	}
        	
        	if (correctSuggestion) {
        		break;
        	}
        	
        }
        
        if (correctSuggestion) {
        	try {Thread.sleep(300);}catch(Exception ex) { Log.d(TAG,"Caught Exception while sleep: " + ex.getMessage());}
        	// name is non-null only when WAIT_FOR_NAME matched, so only NAME carries the data
        	// bundle.
        	if (name != null) {
        		Bundle nameData = new Bundle();
        		nameData.putString(DATA_HEARD_NAME, name);
        		mSocket.sendMessage(message, nameData);
        	}
        	else
        		mSocket.sendMessage(message, null);
        }
        else {
        	// In the yes/no states every unmatched case ends here with UNDERSTAND_NO, even when
        	// message was already set to it in the loop; in WAIT_FOR_HELLO start() restarts
        	// infinite listening.
        	if (isErrorAllowed) {
        		try {Thread.sleep(300);}catch(Exception ex) { Log.d(TAG,"Caught Exception while sleep: " + ex.getMessage());}
        		mSocket.sendMessage(BotManager.ListenMessages.UNDERSTAND_NO, null);
        	}
			else
				start();
        }
  	}
	
}
