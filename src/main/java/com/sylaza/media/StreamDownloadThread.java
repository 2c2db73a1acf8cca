/*
 * Plays an ICY radio stream: run opens a socket, sends a GET asking for in-band metadata, and
 * parses the response header. MPEG streams are then handed to a MediaService, while AAC streams
 * are read here on a second thread. For AAC, readStationStream splits the socket data into audio
 * slices and metadata blocks. storeToFile keeps audio from the first sync pattern on, and once
 * INITAL_BUFFER_SIZE bytes are held it cuts the buffer at a sync pattern into a numbered cache
 * file, which playAudio plays on a fresh MediaPlayer, handing over from the previous player near
 * its end. Stream titles pass through static queues shared by every instance: getMetaData appends
 * to m_Songs, and queueTitleTiming measures how much audio was buffered at that moment. Thresholds
 * of remaining playback time then decide when the display methods, storeToFile and
 * readStationStream hand each title to MediaStreamer.setSongName.
 */
package com.sylaza.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.IMediaPlayerObserver;
import com.sylaza.utility.RadioException;
import com.sylaza.utility.URLParser;
import com.sylaza.utility.Use;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Extends Thread, but run only connects and reads the header; AAC audio is read on a separate
 * anonymous thread started by readICYTags, so fields are touched from more than one thread.
 */
class StreamDownloadThread extends Thread {

    /**
     * Most bytes asked of the socket in one read, and the size of mChunk.
     */
    private final static int CHUNK_SIZE = 2000;
    /**
     * Largest metadata block accepted; a length byte announcing more sets mSyncLost.
     */
    private final static int METAINFO_LENGTH = 256;
    /**
     * Bytes to buffer before a cut. Static, and reassigned by getTagInfo from the station bitrate.
     */
    private static int INITAL_BUFFER_SIZE = 256;

    /**
     * Index for the next localMedia_N.dat file; static, so it keeps growing across instances.
     */
    private static int mCounter = 0;
    /**
     * Remaining-time thresholds in ms, stored as strings, for the current player; entry 0 pairs
     * with m_Songs entry 0, and that title is shown when the player's time left falls to the
     * threshold.
     */
    private static ArrayList<String> m_SecValues = null;
    /**
     * Buffered durations in ms measured by queueTitleTiming, held until the next file switch,
     * where playAudio turns them into m_SecValues thresholds on the new player.
     */
    private static ArrayList<String> m_SecValues21 = null;
    /**
     * Titles parsed from metadata blocks, oldest first; getMetaData appends and the display
     * methods remove from the front.
     */
    private static ArrayList<String> m_Songs = null;
    /**
     * Thresholds in ms for titles that queueTitleTiming moved into m_SongsC, paired by index;
     * readStationStream shows entry 0 once the player has less time left than its threshold.
     */
    private static ArrayList<String> m_SecValuesC = null;
    private static ArrayList<String> m_SongsC = null;


    /**
     * Matched with contains against the trimmed Content-Type value, so parameters after the type
     * still match.
     */
    private static String STR_CONTENT_AUDIO_MPEG = "audio/mpeg";
    private static String STR_CONTENT_AUDIO_AAC = "audio/aacp";

    /**
     * Suffix of every cache file written here; deleteAllFiles removes any cache file ending with
     * it.
     */
    private static String STR_STREAM_FILE_EXTENSION = ".dat";


    // Attributes
    private int iCounter;
    /**
     * Set only by openStationStreamService for MPEG streams; stays null while an AAC stream is
     * read here.
     */
    private MediaService mMediaService;
    /**
     * Station bitrate in kbps from icy-br or x-audiocast-bitrate; readICYTags rejects a header
     * that leaves it 0.
     */
    private int m_Brate;
    /**
     * icy-metaint value, the audio bytes between metadata blocks; 0 means every byte is read as
     * audio.
     */
    private int m_StreamLength;
    /**
     * Player for the newest cache file; replaced on each switch in playAudio.
     */
    private MediaPlayer m_MediaPlayer = null;
    private String mUrl = null;
    /**
     * Counts bytes stored and is never reset, so its percentage is reported only until it first
     * reaches INITAL_BUFFER_SIZE; later progress comes from mEnsureMinimum.
     */
    private int mTotalKbRead = 0;
    /**
     * Bytes buffered toward the next cache file; set to 0 at each cut, then seeded with the
     * carried-over tail.
     */
    private int mEnsureMinimum = 0;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so posted tasks run
     * there, not on the reading thread.
     */
    private final Handler mHandler = new Handler();
    private MediaStreamer mParent = null;
    private Context mCxt;
    /**
     * Previous player, left playing while the next is prepared; released by the task
     * deletePlayedMediaFile posts.
     */
    private MediaPlayer m_DisposingPlayer = null;
    /**
     * Cache file being filled or played; assigned before createNewFile, so it may name a file that
     * does not exist, which storeToFile checks.
     */
    private File m_PlayerFile = null;
    /**
     * Audio not yet written to a cache file; emptied, not replaced, after each cut.
     */
    private ByteArrayOutputStream m_byteArrayOutputStream = null;

    /**
     * Set once the first sync pattern is seen; until then storeToFile drops whole chunks.
     */
    private boolean adtsFound = false;
    /**
     * Tail of the buffer, from the sync pattern found while FLUSHING, that moveBufferedDataToFile
     * keeps for the next file.
     */
    private int adtsCorrection = 0;


    /**
     * Gap in ms between the duration the byte count and bitrate predict and the duration the
     * player reports for the current file; at the next switch playAudio lets the old player run up
     * to that long.
     */
    private long durationDiff = 0;

    State state = State.IDLE;
    private String m_Status = "";
    private String m_ContentType = "";
    /**
     * Once set, metadata lengths are no longer followed and all bytes go to storeToFile as audio.
     */
    private boolean mSyncLost = false;
    private byte[] mChunk = null;
    /**
     * Response header as read, each line ending in CRLF, plus a closing blank line; passed to
     * MediaService after its status line is rewritten.
     */
    private String mHeader = "";



    /**
     * Opened by openStationStream and closed by stopAudio; closing them makes blocked reads on the
     * other threads throw.
     */
    private Socket m_Sock = null;
    private OutputStream m_Out = null;
    private InputStream m_InputStream = null;

    /**
     * Set by stopAudio; a connect or service start that finishes later is dropped, and the
     * IOException a close causes goes unreported.
     */
    private boolean mDontSendTimeOutAlert = false;

    /**
     * Newest title from getMetaData; the first playAudio passes it on and clears it.
     */
    private String songName = null;

    /**
     * mCxt must be set before deleteAllFiles, which finds the cache directory through it; .dat
     * files left from earlier runs go here.
     */
    StreamDownloadThread(MediaStreamer aParent, String url, Context aCxt) {
        mParent = aParent;
        mUrl = url;
        mCxt = aCxt;
        mChunk = new byte[CHUNK_SIZE];
        deleteAllFiles();
    }



    /**
     * Only mCxt changes; mHandler stays bound to its first thread.
     */
    public void updateContext(Context pContext) {
        mCxt = pContext;
    }

    /**
     * Main method of this internal class to open the url and
     * create the stream
     */
    @Override
    public void run() {
        try {
        	// With cellular blocked and Wi-Fi off, no socket is opened and only an error is
        	// reported.
        	if (DbStoreWrapper.isCellularBlocked() && !Use.isWiFiActive(mCxt))
        	{
        		mParent.streamerError(mCxt.getString(R.string.errnonwifi));
        	}
        	else
        	{
        		openStationStream(mUrl);
        	}
        } catch (Exception e) {
            // Any exception not handled inside openStationStream ends the thread with a generic
            // network error.
            mParent.streamerError(mCxt.getString(R.string.errunknownnwerror));
            Log.e(this.getClass().getName(), e.toString());
        }
    }

    /**
     * Posts a task that runs three seconds later on mHandler's thread, deletes the cache file two
     * indexes below mCounter, and releases m_DisposingPlayer. mCounter is read when the task runs,
     * not when it is posted. Example with a fresh counter: openStationStream creates localMedia_0
     * and the first cut creates localMedia_1, leaving mCounter at 2, so localMedia_0 is deleted.
     */
    private void deletePlayedMediaFile() {
        Runnable updater = new Runnable() {
            public void run() {

                try {
                    if (mCounter - 2 >= 0) {
                        File bufferedFile = new File(mCxt.getCacheDir(), "localMedia_" + (mCounter - 2) + STR_STREAM_FILE_EXTENSION);
                        bufferedFile.delete();
                    } else {
                        Log.w(this.getClass().getName(), "No Files To Delete....");
                    }

                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "Excption In deletPlayedMediaFile " + e);
                    e.printStackTrace();
                } finally {

                    try {
                        // Nulling the field after release keeps a later task from releasing the
                        // same player again.
                        if (m_DisposingPlayer != null) {

                            if (m_DisposingPlayer.isPlaying())
                                m_DisposingPlayer.stop();
                            m_DisposingPlayer.reset();
                            m_DisposingPlayer.release();
                            m_DisposingPlayer = null;

                        }
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), "Error in Releasing Media Player" + e.toString());
                    }
                }
                System.gc();
            }
        };
        mHandler.postDelayed(updater, 3000);
    }

    /**
     * This method stores the mediastream to current player file
     *
     * @param chunk
     * @param size
     */
    private void storeToFile(byte[] chunk, int size) {
        // Runs on the reading thread for each audio slice, so the wait inside playAudio also holds
        // up socket reads. A cut happens only when the buffer holds INITAL_BUFFER_SIZE bytes and
        // there is no player, the player is not playing, or it has at most 600 ms left.
        int offset = 0;
        try {
            // Searched only in STARTED, before any sync is found. The test needs 0xFF followed by
            // a byte whose top four bits are set and bits 1 and 2 are clear; offset marks where
            // kept audio starts in this chunk.
            if (!adtsFound && state == State.STARTED) {
                int adtslength = size;
                for (int i = 0; i < adtslength - 1 && !adtsFound; i++) {

                    // A stop ends the scan; adtsFound stays false, so the chunk is dropped.
                    if ((!adtsFound) && (mParent.mediaPlayerState() == MediaStreamer.TPlayerState.EStopped)) {
                        break;
                    }

                    if (((chunk[i] & 0xFF) == 0xFF) && (((((chunk[i + 1]) & 0xFF) & (0xF6)) == 0xF0))) {
                        adtsFound = true;
                        offset = i;
                    }
                }
            }
            if (adtsFound) {
                // Runs in calls after a cut became due: the first sync pattern in this chunk marks
                // the cut point. Example: size 2000 with the pattern at 800 gives adtsCorrection
                // 1200, carried into the next file. With no pattern, state stays FLUSHING and the
                // next chunk is searched.
                if (adtsFound && state == State.FLUSHING) {
                    int adtslength = size;
                    boolean flusher = false;
                    for (int i = 0; i < adtslength - 1 && !flusher; i++) {
                        if ((!flusher) && mParent.mediaPlayerState() == MediaStreamer.TPlayerState.EStopped) {
                            break;
                        }

                        if (((chunk[i] & 0xFF) == 0xFF) && ((((chunk[i + 1]) & 0xFF) & (0xF6)) == 0xF0)) {
                            flusher = true;
                            adtsCorrection = size - i;

                        }
                    }
                    if (flusher) {
                        state = State.FLUSHED;
                    }
                }

                try {
                    if (m_Songs != null && m_SecValues != null) {
                        int songSize = m_Songs.size();
                        int duarationSize = m_SecValues.size();
                    }

                    String val = null;
                    if ((m_SecValues != null) && (m_SecValues.size() > 0)) {
                        val = m_SecValues.get(0);
                    }

                    // When the player's time left falls to the head threshold, that threshold and
                    // the oldest title are removed and the title is shown.
                    if (val != null && m_MediaPlayer != null && m_MediaPlayer.isPlaying() && m_SecValues != null && m_SecValues.size() > 0) {
                        if ((m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) <= (Long.parseLong(m_SecValues.get(0)))) {

                            m_SecValues.remove(0);
                            if ((m_Songs != null) && (m_Songs.size() > 0) && (m_Songs.get(0) != null)) {

                                String song = m_Songs.get(0);
                                MediaStreamer.setSongName(song);
                                m_Songs.remove(0);

                            }
                            if ((m_Songs != null) && (m_Songs.size() == 0)) m_Songs = null;
                            if (m_SecValues.size() == 0) m_SecValues = null;


                        }
                    }
                } catch (Exception e) {
                    // A bad threshold or player state clears all title queues instead of ending
                    // the read.
                    clearPreviousData();
                }

                if (m_byteArrayOutputStream == null)
                    m_byteArrayOutputStream = new ByteArrayOutputStream();

                // offset is non-zero only in the chunk where the first sync pattern was found, so
                // earlier bytes never reach a file.
                m_byteArrayOutputStream.write(chunk, offset, size - offset);

                mTotalKbRead = mTotalKbRead + size - offset;
                mEnsureMinimum = mEnsureMinimum + size - offset;

                // First fill: percentage of INITAL_BUFFER_SIZE. Example: 80000 of 320000 bytes
                // reports 25.
                if (mTotalKbRead < INITAL_BUFFER_SIZE) {

                    int value = (int) (((float) mTotalKbRead / INITAL_BUFFER_SIZE) * 100);
                    MediaStreamer.bufferingPercent(value);

                } else if ((m_MediaPlayer == null) || ((m_MediaPlayer != null) && ((m_MediaPlayer.isPlaying() == false) || ((m_MediaPlayer.isPlaying() == true) && ((m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) <= 600))))) {


                    // Files after the first need mEnsureMinimum to reach INITAL_BUFFER_SIZE again,
                    // counted from the carried-over tail.
                    if (mEnsureMinimum < INITAL_BUFFER_SIZE) {

                        int value = (int) (((float) mEnsureMinimum / INITAL_BUFFER_SIZE) * 100);
                        MediaStreamer.bufferingPercent(value);

                    } else {

                        // The first call to get here only sets FLUSHING; a later call finds a sync
                        // pattern, sets FLUSHED above and cuts the file in that same call. The
                        // buffer keeps growing in between.
                        if (state == State.FLUSHED) {
                            // A new index for each cut leaves the file now playing intact until
                            // deletePlayedMediaFile removes it.
                            createPlayerFile();

                            if (m_PlayerFile.exists() == true) {
                                if (m_byteArrayOutputStream != null) {
                                    mEnsureMinimum = 0;

                                    moveBufferedDataToFile(m_byteArrayOutputStream, m_PlayerFile);
                                    // playAudio returns once the new player has started or failed;
                                    // RUNNING lasts until the buffer and player conditions next
                                    // call for a cut.
                                    playAudio();

                                    state = State.RUNNING;
                                }
                            }
                        } else {
                            state = State.FLUSHING;
                        }


                    }
                }
            }

        } catch (Exception e) {


            // A failure while buffering stops the player through the parent but does not end the
            // read loop.
            Use.logger("Storing ", e.getMessage());
            mParent.stopPlayer();
        }
    }


    /**
     * Writes all but the last adtsCorrection bytes to newLocation, empties the buffer, then writes
     * those bytes back so the next file starts at the sync pattern. Example: 330000 bytes with
     * adtsCorrection 1200 gives a 328800-byte file and a 1200-byte buffer. A failed write is
     * reported as a cache error and leaves adtsCorrection unchanged.
     */
    private void moveBufferedDataToFile(ByteArrayOutputStream p_byteArrayOutputStream, File newLocation) {


        try {
            byte[] t_bufferedData = p_byteArrayOutputStream.toByteArray();

            OutputStream outStream = new FileOutputStream(newLocation);

            if (adtsCorrection < 0)
                adtsCorrection = 0;


            outStream.write(t_bufferedData, 0, t_bufferedData.length - adtsCorrection);
            outStream.close();


            // The only caller passes m_byteArrayOutputStream, so reset empties the shared buffer
            // before the tail returns; closing a ByteArrayOutputStream has no effect, so it stays
            // usable.
            p_byteArrayOutputStream.reset();
            p_byteArrayOutputStream.close();


            if (adtsCorrection != 0) {
                if (m_byteArrayOutputStream == null)
                    m_byteArrayOutputStream = new ByteArrayOutputStream();

                m_byteArrayOutputStream.write(t_bufferedData, t_bufferedData.length - adtsCorrection, adtsCorrection);
                mEnsureMinimum = mEnsureMinimum + adtsCorrection;

            }

            adtsCorrection = 0;

        } catch (Exception e) {

            mParent.streamerError(mCxt.getString(R.string.errcache));
        }
    }


    /**
     * This method plays the streamed media from the current player file.
     */
    private void playAudio() {

        // With no player, the file plays at once. Otherwise the calling thread waits for the
        // current player to near its end, prepares the new file on a fresh player, moves pending
        // title timings onto it, and lets the old player run on by durationDiff ms. It then starts
        // the new player and stops the old one. Both paths end by scheduling
        // deletePlayedMediaFile.
        if (m_MediaPlayer == null) {

            try {
                if (m_PlayerFile != null && m_PlayerFile.exists() == true && m_PlayerFile != null && (m_PlayerFile.exists() == true)) {

                    m_MediaPlayer = new MediaPlayer();
                    FileInputStream t_file = new FileInputStream(m_PlayerFile);

                    if (t_file != null) {

                        m_MediaPlayer.setDataSource(t_file.getFD());
                        m_MediaPlayer.prepare();

                        try {
                            // Expected ms are bytes times 1000 over bytes per second at m_Brate
                            // kbps. Example: 163840 bytes at 64 kbps is 163840000/8192 = 20000 ms;
                            // a reported 19500 leaves durationDiff 500.
                            durationDiff = ((t_file.getChannel().size() * 1000) / ((m_Brate * 1024) / 8));
                            durationDiff = durationDiff - m_MediaPlayer.getDuration();
                        } catch (Exception unused) {
                        }

                        // The player is prepared but started only if the parent is playing, so a
                        // pause during buffering holds playback.
                        if (mParent.mediaPlayerState() == MediaStreamer.TPlayerState.EPlaying)
                            m_MediaPlayer.start();


                        // The oldest queued title is passed first and songName last, null
                        // included, and songName is then cleared.
                        if (m_Songs != null && m_Songs.size() > 0) {
                            MediaStreamer.setSongName(m_Songs.get(0));
                        }



                        MediaStreamer.setSongName(songName);
                        songName = null;



                        // All title queues, pending thresholds included, are emptied after the
                        // first file starts; only titles parsed after this are timed.
                        clearPreviousData();

                        t_file.close();
                    }

                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Use.logger("PlayAudio", e.getMessage());
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Use.logger("PlayAudio", e.getMessage());
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Use.logger("PlayAudio", e.getMessage());
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IOException e) {
                e.printStackTrace();
                Use.logger("PlayAudio", e.getMessage());
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            }
            // Scheduled even when preparing failed, so the file two indexes back is still deleted.
            deletePlayedMediaFile();

        } else {

            Boolean control = true;
            int gcur = 0;
            int mExitCount = 0, currentPos = 0;

            // Wait until the current player is close to its end or has stalled
            try {
                // Polls every 2 ms while more than 300 ms remain. A position unchanged for 17
                // polls in a row counts as a stall and ends the wait, as does a player at or
                // before position 0 that is not playing.
                while ((m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) > 300 && control) {

                    gcur = m_MediaPlayer.getCurrentPosition();

                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (currentPos == gcur) {
                        mExitCount++;
                    } else {
                        mExitCount = 0;
                    }

                    if (mExitCount > 16) {
                        control = false;
                    }


                    currentPos = gcur;

                    if (gcur <= 0 && m_MediaPlayer.isPlaying() == false)
                        control = false;


                    // storeToFile is not running during this wait, so titles coming due are shown
                    // from here.
                    displayTrackIF600();

                    Log.i(this.getClass().getName(), "Media Player is still playing...");
                }
            } catch (Exception unused) {
                Use.logger("In Time handler", unused.getMessage());
            }


            try {
                if (m_PlayerFile != null && m_PlayerFile.exists()) {

                    // Kept playing so the handover has no gap; deletePlayedMediaFile releases it
                    // later.
                    m_DisposingPlayer = m_MediaPlayer;

                    if (m_PlayerFile.exists()) {


                        FileInputStream t_file = new FileInputStream(m_PlayerFile);

                        if (t_file != null) {

                            m_MediaPlayer = new MediaPlayer();
                            m_MediaPlayer.setDataSource(t_file.getFD());


                            try {
                                // A failed prepare only drops the title queues; the steps below
                                // still run with this player.
                                m_MediaPlayer.prepare();
                            } catch (IOException unused) {
                                Use.logger("Subsequent playback", unused.getMessage());
                                clearPreviousData();
                                Runtime.getRuntime().gc();
                            }

                            // Thresholds still in m_SecValues were set on the player being
                            // replaced and are settled before new ones are added.
                            displayTrackIf300();


                            int adjustTime = 0;

                            if (m_SecValues21 != null) {
                                int count = m_SecValues21.size();


                                if (count > 0) {


                                    if (m_SecValues == null) {
                                        m_SecValues = new ArrayList<String>();
                                    }


                                    int gk = m_SecValues.size();
                                    // Old thresholds are dropped, and when more titles than
                                    // thresholds exist, that many titles also go from the front.
                                    if (gk > 0) {
                                        m_SecValues.clear();
                                        if (m_Songs != null && gk < m_Songs.size()) {
                                            for (int i = 0; i < gk; i++) {
                                                m_Songs.remove(0);
                                            }
                                        }
                                    }

                                    // 32 kbps streams get a 10000 ms shift here and in queueTitleTiming.
                                    // Both places must change together.
                                    if (m_Brate == 32)
                                        adjustTime = 10000;

                                    for (int i = 0; i < count; i++) {

                                        int oldRemain = Integer.parseInt(m_SecValues21.get(i));
                                        // Converts a duration measured by queueTitleTiming into a
                                        // remaining-time threshold on the new player. Example: new
                                        // file 20000 ms, title seen when 5000 ms were buffered,
                                        // adjustTime 0: the title switches when 15000 ms remain. A
                                        // threshold above the duration means the title is shown at
                                        // once.
                                        long newRemain = m_MediaPlayer.getDuration() - oldRemain + adjustTime;

                                        if (newRemain > m_MediaPlayer.getDuration()) {

                                            // Titles shown at once are the earliest ones; each
                                            // removal shifts the list, so they come from the front.
                                            if (m_Songs != null && m_Songs.size() > 0) {
                                                MediaStreamer.setSongName(m_Songs.get(0));
                                                m_Songs.remove(0);
                                            }

                                        } else {
                                            // Kept thresholds are appended in arrival order, so
                                            // they stay paired with the remaining titles from the
                                            // front.
                                            m_SecValues.add(Long.toString(newRemain));
                                        }

                                    }

                                    m_SecValues21.clear();
                                    m_SecValues21 = null;


                                }
                            }

                            try {
                                int tracker = 0;

                                // The sign is dropped, so a file longer or shorter than predicted
                                // delays the start by the same amount.
                                if (durationDiff < 0L)
                                    durationDiff *= -1L;

                                long controller = durationDiff;
                                // Sleeps 1 ms per tick while the old player still plays, up to
                                // durationDiff ticks. Example: durationDiff 500 holds the new
                                // start for roughly 500 ms at most, less if the old player stops
                                // first.
                                while (m_DisposingPlayer.isPlaying() && tracker < controller) {
                                    tracker++;

                                    Thread.sleep(1);

                                }


                            } catch (Exception unused) {
                                Use.logger("Trying to Adjust Sync", unused.getMessage());
                            }

                            durationDiff = 0;
                            try {
                                // Recomputed for the new file so the next switch uses its own gap.
                                durationDiff = ((t_file.getChannel().size() * 1000) / ((m_Brate * 1024) / 8));
                                durationDiff = durationDiff - m_MediaPlayer.getDuration();
                            } catch (Exception unused) {
                                Use.logger("Adjusing Sync", unused.getMessage());
                            }


                            if (mParent.mediaPlayerState() == MediaStreamer.TPlayerState.EPlaying && m_MediaPlayer != null) {
                                m_MediaPlayer.start();
                            }


                            try {
                                // The old player is only stopped here; its release waits for the
                                // delayed task.
                                if (m_DisposingPlayer != null && m_DisposingPlayer.isPlaying() == true) {
                                    m_DisposingPlayer.stop();
                                }
                            } catch (Exception unused) {
                            }


                            t_file.close();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Use.logger("PlayAudio subsequent ", e.getMessage());
                clearPreviousData();
                e.printStackTrace();
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IllegalArgumentException e) {
                Use.logger("PlayAudio subsequent ", e.getMessage());
                clearPreviousData();
                e.printStackTrace();
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IllegalStateException e) {
                Use.logger("PlayAudio subsequent ", e.getMessage());
                clearPreviousData();
                e.printStackTrace();
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            } catch (IOException e) {
                Use.logger("PlayAudio subsequent ", e.getMessage());
                clearPreviousData();
                e.printStackTrace();
                mParent.streamerError(mCxt.getString(R.string.errnomedia));
            }
            deletePlayedMediaFile();
        }
    }


    /**
     * Called right after a new player is prepared. It drops all thresholds still queued and shows
     * the title paired with the last one. Example: 3 thresholds and 4 titles remove two titles,
     * show the third, and leave the fourth queued. Nothing happens when there are fewer titles
     * than thresholds.
     */
    private void displayTrackIf300() {
        if (m_SecValues != null && m_Songs != null) {
            int count = m_SecValues.size();


            if ((count > 1) && (m_Songs.size() >= count)) {

                m_SecValues.clear();


                // Each removal shifts the list, so the first titles go from the front and the
                // count-th title is then at index 0.
                for (int i = 0; i < (count - 1); i++) {
                    m_Songs.remove(0);
                }

                MediaStreamer.setSongName(m_Songs.get(0));
                m_Songs.remove(0);


            } else if (count > 0 && m_Songs.size() >= count) {

                // Only a count of 1 reaches here, since a larger count with enough titles took the
                // branch above; index count - 1 is then 0.
                m_SecValues.clear();
                MediaStreamer.setSongName(m_Songs.get(count - 1));
                m_Songs.remove(count - 1);


            }


        }
    }


    /**
     * Runs while playAudio waits. Shows the oldest title once the playing player's time left is at
     * or below the head threshold, removing both, and nulls a list once it is empty. Example:
     * threshold 6000 on a 20000 ms file fires from position 14000 on. Any exception, such as a
     * non-numeric threshold, empties all title queues.
     */
    private void displayTrackIF600() {
        try {


            if (m_Songs != null && m_SecValues != null) {
                int songSize = m_Songs.size();
                int duarationSize = m_SecValues.size();
            }

            String val = null;
            if ((m_SecValues != null) && (m_SecValues.size() > 0)) {
                val = m_SecValues.get(0);
            }

            if (val != null && m_MediaPlayer != null && m_MediaPlayer.isPlaying() && m_SecValues != null && m_SecValues.size() > 0) {
                if ((m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) <= (Long.parseLong(m_SecValues.get(0)))) {

                    m_SecValues.remove(0);
                    if ((m_Songs != null) && (m_Songs.size() > 0) && (m_Songs.get(0) != null)) {

                        String song = m_Songs.get(0);
                        MediaStreamer.setSongName(song);
                        m_Songs.remove(0);
                    }
                    if ((m_Songs != null) && (m_Songs.size() == 0)) m_Songs = null;
                    if (m_SecValues.size() == 0) m_SecValues = null;
                }
            }
        } catch (Exception e) {
            clearPreviousData();
        }
    }

    /**
     * This method returns the filecounter used to determine the next filename
     *
     * @return mCounter- used to determine the next filename
     */
    public static int getFileCounter() {
        // This is the index the next createPlayerFile call will use, not the file now playing.
        return mCounter;
    }

    /**
     * This method creates the new file where the streaming data is being stored
     */
    public void createPlayerFile() {
        // Takes the current index and advances the static counter before the file exists, so an
        // index is used up even if creation fails, which is only logged. deleteOnExit is
        // registered only for a newly created file.
        try {
            String fileName = "localMedia_" + mCounter + STR_STREAM_FILE_EXTENSION;
            mCounter++;
            m_PlayerFile = new File(mCxt.getCacheDir(), fileName);
            boolean fileCreated = m_PlayerFile.createNewFile();
            if (fileCreated) {
                m_PlayerFile.deleteOnExit();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in createPlayerFile" + e.toString());
        }
    }

    /**
     * This method starts the audio media player with data from the given streamed file
     *
     * @param inputStream FileInputStream
     */
    public void startMediaPlayer(FileInputStream inputStream) {
        // Prepares synchronously on the caller's thread and starts regardless of the parent's
        // state; any failure is only logged.
        try {
            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setDataSource(inputStream.getFD());
            m_MediaPlayer.prepare();
            m_MediaPlayer.start();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.toString());
        }
    }

    /**
     * This method deletes all of the temporary files generated when streaming
     */
    private void deleteAllFiles() {
        // Deletes every cache-directory file whose lowercased absolute path ends in .dat, whatever
        // wrote it, temp.dat included. A null result from listFiles throws inside the try and is
        // only logged.
        try {
            File bufferedFileDir = new File(mCxt.getCacheDir(), "");
            if (bufferedFileDir.isDirectory()) {
                File[] t_mp3StreamedFiles = bufferedFileDir.listFiles();

                for (int i = 0; i < t_mp3StreamedFiles.length; i++) {

                    File file = t_mp3StreamedFiles[i];
                    String t_fileName = file.getAbsolutePath().toLowerCase();

                    if (t_fileName.endsWith(STR_STREAM_FILE_EXTENSION)) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Exception In deleteAllFiles " + e);
        }
    }

    /**
     * An exception leaves mMediaService set, so a later stopAudio tries again.
     */
    public void stopAudioService() {
        try {
            mMediaService.stopPlaying();
            mMediaService.stop();
            mMediaService = null;
        } catch (Exception e) {
            Log.e("MediaStreamer", "While Stopping Mediaplayer");
        }
    }

    /**
     * This method will be called to stop audio player
     */
    public void stopAudio() {
        // The flag is set first so a connect or header read still running on the other thread ends
        // quietly. Each resource is closed in its own try, so one failure does not leave the rest
        // open. Closing the socket makes blocked reads on the reading threads throw. Cache files
        // go last.
        try {
            mDontSendTimeOutAlert = true;

            if (mMediaService != null) {
                stopAudioService();
            }

            if (m_MediaPlayer != null) {
                if (m_MediaPlayer.isPlaying())
                    m_MediaPlayer.stop();
                m_MediaPlayer.release();
                m_MediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in stopAudio()" + e.toString());
        }
        try {
            if (m_Out != null) {
                m_Out.close();
                m_Out = null;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in stopAudio()" + e.toString());
        }
        try {
            if (m_InputStream != null) {
                m_InputStream.close();
                m_InputStream = null;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in stopAudio()" + e.toString());
        }
        try {
            if (m_Sock != null) {
                m_Sock.close();
                m_Sock = null;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in stopAudio()" + e.toString());
        }
        deleteAllFiles();
    }

    /**
     * This method will be called to pause the Audio player
     */
    public void pauseAudio() {
        try {
            // Pauses only the current player; the reading thread keeps going, and storeToFile
            // treats a paused player as not playing, so a cut can still happen.
            if (m_MediaPlayer != null && m_MediaPlayer.isPlaying()) {
                m_MediaPlayer.pause();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in pauseAudio()" + e.toString());
        }
    }


    /**
     * For MPEG streams: m_InputStream goes to MediaService.listen, and readStationStream is not
     * started. The ICY status line is rewritten to HTTP/1.0 first. Skipped when a service already
     * exists or stopAudio has run.
     */
    public void openStationStreamService() {
        try {

            if ((mMediaService == null) && (mDontSendTimeOutAlert == false)) {
                mMediaService = new MediaService();
                mMediaService.onCreate();
                mHeader = mHeader.replace("ICY 200 OK", "HTTP/1.0 200 OK");
                mMediaService.listen(m_InputStream, mHeader, m_Brate, m_StreamLength);
            }
        } catch (Exception e) {
            Log.e("MeadiaStreamer", "While Opening Station Stream");
        }
    }


    /**
     * This method will be called to open the media url
     *
     * @param pUrl media file url
     */
    public void openStationStream(String pUrl) {
        try {

            clearPreviousData();

            MediaStreamer.updateStatus(IMediaPlayerObserver.TMediaPlayerStatus.EConnecting);

            String s = pUrl.replaceFirst("http://", "").replaceFirst("www.", "");
            URLParser urlParser = new URLParser(s);

            String addr = urlParser.getAddress();
            int port = urlParser.getPort();
            String resource = urlParser.getResource();

            // icy-metadata: 1 asks the server to interleave metadata blocks and send icy-metaint,
            // which readStationStream follows when present.
            String req = "GET " + resource + " HTTP/1.1\r\n";
            req += "icy-metadata: 1\r\n";
            req += "User-Agent: sylaZa-Android\r\n";
            req += "Host: " + addr + "\r\n";
            req += "Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n";
            req += "Connection: keep-alive\r\n";
            req += "\r\n";

            Use.logger("Open Stream", addr + ":" + port);

            m_Sock = new Socket(addr, port);

            // stopAudio may have run during the blocking connect; the new socket is then closed
            // unused.
            if ((mDontSendTimeOutAlert == true) && m_Sock != null) {
                m_Sock.close();
                m_Sock = null;
            } else {
                Use.logger("Opened Stream", addr + ":" + port);

                m_Out = m_Sock.getOutputStream();
                m_Out.write(req.getBytes());
                m_Out.flush();
                m_InputStream = m_Sock.getInputStream();

                // Creates localMedia_N before any audio arrives; the first cut in storeToFile
                // creates the next file, which is the one played.
                createPlayerFile();
                readICYTags();
            }

        } catch (RadioException e) {
            e.printStackTrace();
            mParent.streamerError(mCxt.getString(R.string.errurlresolvefailed));
        } catch (RadioException.MunduFormatNotSupportedException e) {
            e.printStackTrace();
            mParent.streamerError(mCxt.getString(R.string.errformat));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mParent.streamerError(mCxt.getString(R.string.errurlresolvefailed));
        } catch (IOException e) {
            e.printStackTrace();

            // After stopAudio, an IOException comes from the closed socket and is not reported.
            if (mDontSendTimeOutAlert == false)
                mParent.streamerError(mCxt.getString(R.string.errconresolvefailed));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Also receives the NumberFormatException from a non-numeric bitrate or icy-metaint
            // header, since it extends IllegalArgumentException.
            mParent.streamerError(mCxt.getString(R.string.errurl));
        } catch (SecurityException e) {
            e.printStackTrace();
            mParent.streamerError(mCxt.getString(R.string.errnwaccess));
        } catch (Exception e) {
            // Any other exception is only printed; the parent gets no error.
            e.printStackTrace();
        }
    }

    /**
     * Empties and nulls all five static title lists, so titles and thresholds from an earlier
     * connection or a failed step are not shown later.
     */
    private void clearPreviousData() {

        if (m_SecValues != null) {
            m_SecValues.clear();
            m_SecValues = null;
        }

        if (m_SecValuesC != null) {
            m_SecValuesC.clear();
            m_SecValuesC = null;
        }

        if (m_SecValues21 != null) {
            m_SecValues21.clear();
            m_SecValues21 = null;
        }

        if (m_Songs != null) {
            m_Songs.clear();
            m_Songs = null;
        }


        if (m_SongsC != null) {
            m_SongsC.clear();
            m_SongsC = null;
        }


    }


    /**
     * This method handles getting all of the metadata from the response.. retrieving the stream content
     * and handling the streams contents
     *
     * @throws Exception
     */
    private void readICYTags() throws Exception {

        // Reads header lines until one has at most two characters, normally the empty string
        // readLine returns for the blank CRLF line. A 200 OK status and a positive bitrate are
        // required, or a RadioException is thrown. The content type then picks the reader. A
        // NullPointerException stops the player through the parent; other exceptions reach
        // openStationStream.
        try {

            int version = -1;

            try {

                version = Integer.parseInt(Build.VERSION.SDK);
            } catch (Exception unused) {
                Log.e("Problem Getting getting Version :", unused.getMessage());
            }

            while (true) {

                String line = readLine();
                mHeader += line + "\r\n";

                // Parsing comes before the length test, so the ending line also goes through
                // getTagInfo.
                getTagInfo(line.trim());
                if (line.length() <= 2) break;
            }

            mHeader += "\r\n";

            // Example: a 200 OK header with neither icy-br nor x-audiocast-bitrate leaves m_Brate
            // 0 and is rejected.
            if (!m_Status.startsWith("OK") || !(m_Brate > 0))
                throw new RadioException("Invalid get Request");


            if (m_ContentType.trim().contains(STR_CONTENT_AUDIO_AAC)) {

                setBitRate(String.valueOf(m_Brate));

                Use.logger("Stream is", m_ContentType + " : " + m_Brate + "kbps");

                // Reading moves to a new thread, so run returns right after the header.
                new Thread() {
                    public void run() {
                        readStationStream();
                    }
                }.start();
            } else if (m_ContentType.trim().contains(STR_CONTENT_AUDIO_MPEG)) {

                setBitRate(String.valueOf(m_Brate));
                Use.logger("Stream is", m_ContentType + " : " + m_Brate + "kbps");

                new Thread() {
                    public void run() {
                        openStationStreamService();
                    }
                }.start();

            } else {
                throw new RadioException.MunduFormatNotSupportedException("Stream Format not supported");
            }

        } catch (NullPointerException e) {
            mParent.stopPlayer();
        }
    }

    /**
     * This will read a single line of an icy response
     *
     * @return the current line that has been read to the end char '/n'
     * @throws IOException from reading the byte stream
     */
    private String readLine() throws IOException {
        // Reads one byte at a time, each cast to a char, so no character set is applied. CR then
        // LF ends the line and neither is kept; CR then another byte keeps that byte and drops the
        // CR. End of stream, which casts to (char) -1, or any byte below 9 ends the line; a bare
        // LF, code 10, is kept.
        char ch;
        int chsize = m_InputStream.available();
        String line = "";
        while (true) {
            ch = (char) m_InputStream.read();
            if (((char) -1 == ch) || (ch < (char) 9)) break;
            if (ch == '\r') {
                ch = (char) m_InputStream.read();
                if (ch == '\n') break;
            }
            line += ch;
        }
        return line;
    }


    /**
     * Parses a single ICY response header line and stores the values it carries
     */
    private void getTagInfo(String line) {

        // The status is matched anywhere in the line; every other key is matched as a prefix of
        // the trimmed line, and its value is the text after the first colon. Unmatched headers are
        // ignored.
        int index;

		/*
         * get the audio bit rate
		 */
        if (line.startsWith("icy-br")
                || line.startsWith("x-audiocast-bitrate")) {

            index = line.indexOf(':') + 1;
            m_Brate = Integer.parseInt(line.substring(index).trim());
            // Twenty seconds at the station rate, in bytes: 64 kbps gives 64*1000*20/8 = 160000.
            // The field is static, so other instances see it too.
            INITAL_BUFFER_SIZE = (m_Brate * 1000 * 20) / 8;
        }

		/*
		 * Parsing the Status code (200 == OK)
		 */
        else if (line.indexOf("200 OK") != -1) {
            m_Status = "OK";
        }

		/*
		 * get the metadata interval
		 */
        else if (line.startsWith("icy-metaint")) {
            index = line.indexOf(':') + 1;
            m_StreamLength = Integer.parseInt(line.substring(index).trim());
            // iCounter starts at the full interval, so the first length byte is expected after
            // m_StreamLength audio bytes.
            iCounter = m_StreamLength;
        } else if (line.startsWith("content-type") ||
                line.startsWith("Content-Type")) {

            index = line.indexOf(':') + 1;
            // The value keeps its leading space; readICYTags trims it before matching.
            m_ContentType = line.substring(index);
        }

    }

    /**
     * Called from the connecting thread; the update runs on mHandler's thread.
     */
    private void setBitRate(String pBrate) {
        final Runnable runnable = new Runnable() {

            public void run() {

                MediaStreamer.updateBitrate(pBrate);
            }
        };

        mHandler.post(runnable);

    }




    /**
     * Called right after getMetaData appends a title. It writes the audio buffered so far to
     * temp.dat and prepares a throwaway MediaPlayer only to read its duration. A duration above
     * adjustTime goes to m_SecValues21 for the next switch; otherwise adjustTime minus the
     * duration goes to m_SecValuesC and the newest title moves to m_SongsC. Example at 32 kbps:
     * 4000 ms buffered queues a 6000 ms threshold.
     */
    public void queueTitleTiming() {

        int adjustTime = 0;

        if (m_Brate == 32)
            adjustTime = 10000;


        String fileName = "temp" + STR_STREAM_FILE_EXTENSION;
        File PlayerFile = new File(mCxt.getCacheDir(), fileName);
        MediaPlayer MediaPlayer21 = new MediaPlayer();

        try {
            boolean fileCreated = PlayerFile.createNewFile();
            // If temp.dat already exists, createNewFile returns false and the title gets no timing
            // entry; it stays in m_Songs.
            if (fileCreated) {

                moveBufferedDataToFile21(m_byteArrayOutputStream, PlayerFile);

                FileInputStream t_file = new FileInputStream(PlayerFile);

                if (t_file != null) {
                    MediaPlayer21.setDataSource(t_file.getFD());
                    MediaPlayer21.prepare();


                    if (m_SecValues21 == null) {
                        m_SecValues21 = new ArrayList<String>();
                    }

                    int value = MediaPlayer21.getDuration();


                    if (value > adjustTime) {
                        m_SecValues21.add(Integer.toString(value));
                    } else {
                        if (m_SecValuesC == null) {
                            m_SecValuesC = new ArrayList<String>();
                        }

                        m_SecValuesC.add(Integer.toString(adjustTime - value));

                        if (m_Songs != null && m_Songs.size() > 0) {
                            if (m_SongsC == null) {
                                m_SongsC = new ArrayList<String>();
                            }
                            m_SongsC.add(m_Songs.get(m_Songs.size() - 1));
                            m_Songs.remove(m_Songs.size() - 1);
                        }

                    }
                    t_file.close();
                }
                PlayerFile.delete();
            }
        } catch (Exception unused) {
            // Reached when writing or preparing fails, for example while m_byteArrayOutputStream
            // is still null; the title is then queued with a threshold of adjustTime.
            try {
                if (m_SecValuesC == null) {
                    m_SecValuesC = new ArrayList<String>();
                }

                m_SecValuesC.add(Integer.toString(0 + adjustTime));
                if (m_Songs != null && m_Songs.size() > 0) {
                    if (m_SongsC == null) {
                        m_SongsC = new ArrayList<String>();
                    }
                    m_SongsC.add(m_Songs.get(m_Songs.size() - 1));
                    m_Songs.remove(m_Songs.size() - 1);
                }
            } catch (Exception unused1) {
            }
            PlayerFile.delete();
        } finally {
            // The player only measured the buffer; its decoder is freed at once.
            MediaPlayer21.release();
        }
    }


    /**
     * Copies the whole buffer without emptying it, so the same audio still reaches the next cache
     * file. A null buffer throws before the try and reaches the caller.
     */
    private void moveBufferedDataToFile21(ByteArrayOutputStream p_byteArrayOutputStream, File newLocation) {

        byte[] t_bufferedData = p_byteArrayOutputStream.toByteArray();


        try {
            OutputStream outStream = new FileOutputStream(newLocation);

            outStream.write(t_bufferedData, 0, t_bufferedData.length);
            outStream.close();

        } catch (Exception e) {
            mParent.streamerError(mCxt.getString(R.string.errcache));
        }
    }


    /**
     * This method reads the stream depending on all of the metadata received
     */
    void readStationStream() {

        // Each pass first settles queued m_SongsC titles, then reads one slice. With metadata on,
        // iCounter counts audio bytes left before the next length byte. Example with icy-metaint
        // 4500: reads of at most 2000, 2000 and 500 bytes, then a length byte of 2 announces 32
        // metadata bytes, and iCounter is 4500 again.
        state = State.STARTED;

        while (true) {

            try {


                // Shows a title queued by queueTitleTiming once the current player has less than the
                // recorded ms left. Empty lists are nulled so the check stays cheap.
                if (m_SongsC != null && m_SecValuesC != null && m_SongsC.size() > 0 && m_SecValuesC.size() > 0) {

                    int time = Integer.parseInt(m_SecValuesC.get(0));

                    if (m_MediaPlayer != null && m_MediaPlayer.isPlaying() && (m_MediaPlayer.getDuration() - m_MediaPlayer.getCurrentPosition()) < time) {
                        String song = m_SongsC.get(0);
                        m_SongsC.remove(0);
                        m_SecValuesC.remove(0);


                        MediaStreamer.setSongName(song);

                    }
                    if (m_SongsC.size() == 0) m_SongsC = null;
                    if (m_SecValuesC.size() == 0) m_SecValuesC = null;


                }
            } catch (Exception unused) {
                try {
                    clearPreviousData();
                } catch (Exception unused1) {
                    break;
                }
            }

            try {

                // Used when the header had no icy-metaint or after an oversized length; every byte
                // is then audio.
                if (mSyncLost || m_StreamLength == 0) {
                    int cur_read;
                    cur_read = m_InputStream.read(mChunk);
                    if (!checkCurrentRead(cur_read)) {
                        mParent.streamerError(mCxt.getString(R.string.errstreamdisconnect));
                        return;
                    } else {
                        if (cur_read > 0) {
                            storeToFile(mChunk, cur_read);
                        }
                    }
                } else if (iCounter >= CHUNK_SIZE) {
                    int cur_read = m_InputStream.read(mChunk, 0, CHUNK_SIZE);
                    if (!checkCurrentRead(cur_read)) {
                        mParent.streamerError(mCxt.getString(R.string.errstreamdisconnect));
                        return;
                    } else {
                        // A read may return fewer bytes than asked; iCounter drops by the actual
                        // count so the metadata position stays exact.
                        iCounter -= cur_read;
                        storeToFile(mChunk, cur_read);
                    }
                } else if (iCounter > 0) {
                    int cur_read = m_InputStream.read(mChunk, 0, iCounter);
                    if (!checkCurrentRead(cur_read)) {
                        mParent.streamerError(mCxt.getString(R.string.errstreamdisconnect));
                        return;
                    } else {
                        iCounter -= cur_read;
                        storeToFile(mChunk, cur_read);
                    }
                } else if (iCounter == 0) {
                    // Reset before the length byte, so the next audio run counts a full interval
                    // whether or not a block follows.
                    iCounter = m_StreamLength;
                    int p = m_InputStream.read();
                    if (!checkCurrentRead(p))
                    {
                        mParent.streamerError(mCxt.getString(R.string.errstreamdisconnect));
                        return;
                    }
                    else {
                        // The length byte counts 16-byte units, and 0 means no block. Above 16
                        // units the block would exceed METAINFO_LENGTH, so sync is treated as lost
                        // and those bytes are read as audio from then on.
                        int metaDataLength = p * 16;
                        if (metaDataLength > METAINFO_LENGTH) {
                            mSyncLost = true;
                        } else if (metaDataLength != 0) {
                            byte[] metaDataBuffer = new byte[metaDataLength];
                            // A read may return part of the block; read until all of it is in
                            int cur_read = 0;
                            for (int got = 0; got < metaDataLength && checkCurrentRead(cur_read); got += cur_read) {
                                cur_read = m_InputStream.read(metaDataBuffer, got, metaDataLength - got);
                            }
                            // End of stream inside a block returns without reporting an error to
                            // the parent.
                            if (!checkCurrentRead(cur_read))
                                return;
                            else {
                                getMetaData(metaDataBuffer);

                                queueTitleTiming();



                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from a closed socket, leaves the loop and pauses
                // playback below.
                break;
            }
            // A stop seen here returns without the pause below.
            if(mParent.mediaPlayerState() == MediaStreamer.TPlayerState.EStopped)
            {
                return;
            }
        }

        MediaPlayerWrapper.pauseMediaPlayer();
    }

    /**
     * get metadata from the stream
     *
     * @param p_metaData
     */
    private void getMetaData(byte[] p_metaData) {
        // Decodes with the platform default charset. The title runs from after StreamTitle=' to
        // the first '; found from the start of the block, or else to at most METAINFO_LENGTH
        // chars. Example: StreamTitle='A - B'; gives A - B. If that '; comes before the title
        // start, substring throws and the error is only logged.
        try {
            String metaData = new String(p_metaData);
            int streamTitleIndex = metaData.indexOf("StreamTitle='");
            if (streamTitleIndex != -1) {
                int comma = metaData.indexOf("';");
                if (comma != -1) {

                    songName = metaData.substring(streamTitleIndex + 13, comma);

                } else {
                    songName = metaData.substring(streamTitleIndex + 13, Math.min(METAINFO_LENGTH, metaData.length()));
                }

                if (m_Songs == null) {
                    m_Songs = new ArrayList<String>();
                }

                m_Songs.add(songName);
            }


        } catch (Exception e) {
            Log.e(this.getClass().getName(), "in getMetaData()" + e.toString());
        }
    }

    /**
     * This method checks the amount read from the stream
     *
     * @param p_currentRead
     * @return
     */
    private boolean checkCurrentRead(int p_currentRead) {
        // Only -1, end of stream, fails; a read of 0 bytes passes.
        if (p_currentRead == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order used by storeToFile: STARTED from readStationStream, FLUSHING when a cut is due,
     * FLUSHED when a sync pattern marks the cut point, RUNNING after the new file plays, then
     * FLUSHING again for the next cut.
     */
    static enum State {
        IDLE, STARTED, RUNNING, FLUSHING, FLUSHED, FINISHED, STOPPED
    }


}
