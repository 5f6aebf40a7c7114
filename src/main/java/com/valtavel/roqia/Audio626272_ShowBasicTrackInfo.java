/*
 * A Runnable that fills the screen's track-info fields from the item alone, with the title and
 * description set and every other field blank, then swaps dialog 3 for dialog 2.
 */
package com.valtavel.roqia;

final class Audio626272_ShowBasicTrackInfo implements Runnable
{
	final Audio626272 audio;
	final AudioItem item;

	Audio626272_ShowBasicTrackInfo(Audio626272 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Here the pending item is cleared
		// before the fields are set, not after.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Resets the scroll so the new info starts at the top, not at the position the previous
		// one was left at.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
