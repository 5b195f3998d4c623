/*
 * Speaks one sentence for the robot and reports back through its socket when the sentence is
 * finished. The constructor builds a TextToSpeech engine with this object as its init listener.
 * Once onInit sees success, it sets language, speed and pitch, hooks a progress listener and calls
 * start, which runs run on a new thread. run reads the socket's state and data, builds the
 * matching sentence from string resources and queues it. It then waits until the engine's
 * callbacks clear mSpeaking and sends the paired done state back through the socket.
 */
package com.prilenex.robotic.bellinofree.speech;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.prilenex.robotic.bellinofree.R;
import com.prilenex.robotic.bellinofree.manager.BotManager;

import java.util.HashMap;
import java.util.Locale;

public class VoiceOutput implements Runnable, TextToSpeech.OnInitListener {
	
	/**
	 * Bundle keys read from the socket's data: the name for I_KNOW_U and REPEAT_NAME, the joke
	 * text for JOKE and the face count for SEE_U_YES.
	 */
	public static final String DATA_NAME = "Name";
	public static final String DATA_JOKE = "joke";
	public static final String DATA_COUNT = "facecount";
	

	private Context mContext;
	private TextToSpeech mVoice;

	/**
	 * Supplies the state that picks the sentence and that sentence's data, and receives the done
	 * message after speaking.
	 */
	private BotManager.ManagerSockets.SpeakSocket mSocket;
	private Thread mThread;
	// true from a sentence's speak until the engine reports that it is done with it
	private volatile boolean mSpeaking;
	
		
	public VoiceOutput(Context context, BotManager.ManagerSockets.SpeakSocket socket) {
		
		this.mContext = context;		
		this.mSocket = socket;
		
		// Engine setup finishes later in onInit; no thread starts until it reports success, so a
		// failed init means nothing is spoken and no reply is sent.
		mVoice = new TextToSpeech(this.mContext, this);

	}
	
	
	@Override
	public void onInit(int status) {
		
		Log.d("bellino","onInit sound");
		
		if(status == TextToSpeech.SUCCESS) {
			
			mVoice.setLanguage(Locale.US);
			
			mVoice.setSpeechRate(0.9f);
			mVoice.setPitch(1.5f);
			// Every way an utterance can end clears the flag, so the wait in run ends on success,
			// error or interruption alike.
			mVoice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					mSpeaking = false;
				}

				@Override
				public void onError(String utteranceId) {
					mSpeaking = false;
				}

				@Override
				public void onStop(String utteranceId, boolean interrupted) {
					mSpeaking = false;
				}
			});
			
			// Starting only here ensures the engine is ready before run calls speak.
			start();

		}
		
	}

	/**
	 * Each call creates a new thread for a single pass of run, so one call speaks one sentence for
	 * whatever state the socket holds at that moment.
	 */
	public void start() {

		mThread = new Thread(this);
		mThread.start();

	}
	
	public void stop() {
		
		// Stopping the engine ends the current utterance; the listener's onStop then clears
		// mSpeaking, so a waiting run moves on and still sends its done state.
		if(mVoice.isSpeaking()) {
		
			mVoice.stop();
			
		}
		
	}
	
	public void release() {
		
		mVoice.shutdown();
		// No engine report follows a shutdown, so a run that still waits for one ends here.
		mSpeaking = false;
		
	}
	

		
	@Override
	public void run() {
		
		String output = null; // Text
		Bundle extras = null; // Data passed on with the message
		BotManager.SpeakMessages nextstate = null;		
		
		
		// A state with no case here leaves output null, so nothing is spoken and no message is
		// sent.
		switch(mSocket.getState()) {
		
			case HELLO:
				
				// Example: "Hello"
				output = mContext.getResources().getString(R.string.speak_hello);			
				nextstate = BotManager.SpeakMessages.HELLO_DONE;
				
				break;
				
			case SEE_U_YES:
				
				// Bundle.getInt yields 0 when the key is missing. Only 1 and 2 get their own
				// sentences; any other value, 0 included, is spoken between the start and stop
				// strings, so 4 gives speak_more_faces_start + "4" + speak_more_faces_stop.
				int count = mSocket.getData().getInt(DATA_COUNT);
				
				if(count == 1) {
					// One face
					output = mContext.getResources().getString(R.string.speak_see_yes);	
				
				} else if (count == 2) {
					// Two faces
					output = mContext.getResources().getString(R.string.speak_two_faces);
					
				} else {
					// More faces, the count is spoken
					output = mContext.getResources().getString(R.string.speak_more_faces_start)
							+ count
							+ mContext.getResources().getString(R.string.speak_more_faces_stop);
				}
				
				nextstate = BotManager.SpeakMessages.SEE_U_YES_DONE;
				
				break;
				
			case SEE_U_NO:
				
				output = mContext.getResources().getString(R.string.speak_see_no);
				nextstate = BotManager.SpeakMessages.SEE_U_NO_DONE;
				
				break;
				
			case BYE:
				
				output = mContext.getResources().getString(R.string.speak_bye);				
				nextstate = BotManager.SpeakMessages.BYE_DONE;
				
				break;
				
			case I_KNOW_U:
				
				// Create our output sentence: "Hi again. You are ... "
				String name = mSocket.getData().getString(DATA_NAME);				
				output = mContext.getResources().getString(R.string.speak_identify_yes)
							+ " "
						 + name;					
				nextstate = BotManager.SpeakMessages.I_KNOW_YOU_DONE; 
							
				break;
				
			case DONT_KNOW_U:
				
				// Output is like "Hi, who are u"
				output = mContext.getResources().getString(R.string.speak_identify_no);		
				nextstate = BotManager.SpeakMessages.WHO_ARE_YOU_DONE; 
							
				break;
				
			case DONT_UNDERSTAND_U:
				
				output = mContext.getResources().getString(R.string.speak_understand_no);
				nextstate = BotManager.SpeakMessages.DONT_UNDERSTAND_U_DONE; 
				
				break;
				
				
			case REPEAT_NAME:
				
				// Create our output sentence: "I understood ... Is that correct?"
				String aname = mSocket.getData().getString(DATA_NAME);	
				output = mContext.getResources().getString(R.string.speak_understand_correctly_start)
						+ " "
						+ aname
						+ mContext.getResources().getString(R.string.speak_understand_correctly_stop);
				
				nextstate = BotManager.SpeakMessages.REPEAT_NAME_DONE;
				
				break;
				
			case ASK_FOR_NAME_AGAIN:
				// Ask again "What is your name?"
				output = mContext.getResources().getString(R.string.speak_ask_for_name_again);				
				// Reports the same done state as DONT_KNOW_U, so the answer to the repeated
				// question is handled as after the first one.
				nextstate = BotManager.SpeakMessages.WHO_ARE_YOU_DONE; 

				break;
				
			case DONT_TRY_AGAIN_GET_TO_KNOW:
				output = mContext.getResources().getString(R.string.speak_dont_try_again_answer);				
				nextstate = BotManager.SpeakMessages.DONT_TRY_AGAIN_GET_TO_KNOW_DONE; 
								
				break;
				
			case REPEAT_GET_TO_KNOW:
				output = mContext.getResources().getString(R.string.speak_try_get_to_know_again);				
				nextstate = BotManager.SpeakMessages.REPEAT_GET_TO_KNOW_DONE;
				
				break;
				
			case LOOK_AT_ME:
				output = mContext.getResources().getString(R.string.speak_look_at_me);				
				nextstate = BotManager.SpeakMessages.LOOK_AT_ME_DONE; 
			
				// Only this case passes the socket's data back with the done message; every other
				// case sends null extras.
				extras = mSocket.getData();
				
				break;
				
			case NICE_TO_MEET_U:
				output = mContext.getResources().getString(R.string.speak_now_i_know);
				nextstate = BotManager.SpeakMessages.NICE_TO_MEET_U_DONE;
				
				break;
				
			case JOKE:
				
				String joke = mSocket.getData().getString(DATA_JOKE);
				output = mContext.getResources().getString(R.string.speak_tell_a_joke) + " " + joke;
				nextstate = BotManager.SpeakMessages.JOKE_DONE; 
				
				break;
				
			case SMILE:				
				output = mContext.getResources().getString(R.string.speak_laughing);							
				nextstate = BotManager.SpeakMessages.SMILING_DONE;
			
				break;
				
			case NO_SMILE:				
				output = mContext.getResources().getString(R.string.speak_no_laughing);							
				nextstate = BotManager.SpeakMessages.NO_SMILING_DONE;
			
				break;
				
			case SAY_OWN_NAME:
				output = mContext.getResources().getString(R.string.speak_own_Name);
					nextstate = BotManager.SpeakMessages.OWN_NAME_DONE;
				
				break;
				
			case I_AM_FINE:
				output = mContext.getResources().getString(R.string.speak_i_am_fine);
				nextstate = BotManager.SpeakMessages.I_AM_FINE_DONE;
				
				break;
			
			case TIMEOUT:				
				output = mContext.getResources().getString(R.string.speak_timeout);							
				nextstate = BotManager.SpeakMessages.TIMEOUT;
					
				break;
				
			case SEE_NO_ONE_AFTER_JOKE:				
				output = mContext.getResources().getString(R.string.speak_no_face_after_joke);							
				nextstate = BotManager.SpeakMessages.NO_ONE_AFTER_JOKE_DONE;
					
				break;
				
		}
		
		// Let's talk
		if(output != null) {
		
			// With QUEUE_ADD, this sentence is spoken after anything already queued instead of
			// cutting it off. The engine may start it later, so its end is told by its id.
			HashMap<String, String> params = new HashMap<>();
			// Every case that sets output also sets nextstate, so the id is the done state's name,
			// for example HELLO_DONE.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, nextstate.name());
			// The flag is raised before speak so that a quick onDone cannot clear it first and
			// then be overwritten, which would leave the wait below spinning.
			mSpeaking = true;
			// When speak rejects the sentence no callback follows, so the flag is cleared here;
			// the busy wait below then ends at once and the done state is still sent.
			if (mVoice.speak(output, TextToSpeech.QUEUE_ADD, params) != TextToSpeech.SUCCESS)
				mSpeaking = false;
		
			// And now wait until we have spoken everything
		    while(mSpeaking) {}
		    
		    // Ok, we have finished talking
		    mSocket.sendMessage(nextstate, extras);

		}

	}

}
