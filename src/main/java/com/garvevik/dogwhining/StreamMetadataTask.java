/*
 * Builds TrackMetadata from a stream server's status page rather than from the stream itself. It
 * keeps the protocol, host and port of the stream URI, requests /7.html, reads the whole body,
 * strips tags and splits the text into seven fields. A body with fewer than seven fields fails
 * with IOException.
 */
package com.garvevik.dogwhining;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's figures from its server's 7.html status page, whose body is
 * "current listeners,status,peak,maximum,unique listeners,bitrate,title".
 */
public class StreamMetadataTask extends LoadTask<String> {
  public StreamMetadataTask(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  TrackMetadata load(String uri) throws IOException {
    URL stream = new URL(uri);
    // The path and query of the given URI are dropped, and a URI without a port gives -1, which
    // makes the URL use the protocol's default port.
    URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
        "/7.html").openConnection();
    // Status pages are served to browsers only.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        page.write(buffer, 0, n);
      }
    }
    // Tags are stripped before splitting, and the limit of 7 keeps any commas of the title inside
    // fields[6]. For example, "3,1,9,50,7,128,Song, live" gives the title "Song, live".
    String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      throw new IOException("Not a status page: " + uri);
    }
    TrackMetadata metadata = new TrackMetadata();
    metadata.currentListeners = number(fields[0]);
    metadata.online = number(fields[1]);
    metadata.peakListeners = number(fields[2]);
    metadata.maxListeners = number(fields[3]);
    metadata.uniqueListeners = number(fields[4]);
    metadata.bitrate = number(fields[5]);
    metadata.description = fields[6];
    return metadata;
  }
}
