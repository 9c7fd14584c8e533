/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Rows read items and
 * playback state through itemAt and stateOf, so only the current track can show the marker.
 * setPlaylist swaps the list and rebinds every row. RowHolder forwards taps to the item listener.
 * On a long press it first adds the track actions, then lets the menu listener add entries to the
 * same menu.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a marker on the current track while it plays, is
 * paused or is preparing. A tap selects the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, which shows no rows and makes every itemAt null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    public AudioItem itemAt(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = itemAt(position);

        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        holder.description.setVisibility(TextUtils.isEmpty(holder.description.getText()) ? View.GONE : View.VISIBLE);

        AudioService.PlaybackState state = stateOf(position);
        // INVISIBLE keeps the marker's space, so titles stay aligned whether or not a row is
        // current.
        holder.marker.setVisibility((state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused
                || state == AudioService.PlaybackState.Preparing) ? View.VISIBLE : View.INVISIBLE);
    }

    /** The playlist's state when the position is its current track, otherwise null. */
    private AudioService.PlaybackState stateOf(int position) {
        // The position check stops position -1, which RecyclerView reports for a row no longer in
        // the adapter, from matching a currentIndex of -1 that means no track.
        return (playlist != null && position >= 0 && position == playlist.currentIndex()) ? playlist.state : null;
    }

    /**
     * Adds the playback and download entries that fit the row's item. The group is the action of
     * the activity's onContextItemSelected, the item id the position; order 1 puts them after the
     * activity's own entries.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = itemAt(position);

        // A position without an item, such as -1 during a change, gets no track actions; the menu
        // listener is still called.
        if (item == null) {
            return;
        }

        AudioService.PlaybackState state = stateOf(position);

        // Exactly one of play, resume or pause is added: pause while playing, resume while paused,
        // and play for every other state, preparing and no state included.
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 1, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 1, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 1, R.string.audio_context_menu_play);
        }

        // Preparing counts as active, so stop is offered while a track is still loading, even
        // though play rather than pause is shown then.
        boolean active = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
                || state == AudioService.PlaybackState.Preparing;

        if (active) {
            menu.add(17, position, 1, R.string.audio_context_menu_stop);
        }

        // Live streams are never offered download entries, whatever isDownloadable says.
        boolean downloadable = item.isDownloadable() && !item.source.isLive();

        // The saved position of a downloadable track is reset even when it is not playing.
        if (active || downloadable) {
            menu.add(18, position, 1, R.string.audio_context_menu_replay);
        }

        // The four download entries are added together whenever the item qualifies, whether or not
        // a download exists or is running.
        if (downloadable) {
            menu.add(11, position, 1, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 1, R.string.audio_context_menu_download);
            menu.add(13, position, 1, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 1, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            marker = row.findViewById(R.id.marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while the row is being removed; that value reaches the
            // listener unchanged.
            itemListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            // Track actions are added first, so the listener sees them and can add to the same
            // menu.
            addTrackActions(menu, position);
            menuListener.onTrackContextMenu(menu, position);
        }
    }
}
