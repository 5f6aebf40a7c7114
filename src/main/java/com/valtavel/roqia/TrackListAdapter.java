/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist field,
 * and setPlaylist swaps it and redraws every row. Clicks and long presses on a row become adapter
 * positions passed to the two listeners the owning screen supplies. A null playlist is allowed and
 * shows an empty list.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows a track's title and description, and the playlist's current
 * track is marked as activated.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in size, order and current track from
        // the old one.
        notifyDataSetChanged();
    }

    /**
     * The track at that position, or null when there is no playlist or no such track.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View view = inflater.inflate(R.layout.audio_track_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read at the time of the event, since rows are rebound as the list
        // changes.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION occurs when the row is being removed or the data changed before the
                // next layout; such events are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackClick(position);
                }
            }
        });
        // A long press shows the activity's context menu built here; the activity's
        // onContextItemSelected then gets the choice.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows blank text rather than leaving the text of the row this recycled view
        // showed before.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Set on every bind, true or false, because a recycled view keeps the activated state of
        // the row it last showed.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }
}
