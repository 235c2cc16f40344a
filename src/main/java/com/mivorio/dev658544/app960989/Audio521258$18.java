package com.mivorio.dev658544.app960989;

final class Audio521258$18 implements Runnable
{
    final Audio521258 audio;
	final AudioItem item;
	
	Audio521258$18(Audio521258 audio, final AudioItem item)
	{
	    this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.updateService();
		audio.updateUI();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackDescription = item.description;
		audio.updateAudioInformation();
		audio.hasTrackInfo = true;
		audio.showDialog(2);
	}
}
