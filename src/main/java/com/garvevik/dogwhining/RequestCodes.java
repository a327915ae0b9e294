/*
 * Gives out increasing request codes across threads.
 */
package com.garvevik.dogwhining;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two pending
 * intents of this process match and replace each other.
 */
public final class RequestCodes {
  /**
   * The first code handed out is 1001; AtomicInteger keeps two threads from getting the same one.
   */
  private static final AtomicInteger last = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
