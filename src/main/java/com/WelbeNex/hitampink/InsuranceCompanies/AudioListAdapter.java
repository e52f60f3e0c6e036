/*
 * Binds a Playlist to RecyclerView rows and keeps them current: play state comes from the
 * playlist's player state for the current row only, cache state from the map registered under
 * AudioService.SHARED_CACHE_FILE, and any cache status broadcast redraws every row. The cache
 * receiver is registered only while the RecyclerView is attached to a window, driven by an
 * attach-state listener that onAttachedToRecyclerView installs. Rows report taps and context menus
 * back through the two listeners by adapter position.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's list, from the row layout the screen passes: each shows the
 * track's title and description, whether it plays or is paused, and whether it is saved, queued or
 * being downloaded; the current track is highlighted. A tap and a long-press go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Gets the tapped row's adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at the position. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the adapter reports no rows; setPlaylist swaps it and redraws.
     */
    private Playlist playlist;

    /** While the list is on screen, every change the cache service reports redraws the rows. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws all rows, since the broadcast is not tied to any one row here.
            notifyDataSetChanged();
        }
    };
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // A broadcast carrying CATEGORY_DEFAULT only matches filters that list it, hence the
            // addCategory.
            IntentFilter filter = new IntentFilter("com.WelbeNex.hitampink.InsuranceCompanies.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Unregistering first keeps a second attach, or the direct call from
            // onAttachedToRecyclerView, from registering the receiver twice.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        }
    };

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The listener only reports attach events that come later, so a view that is already in a
        // window gets registered by a direct call.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unregisters at once, since the listener has just been removed and would not report a
        // later detach.
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here, because getItemCount returns 0 for a null playlist and then
        // no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description is GONE so the row closes up, while the play state icon further
        // down uses INVISIBLE and keeps its space.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        // Color 0 is fully transparent, which clears the highlight from a recycled row that was
        // current before.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.audio_current_row) : 0);
        // Every row but the current one is treated as Stopped, whatever the player is doing.
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            holder.playState.setVisibility(View.INVISIBLE);
        } else {
            holder.playState.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_audio_paused : R.drawable.ic_audio_playing);
            holder.playState.setVisibility(View.VISIBLE);
        }
        // With no map registered for the shared file, no row shows a cache state.
        AudioCacheMap cache = AudioCacheService.findCache(AudioService.SHARED_CACHE_FILE);
        CacheItem cacheItem = cache == null ? CacheItem.empty() : cache.getItem(item.uri);
        // A saved copy wins over any download state; example: a record with downloaded true and
        // state QUEUED shows audio_cache_saved.
        int cacheText = cacheItem.downloaded ? R.string.audio_cache_saved
                : cacheItem.state == CacheItem.DownloadState.QUEUED ? R.string.audio_cache_queued
                : cacheItem.state == CacheItem.DownloadState.DOWNLOADING ? R.string.status_downloading : 0;
        holder.cacheState.setText(cacheText == 0 ? "" : context.getString(cacheText));
        // With no text, the label is GONE rather than left empty and taking space.
        holder.cacheState.setVisibility(cacheText == 0 ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            // A long-press opens the row's context menu, which the screen fills.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which stays correct after items
            // above it are inserted or removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu and knows the row only by this position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
