// Stand-in for the voice-call network, an outside service that can't be had: it takes a call to a
// number, reports it ringing once the network has reached the callee and answered a moment later
// (the callee's phone is not played), and ended when either side hangs up, with times from the clock. A run or a test plays
// the other side through hangUpRemote. As the real network reports calls to the app's server, it
// reports each ended call (id, caller, number, duration) to <wasabee.host>/network/calls before
// the app hears that it ended.
package net.voicecall;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VoiceCallClient {

    /** How long the network takes to reach the callee's phone. */
    public static final long RING_DELAY_MS = 500;
    /** How long the callee's phone rings before it answers. */
    public static final long ANSWER_DELAY_MS = 2000;

    private static final List<Call> ONGOING_CALLS = new ArrayList<Call>();

    private final String mUserId;
    private boolean mStarted;

    public VoiceCallClient(String userId) {
        mUserId = userId;
    }

    public void start() {
        mStarted = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void terminate() {
        mStarted = false;
    }

    /** Places a call to the number; the listener hears of its states on the main thread. */
    public Call callPhoneNumber(String number, CallListener listener) {
        if (!mStarted) {
            throw new IllegalStateException("client not started");
        }
        final Call call = new Call(mUserId, number, listener);
        synchronized (ONGOING_CALLS) {
            ONGOING_CALLS.add(call);
        }
        call.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                call.progress();
            }
        }, RING_DELAY_MS);
        call.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                call.establish();
            }
        }, RING_DELAY_MS + ANSWER_DELAY_MS);
        return call;
    }

    /** The other side hangs up the call to the number. */
    public static void hangUpRemote(String number) {
        synchronized (ONGOING_CALLS) {
            for (Call call : new ArrayList<Call>(ONGOING_CALLS)) {
                if (call.getRemoteNumber().equals(number)) {
                    call.hangup();
                }
            }
        }
    }

    public interface CallListener {
        void onCallProgressing(Call call);

        void onCallEstablished(Call call);

        void onCallEnded(Call call);
    }

    public enum State {
        INITIATING, PROGRESSING, ESTABLISHED, ENDED
    }

    public static class Call {

        private final String mCallId = UUID.randomUUID().toString();
        private final String mCaller;
        private final String mRemoteNumber;
        private final CallListener mListener;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private State mState = State.INITIATING;
        private final long mStartTime = System.currentTimeMillis();
        private long mEstablishedAt;
        private long mEndedAt;

        Call(String caller, String remoteNumber, CallListener listener) {
            mCaller = caller;
            mRemoteNumber = remoteNumber;
            mListener = listener;
        }

        public String getCallId() {
            return mCallId;
        }

        public String getRemoteNumber() {
            return mRemoteNumber;
        }

        public State getState() {
            return mState;
        }

        /** When the call was placed, in epoch milliseconds. */
        public long getStartTime() {
            return mStartTime;
        }

        /** How long the call was answered, in milliseconds; 0 if it never was. */
        public long getDuration() {
            return mEstablishedAt == 0 ? 0 : (mEndedAt == 0 ? SystemClock.elapsedRealtime() : mEndedAt) - mEstablishedAt;
        }

        void progress() {
            if (mState == State.INITIATING) {
                mState = State.PROGRESSING;
                mListener.onCallProgressing(this);
            }
        }

        void establish() {
            if (mState == State.PROGRESSING) {
                mState = State.ESTABLISHED;
                mEstablishedAt = SystemClock.elapsedRealtime();
                mListener.onCallEstablished(this);
            }
        }

        public void hangup() {
            if (mState == State.ENDED) {
                return;
            }
            mState = State.ENDED;
            mEndedAt = SystemClock.elapsedRealtime();
            mHandler.removeCallbacksAndMessages(null);
            synchronized (ONGOING_CALLS) {
                ONGOING_CALLS.remove(this);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    report();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onCallEnded(Call.this);
                        }
                    });
                }
            }, "call-report").start();
        }

        /** Tells the app's server of the ended call, as the network does. */
        private void report() {
            String host = System.getProperty("wasabee.host");
            if (host == null) {
                return;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(host + "/network/calls").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(new JSONObject().put("id", mCallId).put("caller", mCaller).put("number", mRemoteNumber)
                        .put("duration", getDuration()).toString().getBytes("UTF-8"));
                out.close();
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException | JSONException e) {
                // The app's server is not reached: the call goes unreported.
            }
        }
    }
}
