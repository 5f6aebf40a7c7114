/*
 * Callback for a finished metadata lookup. It copies the result, together with the item's own
 * title and description, into the screen's track-info fields and then shows dialog 2. A null
 * result still shows the dialog.
 */
package com.valtavel.roqia;

final class Audio626272_ShowTrackInfo implements TrackInfoCallback
{
	final Audio626272 audio;
	final AudioItem item;

	Audio626272_ShowTrackInfo(Audio626272 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Closes dialog 3 first. A null result leaves artist, album and year empty, never null.
		// Title and description always come from the item. All fields are set before dialog 2 is
		// shown.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Artist, album and year are copied exactly as the TrackInfo holds them. Only a missing
		// TrackInfo is replaced with empty strings.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Starts the dialog's text at the top rather than at the previous scroll position.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
