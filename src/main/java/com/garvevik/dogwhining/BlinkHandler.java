/*
 * Runs a given step on the main thread each time a message arrives, whatever the message holds, so
 * callers time the step by sending or delaying messages.
 */
package com.garvevik.dogwhining;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler that runs its blink step for each message it is sent.
 */
public class BlinkHandler extends Handler {
  private final Runnable blink;

  public BlinkHandler(Runnable blink) {
    super(Looper.getMainLooper());
    this.blink = blink;
  }

  @Override
  public void handleMessage(Message msg) {
    blink.run();
  }
}
