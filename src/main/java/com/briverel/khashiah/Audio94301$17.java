package com.briverel.khashiah;

/**
 * Shows the info dialog once track metadata arrives; a null result shows blank artist, album and
 * year.
 */
final class Audio94301$17
  implements TrackInfoCallback
{
  final Audio94301 this$0;
  final AudioItem item;

  Audio94301$17(Audio94301 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is shown, and the old info dialog is destroyed first
    // so showDialog builds it fresh.
    this$0.removeDialog(3);
    this$0.resetPositionDurationIndicators();
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Shoutcast text is always cleared for plain tracks.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.addToRecent();
    this$0.showingTrackInfo = true;
    this$0.destroyTrackInfoDialog();
    this$0.showDialog(2);
  }
}
