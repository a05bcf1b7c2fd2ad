/*
 * Binds each playlist position to a row showing the track title, bold on a coloured background
 * when it is the current track. A tap passes the adapter position to the click listener. A long
 * press first adds the actions that fit the row, worked out from AudioService.instance, the
 * downloaded file and the cache map's status, then lets the menu listener add the screen's items.
 * setPlaylist swaps the list and redraws every row.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title, the current track marked. A tap plays the
 * row; a long press opens its context menu with the player and download actions that apply to
 * it (group = action, item id = position), then the screen's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so the adapter can exist before a list is loaded.
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, so playlist is set here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Non-current rows are set back explicitly because recycled views keep the look of their
        // last binding.
        holder.itemView.setBackgroundColor(current ? 0xFFFFE0B2 : 0);
    }

    private void addActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        AudioService service = AudioService.instance;
        // Current only if the service holds the same list, compared by id, and this position is
        // its current index; otherwise play is offered rather than pause.
        boolean current = service != null && playlist.matches(service.getPlaylist()) && playlist.isCurrent(position);
        boolean downloaded = AudioCacheMap.downloadedFile(item.uri) != null;
        if (current && service.isPlaying()) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else {
            // Play uses a different group when a downloaded copy exists, so the chosen group also
            // tells which case applied.
            menu.add(downloaded ? 15 : 14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop and restart appear only while the service has this track playing or paused.
        if (current && (service.isPlaying() || service.isPaused())) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (item.isDownloadable()) {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            // Without a cache map the status counts as NONE, so the download choices appear.
            CacheItem.CacheStatus status = map != null ? map.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
            // A queued or running download offers only cancel, a downloaded file offers delete,
            // and otherwise both download choices appear.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (downloaded) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time, so it follows inserts or moves made since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The adapter's actions go in first, so they lead the menu.
            addActions(menu, position);
            menuListener.onCreateContextMenu(menu, position);
        }
    }
}
