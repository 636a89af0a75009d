/*
 * Shows the track info dialog for an item using only its title and description. Artist, album,
 * year and shoutcast are blanked so no tags from an earlier track remain. The old info dialog is
 * destroyed before showDialog, so the dialog is built from these fields.
 */
package com.briverel.khashiah;

final class Audio94301_ShowTrackInfo
  implements Runnable
{
  final Audio94301 activity;
  final AudioItem item;

  Audio94301_ShowTrackInfo(Audio94301 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio94301.DIALOG_GETTING_TRACK_INFO);
    activity.resetPositionDurationIndicators();
    activity.destroyTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.addToRecent();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio94301.DIALOG_TRACK_INFO);
  }
}
