/*
 * Runs video transcodes one at a time on a single background thread, and each new request drops
 * the ones before it. createSession fills a TranscodeSession and enqueues it. enqueue closes and
 * removes every earlier session, puts the new one at the head of the list, wakes the worker with
 * notify on running, and starts the thread on first use. run waits on that same monitor until a
 * head session exists, builds a HelixVideoTranscoder for it under the sessions lock, applies the
 * extra message and time ranges, and then calls transcode. Each session is passed to
 * HelixVideoTranscoder.create and implements TranscodeListener, forwarding callbacks to its own
 * listeners.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.os.HandlerThread;

import com.altarel.IMP.ui.application.App;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.transcoder.HelixVideoTranscoder.TimeRange;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodeListener;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingEngine;
import com.altarel.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transcode manager handles transcode session processing
 */
public class TranscodeManager extends HandlerThread {
    /**
     * The newest session sits at index 0, and index 0 is the current session for both the worker
     * and currentSession. The list itself is the lock for every read and change of it.
     */
    private List<TranscodeSession> sessions = new ArrayList<TranscodeSession>();
    private Context context;
    /**
     * Serves as the loop flag that run re-reads after each pass and as the monitor the worker
     * waits on and addSession notifies. It starts false, and ensureStarted sets it true before the
     * thread starts.
     */
    private Boolean running = false;
    private static TranscodeManager instance;
    /**
     * Guarded by this in ensureStarted so start is called at most once; a second Thread.start
     * would throw IllegalThreadStateException.
     */
    private boolean started = false;


    /**
     * Read by TranscodeSession.close. CLEANUP_ALL_ON_CLOSE always deletes outputs, and
     * PRESERVE_FILE_IF_COMPLETED keeps them only for a finished session. DO_NO_CLEANUP has no case
     * there, so its files and transcoder reference stay.
     */
    public enum TranscodeCleanupOption {
        CLEANUP_ALL_ON_CLOSE,
        PRESERVE_FILE_IF_COMPLETED,
        DO_NO_CLEANUP
    }


    private TranscodeManager(Context context) {
        super(TranscodeManager.class.getSimpleName());
        this.context = context;
    }


    /**
     * Closes each queued session before removing it, so a running transcode may be cancelled and
     * its output deleted according to that session's cleanup option.
     */
    private void clearSessions() {
        synchronized(sessions) {
            Iterator<TranscodeSession> iterator = sessions.iterator();

            while(iterator.hasNext()) {
                TranscodeSession session = iterator.next();
                session.close();
                iterator.remove();
            }

        }

    }




    /**
     * Lazily builds the single manager with the context from App.getAppContext, synchronized on
     * the class so two first callers cannot create two threads. The thread is started on the first
     * enqueue, not here.
     */
    public static synchronized TranscodeManager getInstance() {

        if(instance==null) {
            instance = new TranscodeManager(App.getAppContext());
        }

        return instance;
    }


    /**
     * The flag check and start happen under one lock, so concurrent enqueues start the thread
     * once. running is set true before start so that run's first read of it enters the loop.
     */
    private void ensureStarted() {
        synchronized (this) {
            if(started==false) {
                started = true;
                running = true;
                start();
            }
             
        }
    }

    /**
     * Defaults to non-progressive MP4, the auto-detected engine, no extra message and a
     * startPosition of -1, which run treats as no start offset.
     */
    public TranscodeSession createSession(File file, File outfile, Profile profile, TimeRange timeRange, TranscodeListener listener) {
        return createSession(file, outfile, profile, Format.FORMAT_MP4_NON_PROGRESSIVE, timeRange, TranscodingEngine.AUTO_DETECTED, null, -1,  listener);
    }


    /**
     * Order matters: earlier sessions are closed and removed before the new one becomes the head,
     * and then the worker is started if needed. Example: with A transcoding, enqueue(B) closes A
     * (cancelling it, since its state is STATE_TRANSCODING), leaves only B queued and wakes the
     * worker, which picks up B once A's transcode call returns.
     */
    public void enqueue(TranscodeSession session) {
        clearSessions();
        addSession(session);
        ensureStarted();
    }




    /**
     * Handles one session per pass: it waits for a head session, skips it if it was already taken
     * or replaced, builds and runs its transcoder, and on failure paths writes a final state to
     * it. The loop ends only when running reads false after a pass.
     */
    @Override
    public void run() {
        boolean isrunning;
        synchronized(running) {
            isrunning = running;
        }



        
        while (isrunning) {
            HelixVideoTranscoder transcoder;
            HelixVideoTranscoder.State state =  HelixVideoTranscoder.State.STATE_IDLE;
            TranscodeSession session = null;

            Logger.debug("RP-Transfer",  "TranscodeManager.run()-> Starting :" + state);    
            // Stays true unless transcode returns normally, so it marks the exception paths; on a
            // normal return this loop writes no state to the session.
            boolean isfinished = true;
            try {

                synchronized(running) {
                    // Loops rather than waiting once, because a wakeup can arrive while the list
                    // is still empty; addSession's notify ends the wait.
                    while(currentSession()==null) {
                        running.wait();
                    }
                }
                session = currentSession();
                // A session that is no longer idle has already been taken. The worker waits until
                // a newer session replaces it instead of transcoding it again, and continue re-reads nothing
                // before looping.
                if(session.getState()!=HelixVideoTranscoder.State.STATE_IDLE) {
                    synchronized(running) {
                        while(currentSession()==session) {
                            running.wait();
                        }
                        continue;
                    }
                }


                synchronized(sessions) {
                    // A session closed by a newer enqueue after it was fetched is skipped.
                    if(currentSession()!=session) {
                        continue;
                    }
                    // Created under the sessions lock, so a concurrent enqueue cannot close this
                    // session between the check above and setTranscoder. A close that runs
                    // afterwards sees the transcoder and can cancel it.
                    transcoder = HelixVideoTranscoder.create(session.inputFile, session.outputFile, session.format, session.profile, session , session.engine, context);
                    session.setTranscoder(transcoder);
                }
                if(session.extra!=null) {
                    transcoder.logMessage(session.extra);
                }

                // Only a positive startPosition is applied, as the start of the transcoded range;
                // 0 and the -1 default leave the transcoder unchanged. A given time range replaces it.
                if(session.startPosition>0) {
                    transcoder.setTimeRange(new TimeRange(session.startPosition, -1));
               }

                if(session.listener!=null) {
                    transcoder.setTimeRange(session.listener);
                }

                 // Blocks this worker for the whole transcode. The returned state is only logged,
                 // because isfinished is cleared next.
                 state = transcoder.transcode();

                Logger.debug("RP-Transfer",  "TranscodeManager.run()->Transcoding finished with: " + state);
                isfinished = false;
            } catch (TranscodingException t) {
                state  = t.getState ();
                Logger.info("RP-Transfer",  "TranscodeManager.run()->Transcoding finished exception with result: " + state);
            } catch (Throwable t) {
                Logger.info("RP-Transfer",  "TranscodeManager.run()->Transcoding finished with throwable with message " + t.getMessage() +  " result: " + state);
            }
            // Example: an exception thrown inside create leaves state at STATE_IDLE, so the
            // session is marked STATE_FAILED. session is null when the throwable came before it
            // was fetched, such as an interrupted wait.
            if(isfinished) {
                if (state == HelixVideoTranscoder.State.STATE_IDLE ) {
                    state = HelixVideoTranscoder.State.STATE_FAILED;
                }

                if(session != null) {
                    session.setState (state);
                }
            }

            synchronized(running) {
                isrunning = running;
            }

        }

        Logger.debug("RP-Transfer",  "TranscodeManager.run()-> Exiting processing transcodes :");

    }

    /**
     * Copies the arguments into a new session, registers the optional listener, and enqueues the
     * session, which closes any earlier one.
     */
    public TranscodeSession createSession(File file, File outfile, Profile profile, Format format, TimeRange timeRange,
            TranscodingEngine engine, String extra, int startPosition, TranscodeListener listener) {

        TranscodeSession session = new TranscodeSession();
        session.inputFile  = file;
        session.outputFile  = outfile;
        session.profile = profile;
        session.format  = format;
        session.engine  = engine;
        session.extra  = extra;
        session.startPosition  = startPosition;
        session.listener  = timeRange;
        if(listener!=null) {
            session.addListener(listener);
        }
        enqueue(session);
        return  session;
    }




    /**
     * Returns the head of the list, which is the newest session, or null when nothing is queued.
     */
    public TranscodeSession currentSession() {

        synchronized(sessions) {
            return sessions.isEmpty() ? null: sessions.get(0);
        }
    }

    /**
     * Inserts at the front so the new session becomes current, then calls notify while holding the
     * running monitor, as notify requires. An exception there is logged and not passed to the
     * caller.
     */
    private void addSession(TranscodeSession session) {
        synchronized(sessions) {
            sessions.add(0, session);
        }

        synchronized(running) {
            try {
                running.notify();
            } catch (Exception e) {
                Logger.debug("RP-Transfer",  "addTranscodeSession notify not send over" , e);
            }
        }
    }


    /**
     * Does nothing when no session is queued or the worker has not yet created its transcoder.
     */
    public void cancelCurrent() {
        TranscodeSession session = currentSession();

        HelixVideoTranscoder transcoder = session!=null?session.getTranscoder(): null;

        if(transcoder!=null) {
            transcoder.cancel();
        }
    }

    /**
     * Cancels the given session's transcoder even when that session is not the current one; a null
     * session or a missing transcoder is ignored.
     */
    public void cancel(TranscodeSession session) {
        HelixVideoTranscoder transcoder = session!=null?session.getTranscoder(): null;

        if(transcoder!=null) {
            transcoder.cancel();
        }
    }



    /**
     * providces transcode processing
     *
     */
    public class TranscodeSession implements TranscodeListener {
        File inputFile;
        File outputFile;
        Profile profile;
        Format format;
        TranscodingEngine engine;
        String extra;
        /**
         * Holds the timeRange argument of createSession, not a listener; run applies it with
         * setTimeRange when it is non-null.
         */
        TimeRange listener;
        /**
         * The worker writes this through setState while close and other callers read it through
         * getState, both under the session's own monitor.
         */
        HelixVideoTranscoder.State state =   HelixVideoTranscoder.State.STATE_IDLE;
        /**
         * Kept free of duplicates by addListener; the callbacks below forward to each entry in
         * list order.
         */
        private List<TranscodeListener> listeners = new ArrayList<TranscodeListener>();
        int startPosition;
        /**
         * The default keeps a finished output file and deletes an unfinished one on close.
         */
        TranscodeCleanupOption cleanupOption =   TranscodeCleanupOption.PRESERVE_FILE_IF_COMPLETED;
        private HelixVideoTranscoder transcoder = null;

        private boolean isFinished() {
            return getState()== HelixVideoTranscoder.State.STATE_FINISHED;
        }


        void setTranscoder(HelixVideoTranscoder videoTranscoder) {
            transcoder = videoTranscoder;
        }


        /**
         * Holds at most one file, the transcoder's output, and is empty once setTranscoder(null)
         * has run.
         */
        List<File> getOutputFiles() {
            List<File> files = new ArrayList<File>();

            if(getTranscoder()!=null) {
                files.add(getTranscoder().getOutputFile());
            }
            return files;
        }


        public HelixVideoTranscoder getTranscoder() {
            return transcoder;
        }


        public HelixVideoTranscoder.State getState() {
            synchronized(this)  {
                return state;
            }
        }

        /**
         * Called by clearSessions under the sessions lock. The transcoder is cancelled only while
         * the state is STATE_TRANSCODING or STATE_FINISHED; without a transcoder the state is
         * taken as STATE_UKNOWN and nothing is cancelled.
         */
        void close() {
            // Cancel any potentially running transcodes
            HelixVideoTranscoder.State state;
            state = HelixVideoTranscoder.State.STATE_UKNOWN;
            if(transcoder != null) {
                state = getState();
            }
            if(state == HelixVideoTranscoder.State.STATE_TRANSCODING || state == HelixVideoTranscoder.State.STATE_FINISHED) {
                HelixVideoTranscoder transcoder = getTranscoder();
                if(transcoder != null) {
                    transcoder.cancel();
                }
            }

            // Perform cleanup
            switch(cleanupOption) {
                // Files are deleted before setTranscoder(null), because getOutputFiles finds them
                // through the transcoder.
                case CLEANUP_ALL_ON_CLOSE:
                    deleteOutputFiles(true);
                    setTranscoder(null);
                    break;
                case PRESERVE_FILE_IF_COMPLETED:
                    deleteOutputFiles(false);
                    setTranscoder(null);
                    break;
            }
        }

        @Override
        public void onStateUpdated(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
            Logger.info("RP-Transfer",  "onCompleted: State:" + state);
            for(TranscodeListener listener : listeners) {
                listener.onStateUpdated(state, transcoder);
            }
        }

        /**
         * With true, it deletes regardless of state; with false, it deletes only when the state is
         * not STATE_FINISHED.
         */
        void deleteOutputFiles(boolean ignoreFinishedState) {
            if(ignoreFinishedState || !isFinished()) {

                for(File file : getOutputFiles()) {
                    Logger.debug("RP-Transfer", "Deleting transcode file " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }

        void setState(HelixVideoTranscoder.State state) {
            synchronized(this)  {
                this.state = state;
            }
        }

        /**
         * contains uses equals, so a listener equal to one already added is kept once.
         */
        public void addListener(TranscodeListener tlistener) {
            if(listeners.contains(tlistener)==false) {
                listeners.add(tlistener);
            }

        }



        @Override
        public void onProgress(float progress, HelixVideoTranscoder transcoder) {
            for(TranscodeListener tlistener : listeners) {
                tlistener.onProgress(progress, transcoder);
            }
        }


        @Override
        public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
            Logger.info("RP-Transfer", "onStateChanged: State:" + state);

            TranscodeSession current  = currentSession();
            // Only the current session is updated, and only when its transcoder equals the
            // reporting one, so a callback from any other transcoder cannot change the current
            // session's state. Listeners are notified either way.
            if (current != null && current.getTranscoder() != null && current.getTranscoder().equals(transcoder)) {
                // Update current transocde session state 
                current.setState (state);
            }


            for(TranscodeListener tlistener : listeners) {
                tlistener.onStateChanged(state, transcoder);
            }

        }

    }

}
