/*
 * Wraps one MediaPlayer, created in the first setSource call and released when the view leaves the
 * window. A prepared flag gates it: start, seekTo and getCurrentPosition do nothing or return 0
 * until onPrepared sets the flag, and stop, reset and showError clear it. The display surface may
 * come before or after the player exists, so both surfaceCreated and setSource attach it. While
 * playing, a Handler runnable pushes the position to the seek bar every 500 ms and stops reposting
 * once playback stops.
 */
package ru.elrelix.app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ru.elrelix.app.R;
import ru.elrelix.app.adapter.QualitySpinnerAdapter;

/**
 * Video view on MediaPlayer with its own controls: previous, -15 s, play/pause, +15 s, next, a
 * seek bar and the quality spinner. A tap on the picture shows or hides the controls. The
 * controls report to the VideoCallback; choosing a quality only reports it, the callback sets the
 * source.
 */
public class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
        VideoProgressCallback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mPlayer;
    /**
     * The current display surface or null, set and cleared by the surface callbacks.
     */
    private SurfaceHolder mSurface;
    /**
     * The last source given to setSource, passed back to the callback with each control event and
     * reloaded by retry.
     */
    private Uri mSource;
    private VideoCallback mCallback;
    /**
     * mPrepared gates every call that needs a prepared player; mError turns the play/pause button
     * into retry.
     */
    private boolean mAutoPlay, mAutoFullscreen, mPrepared, mError;
    /**
     * -1 matches no position, so a spinner selection made before setQuality counts as a change.
     */
    private int mQuality = -1;
    /**
     * The last buffering percent from onBufferingUpdate, 0 to 100, read by the progress runnable.
     */
    private int mBuffered;

    private View mControls;
    private TextView mLabel;
    private SeekBar mSeeker;
    private Button mPrevious, mRewind, mPlayPause, mForward, mNext;
    private Spinner mQualitySpinner;
    /**
     * Bound to the looper of the thread that builds the view, so the runnable runs there.
     */
    private final Handler mHandler = new Handler();

    // Reports the progress while playing
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            // Ends the loop after release or any path that clears mPrepared.
            if (mPlayer == null || !mPrepared) return;
            onVideoProgressUpdate(mPlayer.getCurrentPosition(), mBuffered);
            // Reposts only while playing, so a pause ends the loop and start posts it again; ten
            // seconds of playback give about 20 updates.
            if (mPlayer.isPlaying()) mHandler.postDelayed(this, 500);
        }
    };

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this view as root, so the layout's children are added here and the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.video_player_view, this);
        SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
        // Surface creation and destruction arrive at surfaceCreated and surfaceDestroyed below.
        surface.getHolder().addCallback(this);
        surface.setOnClickListener(this);
        mControls = findViewById(R.id.controls);
        mLabel = (TextView) findViewById(R.id.bottomLabel);
        mSeeker = (SeekBar) findViewById(R.id.seeker);
        mPrevious = (Button) findViewById(R.id.btnPrevious);
        mRewind = (Button) findViewById(R.id.btnRewind);
        mPlayPause = (Button) findViewById(R.id.btnPlayPause);
        mForward = (Button) findViewById(R.id.btnForward);
        mNext = (Button) findViewById(R.id.btnNext);
        mQualitySpinner = (Spinner) findViewById(R.id.quality);
        // The surface and these five buttons share onClick, which tells them apart.
        for (View button : new View[]{mPrevious, mRewind, mPlayPause, mForward, mNext}) {
            button.setOnClickListener(this);
        }
        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger lifts, so dragging does not seek at every step;
                // seekTo ignores it before prepare.
                seekTo(seekBar.getProgress());
            }
        });
        // The spinner also reports the selection setQuality made, at layout; only a change counts.
        mQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != mQuality) {
                    mQuality = position;
                    if (mCallback != null) mCallback.onQuality(VideoPlayer.this, position, mSource);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Until onPrepared, only showError re-enables a control, the play/pause button.
        setControlsEnabled(false);
    }

    public void setCallback(VideoCallback callback) {
        mCallback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setAutoFullscreen(boolean autoFullscreen) {
        mAutoFullscreen = autoFullscreen;
    }

    public void setBottomLabelText(String text) {
        mLabel.setText(text);
    }

    /**
     * Shows the qualities and selects position, which is reported to the callback as a choice.
     */
    public void setQuality(QualitySpinnerAdapter adapter, int position) {
        // Set before setSelection, so the spinner's own report of this position matches and is not
        // sent a second time.
        mQuality = position;
        mQualitySpinner.setAdapter(adapter);
        mQualitySpinner.setSelection(position);
        // Reported here directly, since the spinner listener skips a position equal to mQuality.
        if (mCallback != null) mCallback.onQuality(this, position, mSource);
    }

    public void setSource(Uri source) {
        mSource = source;
        // Both flags are cleared first, so the earlier prepared state cannot let start or seekTo
        // reach a player that is preparing again.
        mPrepared = false;
        mError = false;
        if (mPlayer == null) {
            // The listeners are set once, when the player is first made; later sources reuse this
            // player.
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        }
        // Attaches a surface that was created before the player existed.
        if (mSurface != null) mPlayer.setDisplay(mSurface);
        try {
            // A player that already holds a source needs reset first, or setDataSource throws
            // IllegalStateException and the catch routes it to showError.
            mPlayer.setDataSource(getContext(), source);
            // Returns at once; onPrepared or onError reports the outcome later.
            mPlayer.prepareAsync();
            if (mCallback != null) mCallback.onPreparing(this);
        } catch (Exception e) {
            showError(e);
        }
    }

    public void setControlsEnabled(boolean enabled) {
        // The seek bar and quality spinner follow the buttons.
        for (View control : new View[]{mPrevious, mRewind, mPlayPause, mForward, mNext, mSeeker, mQualitySpinner}) {
            control.setEnabled(enabled);
        }
    }

    private void start() {
        if (mPlayer == null || !mPrepared) return;
        mPlayer.start();
        mPlayPause.setText("Пауза");
        // Starts the progress loop, which reposts itself while playing.
        mHandler.post(mUpdateProgress);
        if (mCallback != null) mCallback.onStarted(this);
    }

    public void pause() {
        // Returns early when not playing, so onPaused is reported only for a real pause.
        if (mPlayer == null || !mPrepared || !mPlayer.isPlaying()) return;
        mPlayer.pause();
        mPlayPause.setText("Играть");
        if (mCallback != null) mCallback.onPaused(this);
    }

    public void stop() {
        if (mPlayer == null) return;
        // After stop the player must be prepared again before it can start; clearing mPrepared
        // makes start and seekTo ignore calls until then.
        mPlayer.stop();
        mPrepared = false;
        mPlayPause.setText("Играть");
    }

    public void reset() {
        if (mPlayer == null) return;
        // Returns the player to the idle state, ready for the next setSource.
        mPlayer.reset();
        mPrepared = false;
    }

    public void seekTo(int position) {
        if (mPlayer == null || !mPrepared) return;
        mPlayer.seekTo(position);
        // Moves the bar at once instead of waiting for the next progress update.
        mSeeker.setProgress(position);
    }

    public int getCurrentPosition() {
        // 0 before prepare, after stop or reset, and after an error.
        return mPlayer == null || !mPrepared ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayPause) {
            // After an error the button retries the same source
            if (mError) {
                // The callback hears of the retry before the player is reset and reloaded.
                if (mCallback != null) mCallback.onRetry(this, mSource);
                // reset brings the player back to idle, so setSource can load the same source
                // again.
                mPlayer.reset();
                setSource(mSource);
            } else if (mPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        } else if (v.getId() == R.id.surface) {
            // The controls toggle between VISIBLE and GONE; GONE also frees their space.
            boolean show = mControls.getVisibility() != View.VISIBLE;
            mControls.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mAutoFullscreen) {
                // With auto fullscreen, hiding the controls also hides the status and navigation
                // bars, and showing the controls brings the bars back.
                setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else if (mCallback != null) {
            // These four buttons only notify the callback; the callback decides any seek or source
            // change.
            if (v == mRewind) mCallback.onRewind(this, mSource);
            else if (v == mForward) mCallback.onForward(this, mSource);
            else if (v == mPrevious) mCallback.onBack(this, mSource);
            else if (v == mNext) mCallback.onNext(this, mSource);
        }
    }

    @Override
    public void onVideoProgressUpdate(int currentTime, int bufferedPercent) {
        mSeeker.setProgress(currentTime);
        // Multiplied before dividing, so integer division does not round the share to 0: a max of
        // 120000 ms at 40 percent gives 48000.
        mSeeker.setSecondaryProgress(mSeeker.getMax() * bufferedPercent / 100);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start is called below, so start passes its check.
        mPrepared = true;
        setControlsEnabled(true);
        // The bar works in milliseconds, matching getCurrentPosition and seekTo.
        mSeeker.setMax(mp.getDuration());
        if (mCallback != null) mCallback.onPrepared(this);
        // Without auto play, playback waits for the play button.
        if (mAutoPlay) start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Stored for the progress runnable, which redraws the buffered part every 500 ms while
        // playing.
        mBuffered = percent;
        if (mCallback != null) mCallback.onBuffering(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The progress loop ends by itself, since isPlaying is now false.
        mPlayPause.setText("Играть");
        if (mCallback != null) mCallback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra go into the message as MediaPlayer reported them.
        showError(new Exception("MediaPlayer error " + what + ", " + extra));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    private void showError(Exception e) {
        mPrepared = false;
        mError = true;
        // Enables the play/pause button so it can act as retry; the other controls keep their
        // current state.
        mPlayPause.setEnabled(true);
        mPlayPause.setText("Повтор");
        if (mCallback != null) mCallback.onError(this, e);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that a player made later in setSource can be attached.
        mSurface = holder;
        if (mPlayer != null) mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
        // Detaches the display without changing the playback state.
        if (mPlayer != null) mPlayer.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any queued progress update before the player is released.
        mHandler.removeCallbacks(mUpdateProgress);
        if (mPlayer != null) {
            mPlayer.release();
            // Nulled so a later setSource builds a new player with its listeners.
            mPlayer = null;
        }
    }
}
