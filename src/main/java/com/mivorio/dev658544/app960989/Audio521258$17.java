package com.mivorio.dev658544.app960989;

final class Audio521258$17 implements TrackInfoListener
{
    final Audio521258 audio;
	final AudioItem item;
	
	Audio521258$17(Audio521258 audio, final AudioItem item)
	{
	    this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.updateService();
		audio.trackTitle = item.title;
		
		// Missing track info falls back to empty strings, so no field keeps the previous track's
		// values. Genre is always cleared.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.trackGenre = "";
		audio.trackDescription = item.description;
		audio.updateAudioInformation();
		audio.hasTrackInfo = true;
		audio.updateUI();
		audio.showDialog(2);
	}
}
