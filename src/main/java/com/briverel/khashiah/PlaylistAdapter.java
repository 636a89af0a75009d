/*
 * Binds a Playlist to RecyclerView rows showing each track's title and description, and highlights
 * the row at the playlist's current index. Click and context-menu listeners are attached once per
 * view holder and pass the holder's adapter position to the two listener interfaces. setPlaylist
 * swaps the data and refreshes every row.
 */
package com.briverel.khashiah;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The playlist's rows: title and description, the current track marked. A tap selects the track;
 * a long press opens the context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface PlaylistItemListener {
		void onTrackSelected(int position);
	}

	public interface PlaylistMenuListener {
		void populateContextMenu(ContextMenu menu, int trackIndex);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistMenuListener menuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn, since the new playlist may differ in size and in its current
		// track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getSize() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than at bind time, so it stays right
				// after rows move. It can be RecyclerView.NO_POSITION (-1) while the adapter is
				// updating.
				itemListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// Empty text for a missing item keeps a recycled row from showing an old track.
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		boolean current = playlist != null && position == playlist.getCurrentIndex();
		// 0 is transparent, which clears a highlight that a recycled holder may carry over from
		// the current track's row.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}
}
