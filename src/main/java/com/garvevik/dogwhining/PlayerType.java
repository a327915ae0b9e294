/*
 * Lists how the player may get audio; STREAM is its only way.
 */
package com.garvevik.dogwhining;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
  STREAM
}
