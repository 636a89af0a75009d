package com.briverel.khashiah;

import android.widget.Toast;

/**
 * Failure path: dismisses the progress dialog and shows a long toast.
 */
final class Audio94301_TrackInfoError
  implements Runnable
{
  final Audio94301 activity;

  Audio94301_TrackInfoError(Audio94301 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // No info dialog follows; the toast is all the user sees.
    activity.removeDialog(Audio94301.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
