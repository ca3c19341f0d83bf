/*
 * Binds each track of a Playlist to a row inflated from the given layout and sends row clicks and
 * long presses back to the activity through its two listeners. Rows read the playlist live through
 * getItem and currentIndex. After the tracks or the current track change, the caller must call
 * setPlaylist or a notify method before the rows show it.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist: title, description and a mark on the current track. A
 * click plays the row; a long press opens a context menu that the activity fills first, and the
 * adapter then adds the playback and download actions (item id = position, group id = action).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemPlay(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ItemContextMenuListener menuListener, final Playlist playlist,
                           final int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size, content and current track.
        notifyDataSetChanged();
    }

    /** The row's track, or null without a playlist or for a position outside it. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is simply empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // A position with no item shows blank text instead of failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The mark follows the playlist's current index, so the row needs a rebind for the mark to
        // move after the playlist advances.
        holder.status.setText(playlist != null && playlist.currentIndex() == position
                ? context.getString(R.string.playlist_current_track_mark) : "");
    }

    /**
     * Adds the actions the activities handle in onContextItemSelected: play, pause, stop and
     * rewind for playable tracks, and the download actions for downloadable ones.
     */
    private void addTrackActions(final ContextMenu menu, final int position) {
        final AudioItem item = getItem(position);
        // No actions for a position with no track, such as RecyclerView.NO_POSITION (-1) while a
        // row is being removed. playlist is non-null past this check, because getItem returned an
        // item.
        if (item == null) return;
        if (playlist.isPlayable(position)) {
            // Each group id is paired with its label here. Changing a group id means changing the
            // onContextItemSelected code that compares against it.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // A track that is both playable and downloadable gets both sets of actions.
        if (item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(final View row) {
            super(row);
            // The row layout must contain these three ids; otherwise binding a row dereferences
            // null.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition returns NO_POSITION (-1) during layout changes, and that value is
            // passed on to the listener as it is.
            clickListener.onItemPlay(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // The activity's items are added first and the track actions after them, so they
            // appear in that order.
            menuListener.onCreateTrackMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
