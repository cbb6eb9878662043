/*
 * Wraps one MediaPlayer per setVideo call. The player starts at once and is shown on the surface
 * whenever the surface exists. It is released the first time it completes or fails; the listener
 * is then told, and pause and resume do nothing.
 */
package com.zalrilin.qile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays one video file on its surface and tells its listener once when the video has ended or
 * failed.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public interface OnFinishListener
	{
		void onVideoFinish();
	}
	
	private MediaPlayer m_player = null;
	private OnFinishListener m_listener = null;
	
	public VideoView(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}
	
	public void setOnFinishListener(OnFinishListener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * The descriptor is closed right after setDataSource. prepare runs synchronously, so a bad
	 * file throws here before start, and no listener fires.
	 */
	public void setVideo(AssetFileDescriptor fileDescriptor) throws IOException
	{
		m_player = new MediaPlayer();
		m_player.setOnCompletionListener(this);
		m_player.setOnErrorListener(this);
		m_player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
		fileDescriptor.close();
		m_player.prepare();
		m_player.start();
	}
	
	public void pause()
	{
		if (m_player != null && m_player.isPlaying())
		{
			m_player.pause();
		}
	}
	
	public void resume()
	{
		if (m_player != null)
		{
			m_player.start();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (m_player != null)
		{
			m_player.setDisplay(holder);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (m_player != null)
		{
			m_player.setDisplay(null);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		finishVideo();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		finishVideo();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	private void finishVideo()
	{
		// The null check limits the listener to one call per video.
		if (m_player == null)
		{
			return;
		}
		m_player.release();
		m_player = null;
		if (m_listener != null)
		{
			m_listener.onVideoFinish();
		}
	}
}
