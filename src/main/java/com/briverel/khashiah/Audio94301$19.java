package com.briverel.khashiah;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast (duration 1).
 */
final class Audio94301$19
  implements Runnable
{
  final Audio94301 this$0;

  Audio94301$19(Audio94301 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
