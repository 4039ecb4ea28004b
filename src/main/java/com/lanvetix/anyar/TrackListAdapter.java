package com.lanvetix.anyar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per track of its playlist: each shows the track's title
 * and whether it is the current track, playing or paused. A tap goes to the click listener; a long
 * press opens the row's context menu, filled by the menu listener and answered by the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	public interface TrackClickListener {

		void onTrackClick(int index);
	}

	public interface TrackContextMenuListener {

		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * One row: its title and state views (ids row_title and row_state in the row layout).
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView state;

		RowHolder(View row) {

			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			state = (TextView)row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {

			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {

		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track of that row; null without a playlist or for an index out of range.
	 */
	public AudioItem getItem(int index) {

		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {

		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int index) {

		AudioItem item = getItem(index);
		holder.title.setText(item != null ? item.title : "");
		int state = 0;
		if (playlist.isCurrentIndex(index)) {
			switch (playlist.playbackState) {
			case Preparing:
			case Playing:
				state = R.string.track_playing;
				break;
			case Paused:
				state = R.string.track_paused;
				break;
			default:
				state = R.string.track_current;
				break;
			}
		}
		holder.state.setText(state != 0 ? holder.state.getContext().getString(state) : "");
	}
}
