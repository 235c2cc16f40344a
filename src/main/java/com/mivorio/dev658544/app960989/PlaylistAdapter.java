/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist held
 * in the adapter, and onCreateViewHolder inflates the row layout passed to the constructor. Each
 * RowHolder sends its row's tap and long press to the two listeners, along with the row's adapter
 * position. setPlaylist swaps the source and redraws every row, and a null playlist shows as an
 * empty list.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. Each row is the screen's row layout, with the track's title in
 * android.R.id.text1 and its description in android.R.id.text2; the current track's row is
 * highlighted. A tap goes to the ItemClickListener, a long press opens the context menu that the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * An ARGB value with alpha 0x55 out of 0xFF, so the highlight is partly see-through; every
     * other row gets Color.TRANSPARENT.
     */
    private static final int CURRENT_TRACK_COLOR = 0x553F51B5;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole source is replaced with no information about what changed, so every row is
        // invalidated rather than a range.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when the list has no such position.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: with a null playlist getItemCount is 0, so RecyclerView
        // binds no rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The background is set on every bind, to the highlight or back to transparent, because a
        // recycled holder keeps the color of the row it last showed.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_TRACK_COLOR : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than captured at bind, so it follows
            // inserts and moves. During a pending layout change it can be RecyclerView.NO_POSITION
            // (-1), and that value is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The listener receives the live menu and adds its items to it directly; the position
            // is read the same way as in onClick.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
