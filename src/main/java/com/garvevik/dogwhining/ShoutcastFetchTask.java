/*
 * Fetches a remote URI over HTTP and builds a TrackMetadata only from the response headers; the
 * body is never read. load asks for ICY metadata and rejects any status but 200. It takes the
 * bitrate, and a description with icy-name as the fallback, then always disconnects in the finally
 * block. The constructor only hands the callback to the LoadTask base.
 */
package com.garvevik.dogwhining;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote file's figures from the headers its server answers with: the bitrate from
 * icy-br and the description from icy-description or icy-name. An answer without them gives no
 * metadata.
 */
public class ShoutcastFetchTask extends LoadTask<String> {
  public ShoutcastFetchTask(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  TrackMetadata load(String uri) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    try {
      // The header has to be set before getResponseCode, because that call sends the request, and
      // HttpURLConnection refuses request properties once it is connected.
      connection.setRequestProperty("Icy-MetaData", "1");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // A non-200 answer, a redirect included, becomes an IOException carrying the status and
        // URI rather than empty metadata.
        throw new IOException("HTTP " + connection.getResponseCode() + ": " + uri);
      }
      String bitrate = connection.getHeaderField("icy-br");
      String description = connection.getHeaderField("icy-description");
      if (description == null) {
        description = connection.getHeaderField("icy-name");
      }
      // With neither header present the shared empty instance is returned, so every such answer
      // yields the same object.
      if (bitrate == null && description == null) {
        return TrackMetadata.empty();
      }
      TrackMetadata metadata = new TrackMetadata();
      // online is set to 1 whenever at least one of the headers arrived.
      metadata.online = 1;
      metadata.bitrate = number(bitrate);
      // description is never null: an answer with only icy-br gives "".
      metadata.description = description != null ? description : "";
      return metadata;
    } finally {
      connection.disconnect();
    }
  }
}
