/*
 * Binds the playlist's items to single-line rows, drawing the current track as activated. Each
 * row's tap and context menu ask the holder for its position at that moment and pass it on. The
 * context menu first lets the screen add its own entries, then appends the track actions; their
 * groups tell the screen which action was chosen, and their item ids carry the row position.
 */
package com.garvevik.dogwhining;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item, with the current item marked. A tap and a long press on a row
 * go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView titleView;

    ViewHolder(View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(android.R.id.text1);
    }
  }

  private final Context context;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;
  /**
   * May be null, which shows no rows.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener contextMenuListener, Playlist playlist) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound, so the activated mark follows the new current index.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
        .inflate(android.R.layout.simple_list_item_activated_1, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is pending,
        // and the listener gets that value as it is.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view,
          ContextMenu.ContextMenuInfo menuInfo) {
        int position = holder.getAdapterPosition();
        contextMenuListener.onCreateItemContextMenu(menu, position);
        // The screen's entries come first; for NO_POSITION getItem gives null and no actions are
        // added.
        addItemActions(menu, position);
      }
    });
    return holder;
  }

  /**
   * The row actions that the screen handles by group: 6 track info; for a remote file 11 download
   * and play, 12 download, 13 cancel the download, 14 play, 16 pause, 17 stop, 18 reset the
   * position and 19 delete the download.
   */
  private void addItemActions(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) {
      return;
    }
    menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
    if (item.isCacheable()) {
      // groups and titles are parallel arrays: index i pairs group 11 with download and play, and
      // so on.
      int[] groups = {11, 12, 13, 14, 16, 17, 18, 19};
      int[] titles = {R.string.audio_context_menu_download_and_play,
          R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
          R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
          R.string.audio_context_menu_stop, R.string.audio_context_menu_reset_position,
          R.string.audio_context_menu_delete_download};
      for (int i = 0; i < groups.length; i++) {
        // The item id is the row position, so the screen finds the track from the chosen item.
        menu.add(groups[i], position, ContextMenu.NONE, titles[i]);
      }
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.titleView.setText(item != null ? item.title : "");
    // simple_list_item_activated_1 draws activated rows highlighted.
    holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
  }
}
