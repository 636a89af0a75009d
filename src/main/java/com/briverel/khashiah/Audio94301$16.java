package com.briverel.khashiah;

/**
 * Playback callback for one item; error codes -3 and -1 keep the message in lastBadHtml, and other
 * codes are dropped.
 */
final class Audio94301$16
  implements PlaybackListener.PlaybackCallback
{
  final Audio94301 this$0;
  final AudioItem item;

  Audio94301$16(Audio94301 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }

  @Override
  public final void onPrepared(PlaybackItem playbackItem)
  {
    // Passes the captured item along so the activity can pair it with the prepared playback item.
    this$0.onTrackPlaybackPrepared(item, playbackItem);
  }
}
