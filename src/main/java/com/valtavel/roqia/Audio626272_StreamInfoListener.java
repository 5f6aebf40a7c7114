/*
 * Links a ShoutcastInfoDownloader to the screen and keeps the item the download was started for.
 */
package com.valtavel.roqia;

/**
 * Passes downloaded stream info for the captured item to the screen, and stores the raw page only
 * for two result codes.
 */
final class Audio626272_StreamInfoListener implements ShoutcastInfoDownloader.DownloadListener
{
	final Audio626272 audio;
	final AudioItem item;

	Audio626272_StreamInfoListener(Audio626272 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(DownloadResult info)
	{
		// Passes the item captured at construction, so each result is paired with the item its
		// download was started for.
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onHtmlReceived(String html, int code)
	{
		// The page is kept only for result codes -3 and -1
		if ((code == -3) || (code == -1))
			this.audio.lastHtml = html;
	}
}
