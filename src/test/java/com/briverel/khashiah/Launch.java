/*
 * Starts the app's player activity under Robolectric with a fresh Host, renders the whole window
 * into a PNG, then prints the action-bar title, the title and description of each laid-out
 * playlist row, and the current track title.
 */
package com.briverel.khashiah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the player screen as the launcher would, with Robolectric as the Android host,
 * writes target/launch.png and prints the screen's texts. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Host host = new Host();
		// setup runs the activity through create, start and resume; settle then hands the services
		// it started their intents.
		Audio94301 activity = Robolectric.buildActivity(Audio94301.class).setup().get();
		host.settle();
		View decor = activity.getWindow().getDecorView();
		// Forces a measure and layout pass at the window's current size, so every view has its
		// bounds before being drawn into a bitmap of that size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist there.
		try(FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are its children, so rows off screen are not
		// printed.
		for(int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("Row: " + ((TextView) row.findViewById(R.id.row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
		}
		System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
	}
}
