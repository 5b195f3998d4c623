package com.prilenex.robotic.bellinofree.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prilenex.robotic.bellinofree.R;
import com.prilenex.robotic.bellinofree.animation.AnimationView;
import com.prilenex.robotic.bellinofree.camera.CameraManager;
import com.prilenex.robotic.bellinofree.data.JokesDBManager;
import com.prilenex.robotic.bellinofree.hearing.BotListener;
import com.prilenex.robotic.bellinofree.speech.VoiceOutput;

import org.opencv.android.JavaCameraView;

/**
 * Central state machine for the bot. It extends Handler, so every component message is queued and
 * then handled on the looper thread this Handler was created on, one at a time. Four sockets hold
 * each component's state, and mManagerState decides which group of message codes is accepted.
 */
public class BotManager extends Handler {

    private ManagerState mManagerState = ManagerState.LISTING;
    private BotListener mListener;
    private VoiceOutput mVoiceOutput;
    private CameraState mOldCameraState;
    private CameraManager mCameraManager;
    private AnimationView mAnimationView;
    private JokesDBManager mJokesDBManager;
    private Activity mActivity;
    private ManagerSockets mManagerSocket;
    private ManagerSockets.SpeakSocket mSpeakSocket;
    private ManagerSockets.CameraSocket mCameraSocket;
    private ManagerSockets.ListenSocket mListenSocket;
    private ManagerSockets.AnimationSocket mAniSocket;
    private ListenState savedListenState;

    /**
     * The activity layout must contain idCameraView and idAnimationView. The animation view starts
     * right away with its socket, in the IDLE state.
     */
    public BotManager(final Activity activity) {
        mActivity = activity;
        mManagerSocket = new ManagerSockets();
        mCameraSocket = mManagerSocket.new CameraSocket(CameraState.IDLE);
        mAniSocket = mManagerSocket.new AnimationSocket(AnimationState.IDLE);
        mListenSocket = mManagerSocket.new ListenSocket(ListenState.WAIT_FOR_HELLO);
        mSpeakSocket = mManagerSocket.new SpeakSocket(SpeakState.IDLE);
        mCameraManager = new CameraManager(mActivity, (JavaCameraView) mActivity.findViewById(R.id.idCameraView),
                mCameraSocket);
        mListener = new BotListener(activity, mListenSocket);
        mAnimationView = (AnimationView) activity.findViewById(R.id.idAnimationView);
        mAnimationView.start(mAniSocket);
        mJokesDBManager = new JokesDBManager(mActivity);
    }

    /**
     * Can be called from any thread. The message is queued and then processed on this Handler's
     * looper. The bundle is attached only when it is given, so handlers that read data expect
     * their sender to supply it.
     */
    public synchronized void sendManagerMessage(int mmsg, Bundle data) {
        Log.d("HumiManager", "sendManagerMessage Thread: " + Thread.currentThread().getName());
        // Message.obtain reuses pooled messages instead of allocating a new one each time.
        final Message msg = Message.obtain();
        if (data != null) {
            msg.setData(data);
        }
        msg.what = mmsg;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(final Message msg) {
        Log.d("bellino", "Current ManagerState:" + mManagerState.name());
        // Messages are dispatched by manager state, not by code range. A listen code that arrives
        // while SPEAKING goes to processSpeakMessage, falls into its default case and is dropped.
        switch (mManagerState) {
            case LISTING:
                //process messages from ListenerService
                processListenMessage(msg);
                break;
            case SPEAKING:
                //process messages from SpeakService
                processSpeakMessage(msg);
                break;
            case CAMERA:
                //process messages from CameraManager
                processCameraMessage(msg);
                break;
            default:
                //wrong state, drop msg
                Log.d("bellino", "Wrong manager state.");
                break;
        }
    }

    private boolean processListenMessage(final Message message) {
        boolean successful = true;
        int listenMsg = message.what;
        // Every transition below is guarded by the current listen state. A message that is valid
        // in code but arrives in another conversation step is silently ignored, while the method
        // still returns true.
        ListenState listenState = mListenSocket.getState();
        switch (listenMsg) {
            case ManagerMessages.LISTEN_HELLO: //hello
                if (listenState == ListenState.WAIT_FOR_HELLO) {
                    //Animation: Speak, Camera: Idle, Listen: Idle, Speak: Say 'Hello back'
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.HELLO);
                }
                break;
            case ManagerMessages.LISTEN_DONT_UNDERSTAND: //understand no
                // The listen state is saved before the guard, so it is saved even while waiting
                // for hello. Case 212 later restores exactly this state, which sends the user back
                // to the question that was not understood.
                savedListenState = listenState;
                if (listenState != ListenState.WAIT_FOR_HELLO) {
                    //Animation: NotUNderstand, Camera: Idle, Listen: Idle, Speak: Say 'I dont understand you'
                    setStates(AnimationState.NOT_UNDERSTAND, CameraState.IDLE, ListenState.IDLE, SpeakState.DONT_UNDERSTAND_U);
                }
                break;
            case ManagerMessages.LISTEN_SEE_ME: //see me?
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    //Animation: Detect, Camera: Face detection, Listen: Idle, Speak: Idle
                    setStates(AnimationState.DETECT, CameraState.FACE_DETECTION, ListenState.IDLE, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.LISTEN_WHO_AM_I: //who am i?
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    //Animation: Detect, Camera, FaceRecognition, Listen: Idle, Speak: Idle
                    setStates(AnimationState.DETECT, CameraState.FACE_RECOGNITION, ListenState.IDLE, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.LISTEN_BYE: //goodbye
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak Bye
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.BYE);
                }
                break;
            case ManagerMessages.LISTEN_YES: //yes
                if (listenState == ListenState.WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER || listenState == ListenState.WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak LookAtMe
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.LOOK_AT_ME);
                }
                break;
            case ManagerMessages.LISTEN_NO: //no
                if (listenState == ListenState.WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak Dont try again
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.DONT_TRY_AGAIN_GET_TO_KNOW);
                } else if (listenState == ListenState.WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER) {
                    //Animation Ask, Camera Idle, Listen Idle, Speak Ask for name again
                    setStates(AnimationState.ASK, CameraState.IDLE, ListenState.IDLE, SpeakState.ASK_FOR_NAME_AGAIN);
                }
                break;
            case ManagerMessages.LISTEN_NAME: //name
                if (listenState == ListenState.WAIT_FOR_NAME) {
                    // The heard name is copied under the key "Name" into the speak socket, so the
                    // voice output can repeat it back before the user confirms it.
                    String heardName = message.getData().getString(BotListener.DATA_HEARD_NAME);
                    Bundle dataHeardName = new Bundle();
                    dataHeardName.putString(VoiceOutput.DATA_NAME, heardName);
                    mSpeakSocket.setData(dataHeardName);
                    //Animation Ask, Camera Idle, Listen Idle, Speak RepeatName
                    setStates(AnimationState.ASK, CameraState.IDLE, ListenState.IDLE, SpeakState.REPEAT_NAME);
                }
                break;
            case ManagerMessages.LISTEN_TELL_JOKE: //joke
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    // The joke text is passed to the voice output through the speak socket under
                    // "joke". After the joke is spoken, code 211 switches the camera to smile
                    // detection.
                    String joke = mJokesDBManager.getRandomJoke();
                    Bundle dataJoke = new Bundle();
                    dataJoke.putString(VoiceOutput.DATA_JOKE, joke);
                    mSpeakSocket.setData(dataJoke);
                    //Animation Speak, Camera Idle, Listen Idle, Speak Joke
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.JOKE);
                }
                break;
            case ManagerMessages.LISTEN_TIMEOUT: //timeout
                // A timeout is only honoured once a conversation has started. While waiting for
                // hello it is ignored, so the bot does not say goodbye to nobody.
                if (listenState != ListenState.WAIT_FOR_HELLO) {
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.TIMEOUT);
                }
                break;
            case ManagerMessages.LISTEN_HOW_R_YOU: //feel
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak i am fine answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.I_AM_FINE);
                }
                break;
            case ManagerMessages.LISTEN_WHATS_YOUR_NAME: //whats your name?
                if (listenState == ListenState.WAIT_FOR_MAIN_QUESTIONS) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak my own name answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.SAY_OWN_NAME);
                }
                break;
            default:
                //wrong state, drop msg
                Log.d("bellino", "Wrong message in listing state has been received.");
                successful = false;
                break;

        }
        return successful;
    }

    private boolean processCameraMessage(final Message message) {
        boolean successful = true;
        int cameraMsg = message.what;
        CameraState cameraState = mCameraSocket.getState();
        switch (cameraMsg) {
            case ManagerMessages.SEE_NOTHING: //Nothing happenen
                // "Nothing" has a different meaning in each camera mode. Nobody seen, failing to
                // learn a new face, or no smile after a joke each lead to a different follow-up.
                // In smile detection the bot goes straight back to listening without speaking.
                if (cameraState == CameraState.FACE_DETECTION || cameraState == CameraState.FACE_RECOGNITION) {
                    //Animation: Speak, Camera: Idle, Listen: Idle, Speak: No i dont see u answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.SEE_U_NO);
                } else if (cameraState == CameraState.GET_TO_KNOW) {
                    //Animation Ask, Camera Idle, Listen Idle, Speak Repeat get to know part
                    setStates(AnimationState.ASK, CameraState.IDLE, ListenState.IDLE, SpeakState.REPEAT_GET_TO_KNOW);
                } else if (cameraState == CameraState.SMILE_DETECTION) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SEE_FACES: //Face/s detected
                if (cameraState == CameraState.FACE_DETECTION) {
                    // The face count from the camera bundle is renamed from "NumberOfFaces" to
                    // "facecount" for the voice output. A missing key gives 0.
                    int faceNo = message.getData().getInt(CameraManager.DATA_FACE_COUNT);
                    Bundle dataFaceNo = new Bundle();
                    dataFaceNo.putInt(VoiceOutput.DATA_COUNT, faceNo);
                    mSpeakSocket.setData(dataFaceNo);
                    Log.d("bellino", "yes, i see " + faceNo + " face/s");
                    //Animation: Speak, Camera: Idle, Listen: Idle, Speak: Yes i see u answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.SEE_U_YES);
                }
                break;
            case ManagerMessages.SEE_KNOWN_FACE: //Known Face
                if (cameraState == CameraState.FACE_RECOGNITION) {
                    Bundle dataName = new Bundle();
                    dataName.putString(VoiceOutput.DATA_NAME, message.getData().getString(CameraManager.DATA_NAME));
                    mSpeakSocket.setData(dataName);
                    //Animation: Speak, Camera: Idle, Listen: Idle, Speak: I know you answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.I_KNOW_U);
                }

                break;
            case ManagerMessages.SEE_UNKNOWN_FACE: //Unknown Face
                if (cameraState == CameraState.FACE_RECOGNITION) {
                    //Animation: Speak, Camera: Idle, Listen: Idle, Speak: I dont knowm you answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.DONT_KNOW_U);
                }
                break;
            case ManagerMessages.SEE_NEW_BUDDY: //new Buddy saved
                if (cameraState == CameraState.GET_TO_KNOW) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak Pleased to meet u
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.NICE_TO_MEET_U);
                }
                break;
            case ManagerMessages.SEE_SMILE: //smile
                if (cameraState == CameraState.SMILE_DETECTION) {
                    //Animation Speak, Camera Idle, Listen Idle, Speak smile answer
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.SMILE);
                }
                break;
            case ManagerMessages.SEE_NO_SMILE: //no smile
                if (cameraState == CameraState.SMILE_DETECTION) {
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.NO_SMILE);
                }
                break;
            case ManagerMessages.SEE_NO_ONE: //no one after joke
                if (cameraState == CameraState.SMILE_DETECTION) {
                    setStates(AnimationState.SPEAK, CameraState.IDLE, ListenState.IDLE, SpeakState.SEE_NO_ONE_AFTER_JOKE);
                }
                break;
            default:
                //wrong state, drop msg
                Log.d("bellino", "Wrong message in camera state has been received.");
                successful = false;
                break;
        }
        return successful;
    }

    private boolean processSpeakMessage(final Message message) {
        boolean successful = true;
        int speakMsg = message.what;
        SpeakState speakState = mSpeakSocket.getState();
        switch (speakMsg) {
            case ManagerMessages.SPEAK_BYE_DONE: //Bye done
                if (speakState == SpeakState.BYE) {
                    //Animation Idle, Camera Idle, Listen Wait for Hello, Speak Idle
                    setStates(AnimationState.IDLE, CameraState.IDLE, ListenState.WAIT_FOR_HELLO, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_HELLO_DONE: //Hello back done
                if (speakState == SpeakState.HELLO) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_SEE_U_YES_DONE: //Yes i see u done
                if (speakState == SpeakState.SEE_U_YES) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_SEE_U_NO_DONE: //No i see u done
                if (speakState == SpeakState.SEE_U_NO) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_I_KNOW_U_DONE: //I know u done
                if (speakState == SpeakState.I_KNOW_U) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_WHO_ARE_YOU_DONE: //Who are you done
                if (speakState == SpeakState.DONT_KNOW_U || speakState == SpeakState.ASK_FOR_NAME_AGAIN) {
                    //Animation Listen, Camera Idle, Listen Wait For Name, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_NAME, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_REPEAT_GET_TO_KNOW_DONE: //Repeat get to know done
                if (speakState == SpeakState.REPEAT_GET_TO_KNOW) {
                    //Animation Listen, Camera Idle, Listen Wait for repeat get to know answer, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_REPEAT_NAME_DONE: //Repeat name done
                if (speakState == SpeakState.REPEAT_NAME) {
                    //Animation Listen, Camera Idle, Listen Wait Understand name correctly answer, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_DONT_TRY_AGAIN_GET_TO_KNOW_DONE: //Dont try again get to know done
                if (speakState == SpeakState.DONT_TRY_AGAIN_GET_TO_KNOW) {
                    //Animation Listen, Camera Idle, Listen Wait for Main Questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_LOOK_AT_ME_DONE: //Look at me done
                if (speakState == SpeakState.LOOK_AT_ME) {
                    // The name to save is read from the incoming speak message's bundle, not from
                    // the speak socket. It is handed to the camera manager, which uses it while it
                    // learns the face in GET_TO_KNOW.
                    String name = message.getData().getString(VoiceOutput.DATA_NAME);
                    Bundle dataSaveName = new Bundle();
                    dataSaveName.putString(CameraManager.DATA_NAME, name);
                    mCameraSocket.setData(dataSaveName);
                    //Animation Detect, Camera get to know, Listen idle, Speak Idle
                    setStates(AnimationState.DETECT, CameraState.GET_TO_KNOW, ListenState.IDLE, SpeakState.IDLE);

                }
                break;
            case ManagerMessages.SPEAK_NICE_TO_MEET_U_DONE: //Nice to meet you done
                if (speakState == SpeakState.NICE_TO_MEET_U) {
                    //Animation Listen, Camera Idle, Listen Wait For main questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_JOKE_DONE: //Joke answer done
                if (speakState == SpeakState.JOKE) {
                    //Animation Joke, Camera Smile Detection, Listen Idle, Speak Idle
                    setStates(AnimationState.JOKE, CameraState.SMILE_DETECTION, ListenState.IDLE, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_DONT_UNDERSTAND_U_DONE: //I dont understand u done
                if (speakState == SpeakState.DONT_UNDERSTAND_U) {
                    //Animation Listen, Camera Idle, Listen SavedListenState, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, savedListenState, SpeakState.IDLE);
                }
                break;
            // Smile and no-smile completion share one transition. Either code is accepted while
            // either speak state is current.
            case ManagerMessages.SPEAK_SMILING_DONE: //Smile done
            case ManagerMessages.SPEAK_NO_SMILING_DONE: //No Smile done
                if (speakState == SpeakState.SMILE || speakState == SpeakState.NO_SMILE) {
                    //Animation Listen Camera Idle Listen Wait for main questions Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_TIMEOUT: //Timeout
                if (speakState == SpeakState.TIMEOUT) {
                    //Animation Idle, Camera Idle, Listen Wait for Hello, Speak Idle
                    setStates(AnimationState.IDLE, CameraState.IDLE, ListenState.WAIT_FOR_HELLO, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_I_AM_FINE_DONE: //feel_done
                if (speakState == SpeakState.I_AM_FINE) {
                    //Animation Listen, Camera Idle, Listen Wait for main questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_OWN_NAME_DONE: //own name_done
                if (speakState == SpeakState.SAY_OWN_NAME) {
                    //Animation Listen, Camera Idle, Listen Wait for main questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            case ManagerMessages.SPEAK_SEE_NO_ONE: //No one after joke
                if (speakState == SpeakState.SEE_NO_ONE_AFTER_JOKE) {
                    //Animation Listen, Camera Idle, Listen wait for main questions, Speak Idle
                    setStates(AnimationState.LISTEN, CameraState.IDLE, ListenState.WAIT_FOR_MAIN_QUESTIONS, SpeakState.IDLE);
                }
                break;
            default:
                //wrong state, drop msg
                Log.d("bellino", "Wrong message in speaking state has been received.");
                successful = false;
                break;

        }
        return successful;
    }


    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //    Public methods called by Activity to let the manager handle states of all involved components
    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //    public resume()
    //    while resume we create the voice output, bind to the listen service if needed and open the database connection to the jokes DB
    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void resume() {
        // A new VoiceOutput is built on every resume, because pause releases the previous one.
        mVoiceOutput = new VoiceOutput(mActivity, mSpeakSocket);
        // Binding only happens when not already bound, so repeated resumes do not bind twice.
        if (null != mListener && !mListener.isBinded()) {
            mListener.bindService();
        }
        mJokesDBManager.openDB();
    }


    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //    public pause()
    //    while pause the camera and voice output are stopped and the listen service will be unbinded
    //    after pause call the states are:
    //    manager listing / camera idle / animation idle / listen wait for hello / speak idle
    //    ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void pause() {
        //if the camera is running then shut it now down
        if (mCameraManager.isStarted()) {
            mCameraManager.stop();
        }

        // shut down the voice output
        mVoiceOutput.stop();
        mVoiceOutput.release();
        //unbind the listener
        if (null != mListener) {
            mListener.unbindService();
        }
        mJokesDBManager.closeDB();
        // The manager state is reset as well, so the next message after resuming is treated as a
        // listen message, namely the wait for hello.
        mManagerState = ManagerState.LISTING;
        mCameraSocket.mCameraState = CameraState.IDLE;
        mAniSocket.mAniState = AnimationState.IDLE;
        mListenSocket.mListenState = ListenState.WAIT_FOR_HELLO;
        mSpeakSocket.mSpeakState = SpeakState.IDLE;
    }

    /**
     * Each socket is a narrow view on the manager that is handed to one component. It lets that
     * component read its own state and post messages, but it cannot change state. Only BotManager
     * writes the state fields. The constructors are private so that sockets are only created here.
     */
    public class ManagerSockets {

        private ManagerSockets() {}

        //    CameraSocket is used by the cameramanager to send messages to the manager and read its state
        public class CameraSocket {
            private CameraState mCameraState;
            private Bundle mData;

            private CameraSocket(CameraState startState) {
                mCameraState = startState;
            }

            public void sendManagerMessage(CameraMessages msg, Bundle data) {
                BotManager.this.sendManagerMessage(msg.getValue(), data);
            }

            public CameraState getState() {
                return mCameraState;
            }

            /**
             * Data is simply overwritten. The latest setData call wins, and older data is not
             * cleared between transitions.
             */
            public void setData(Bundle data) {
                mData = data;
            }

            public Bundle getData() {
                return mData;
            }
        }

        //    SpeakSocket is used by the voice output to send messages to the manager and read its state
        public class SpeakSocket {
            private SpeakState mSpeakState;
            private Bundle mData;

            private SpeakSocket(SpeakState startState) {
                mSpeakState = startState;
            }

            public void sendMessage(SpeakMessages msg, Bundle data) {
                BotManager.this.sendManagerMessage(msg.getValue(), data);
            }

            public void setData(Bundle data) {
                mData = data;
            }

            public Bundle getData() {
                return mData;
            }

            public SpeakState getState() {
                return mSpeakState;
            }
        }

        //    ListenSocket is used by the listener to send messages to the manager and read its state
        public class ListenSocket {
            private ListenState mListenState;

            private ListenSocket(ListenState startState) {
                mListenState = startState;
            }

            public void sendMessage(ListenMessages msg, Bundle data) {
                BotManager.this.sendManagerMessage(msg.getValue(), data);
            }

            public ListenState getState() {
                return mListenState;
            }
        }

        //    AnimationSocket is used by the animationview to read the animation state
        public class AnimationSocket {
            private AnimationState mAniState;

            private AnimationSocket(AnimationState startState) {
                mAniState = startState;
            }

            public AnimationState getState() {
                return mAniState;
            }
        }
    }

    /**
     * These codes must match the SPEAK_ codes in ManagerMessages (200–218). They are declared
     * out of numeric order, but only the values matter.
     */
    public enum SpeakMessages {
        BYE_DONE(200), HELLO_DONE(201), SEE_U_YES_DONE(202), SEE_U_NO_DONE(203), I_KNOW_YOU_DONE(204),
        WHO_ARE_YOU_DONE(205), REPEAT_GET_TO_KNOW_DONE(206), REPEAT_NAME_DONE(207), DONT_TRY_AGAIN_GET_TO_KNOW_DONE(208),
        LOOK_AT_ME_DONE(209), NICE_TO_MEET_U_DONE(210), JOKE_DONE(211), DONT_UNDERSTAND_U_DONE(212),
        SMILING_DONE(213), NO_SMILING_DONE(214), I_AM_FINE_DONE(216), OWN_NAME_DONE(217), TIMEOUT(215), NO_ONE_AFTER_JOKE_DONE(218);

        private int value;

        SpeakMessages(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The values must match the LISTEN_ codes in ManagerMessages (100–111).
     */
    public enum ListenMessages {
        HELLO(100), UNDERSTAND_NO(101), TIMEOUT(109), SEE_ME(102), WHO_AM_I(103), BYE(104), YES(105), NO(106),
        JOKE(108), NAME(107), FEEL(110), WHATS_YOUR_NAME(111);

        private int value;

        ListenMessages(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * The values must match the SEE_ codes in ManagerMessages (300–307).
     */
    public enum CameraMessages {
        NOTHING(300), FACES(301), KNOWN_FACE(302), UNKNOWN_FACE(303), NEW_BUDDY(304), SMILE(305), NO_SMILE(306), NO_ONE(307);
        private int value;

        CameraMessages(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AnimationState {
        IDLE, LISTEN, SPEAK, ASK, JOKE, NOT_UNDERSTAND, DETECT;
    }

    public enum ListenState {
        WAIT_FOR_HELLO, WAIT_FOR_MAIN_QUESTIONS, IDLE, WAIT_FOR_NAME, WAIT_FOR_UNDERSTAND_NAME_CORRECTLY_ANSWER, WAIT_FOR_REPEAT_GET_TO_KNOW_ANSWER;
    }

    public enum SpeakState {
        IDLE, HELLO, SEE_U_YES, SEE_U_NO, BYE, JOKE, I_KNOW_U, DONT_KNOW_U,
        DONT_UNDERSTAND_U, REPEAT_NAME, ASK_FOR_NAME_AGAIN, DONT_TRY_AGAIN_GET_TO_KNOW,
        REPEAT_GET_TO_KNOW, LOOK_AT_ME, NICE_TO_MEET_U, SMILE, NO_SMILE, SAY_OWN_NAME, I_AM_FINE, TIMEOUT, SEE_NO_ONE_AFTER_JOKE;
    }

    public enum CameraState {
        IDLE, FACE_DETECTION, FACE_RECOGNITION, GET_TO_KNOW, SMILE_DETECTION;
    }

    public enum ManagerState {
        LISTING, SPEAKING, CAMERA;
    }

    /**
     * Order matters here. All four socket states are written first, so that components started
     * below already read their new state. mManagerState then ends on the last matching rule:
     * SPEAKING beats LISTING, which beats CAMERA. For example, (SPEAK, IDLE, IDLE, HELLO) leaves
     * the manager in SPEAKING.
     */
    private void setStates(AnimationState ani, CameraState cam, ListenState listen, SpeakState speak) {
        mAniSocket.mAniState = ani;
        mCameraSocket.mCameraState = cam;
        mListenSocket.mListenState = listen;
        mSpeakSocket.mSpeakState = speak;
        // Any non-idle camera state starts the camera and is remembered in mOldCameraState. An
        // idle request stops the camera only when the remembered state was not already idle, so
        // repeated idle transitions do not call stop again. On the very first idle request
        // mOldCameraState is null, so stop is still called once.
        if (cam != CameraState.IDLE) {
            //a camera state is requested, start the camera
            mManagerState = ManagerState.CAMERA;
            mCameraManager.start();
            mOldCameraState = cam;
        } else if (mOldCameraState != cam) {
            //Old camera is valid and differen to idle --> we need to close it now
            mOldCameraState = cam;
            mCameraManager.stop();
        }

        if (listen != ListenState.IDLE) { // If listen state is valid we must start listening
            mManagerState = ManagerState.LISTING;
            mListener.start();
        }

        if (speak != SpeakState.IDLE) {
            mManagerState = ManagerState.SPEAKING;

        }

        // This check is kept apart from the state switch above. The voice output is started only
        // after mManagerState is already SPEAKING, so its done message is routed to
        // processSpeakMessage.
        if (speak != SpeakState.IDLE) { // If speak state is valid we must start speaking
            mVoiceOutput.start();
        }
    }
}
