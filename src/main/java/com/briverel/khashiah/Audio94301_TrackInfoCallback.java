package com.briverel.khashiah;

/**
 * Shows the info dialog once track metadata arrives; a null result shows blank artist, album and
 * year.
 */
final class Audio94301_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio94301 activity;
  final AudioItem item;

  Audio94301_TrackInfoCallback(Audio94301 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is dismissed before the info dialog is shown, and the old info dialog
    // is destroyed first so showDialog builds it fresh.
    activity.removeDialog(Audio94301.DIALOG_GETTING_TRACK_INFO);
    activity.resetPositionDurationIndicators();
    // The title always comes from the item, never from the metadata.
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no metadata, the fields are blanked so a previous track's artist, album and year are
      // not shown again.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is always cleared for plain tracks.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.addToRecent();
    activity.showingTrackInfo = true;
    // This runs after every field is set, so the dialog that showDialog rebuilds reads the new
    // values.
    activity.destroyTrackInfoDialog();
    activity.showDialog(Audio94301.DIALOG_TRACK_INFO);
  }
}
