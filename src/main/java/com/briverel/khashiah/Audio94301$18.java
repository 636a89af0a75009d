package com.briverel.khashiah;

/**
 * Fallback path that shows the info dialog with only title and description, without waiting for
 * metadata.
 */
final class Audio94301$18
  implements Runnable
{
  final Audio94301 this$0;
  final AudioItem item;

  Audio94301$18(Audio94301 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetPositionDurationIndicators();
    // Destroyed before the fields change so the next showDialog rebuilds it with the new values.
    this$0.destroyTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.addToRecent();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
