/*
 * A Runnable used when track info cannot be obtained. It holds only the screen, which owns the
 * dialog and also serves as the toast's context.
 */
package com.valtavel.roqia;

import android.widget.Toast;

final class Audio626272_TrackInfoFailed implements Runnable
{
	final Audio626272 audio;

	Audio626272_TrackInfoFailed(Audio626272 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Closes dialog 3, then shows a long toast about the failure.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
