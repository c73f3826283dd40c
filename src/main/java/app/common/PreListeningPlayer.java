/*
 * Plays a short audio preview from a URL through one shared MediaPlayer, kept in a lazily created
 * singleton. A caller first picks a track with setTrackId (observers are notified), then calls
 * play(url), which prepares the stream asynchronously. onPrepared starts playback and notifies the
 * FlagObservable. Completion or any setup error goes through stop(false), which clears the track
 * id, stops and resets the player, and notifies observers with the switch flag.
 */
package app.common;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.log.AppLogger;
import com.quaravex.android.app.music.application.observable.FlagObservable;

import java.io.IOException;

public class PreListeningPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static PreListeningPlayer instance;
	private MediaPlayer mediaPlayer;
	private FlagObservable playbackCallback;
	private long trackId;
	/**
	 * Set before prepareAsync so that isPlaying reports true during asynchronous preparation,
	 * while mediaPlayer.isPlaying() is still false.
	 */
	private boolean preparing;

	private PreListeningPlayer() {
		mediaPlayer = new MediaPlayer();
		trackId = -1;
		playbackCallback = new FlagObservable();
	}

	public static PreListeningPlayer getInstance() {
		if (instance == null) {
			instance = new PreListeningPlayer();
		}
		
		return instance;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
		playbackCallback.notifyChanged();
	}

	public boolean isPlaying() {
		try {
			// An IllegalStateException from the player is treated as not playing.
			return (preparing || mediaPlayer.isPlaying());
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public void reset() {
		this.trackId = -1;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stop(false);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mediaPlayer.start();
		playbackCallback.notifyChanged();
	}

	public void play(String url) {
		// Starts only when nothing is playing or preparing, a track id other than -1 was set, and
		// the url is neither empty nor the text "null".
		if (!isPlaying() && getTrackId() != -1 && !StringUtils.isEmpty(url)) {
            preparing = true;
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);

			try {
				mediaPlayer.setDataSource(url);
				// Returns at once; onPrepared later starts playback. Each setup failure below is
				// logged and handed to stop(false) to clear state.
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				AppLogger.errorThrowable("PreListeningTask", e);
                stop(false);
			} catch (SecurityException e) {
				AppLogger.errorThrowable("PreListeningTask", e);
                stop(false);
			} catch (IllegalStateException e) {
				AppLogger.errorThrowable("PreListeningTask", e);
                stop(false);
			} catch (IOException e) {
				AppLogger.errorThrowable("PreListeningTask", e);
                stop(false);
			}
		}
	}

	public FlagObservable getCallback() {
		return playbackCallback;
	}

	public void stop(boolean isSwitchOfTrack) {
		// The track id is cleared even when nothing plays. The rest runs only while playing or
		// preparing, so observers are notified only in that case, with isSwitchOfTrack as the
		// flag.
		reset();
		if (isPlaying()) {
			preparing = false;
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				AppLogger.errorThrowable("PreListeningTask", e);
			}
			mediaPlayer.reset();  // must call this to reset the player
			playbackCallback.notifyChangedFlag(isSwitchOfTrack);
		}
	}

	public boolean isCurrentTrack(long id) {
		return trackId == id;
	}

}
