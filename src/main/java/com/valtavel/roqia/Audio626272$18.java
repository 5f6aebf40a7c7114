package com.valtavel.roqia;

final class Audio626272$18 implements Runnable
{
	final Audio626272 audio;
	final AudioItem item;

	Audio626272$18(Audio626272 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Here access$5500 runs before
		// the fields are set, not after.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		Audio626272.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio626272.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
