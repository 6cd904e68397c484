/*
 * Declares a video player's controls: loading a source, playback, seeking, volume, timing queries
 * and release.
 */
package com.garronix.react.modules.videoplayer;

public interface PlayerControl {

	void setDataSource(String videoUrl);

	void prepare();

	void start();

	void seekTo(long time);

	void setVolume(int volume);

	void pause();

	void reset();

	int getMaxVolume();

	int getVolume();

	long getDuration();

	long getCurrentPosition();

	void release();

}
