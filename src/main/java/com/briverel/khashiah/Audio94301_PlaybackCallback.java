/*
 * Passes one track's playback events to the Audio94301 activity: onPrepared hands over the track
 * with its playback item, and errors with code -1 or -3 store their message in lastBadHtml.
 */
package com.briverel.khashiah;

final class Audio94301_PlaybackCallback
  implements PlaybackListener.PlaybackCallback
{
  final Audio94301 activity;
  final AudioItem item;

  Audio94301_PlaybackCallback(Audio94301 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = message;
  }

  @Override
  public final void onPrepared(PlaybackItem playbackItem)
  {
    activity.onTrackPlaybackPrepared(item, playbackItem);
  }
}
