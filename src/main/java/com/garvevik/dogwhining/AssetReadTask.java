/*
 * Pulls the title and bitrate from an asset-backed audio file for the LoadTask framework, which
 * passes in the descriptor. The descriptor and the retriever are always released, even when
 * reading fails. When the file reports neither value, the shared empty TrackMetadata comes back.
 */
package com.garvevik.dogwhining;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's embedded title and bitrate through the descriptor it is handed, which it
 * closes. An asset with neither gives no metadata.
 */
public class AssetReadTask extends LoadTask<AssetFileDescriptor> {
  public AssetReadTask(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  TrackMetadata load(AssetFileDescriptor fd) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    String title;
    String bitrate;
    try {
      // An asset descriptor can point into a larger file, so the offset and length mark where the
      // asset lies.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    } finally {
      retriever.release();
      fd.close();
    }
    if (title == null && bitrate == null) {
      return TrackMetadata.empty();
    }
    TrackMetadata metadata = new TrackMetadata();
    metadata.online = 1;
    // The retriever reports bits per second, so dividing by 1000 gives kilobits: a bitrate of
    // "128000" gives 128.
    metadata.bitrate = number(bitrate) / 1000;
    // A file with a bitrate but no title gets an empty description rather than null.
    metadata.description = title != null ? title : "";
    return metadata;
  }
}
