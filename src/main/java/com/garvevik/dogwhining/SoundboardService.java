/*
 * Reuses all of AudioService's playback and changes only the prefix of the actions it answers to,
 * so intents under the soundboard prefix reach this service.
 */
package com.garvevik.dogwhining;

/**
 * The audio service that soundboard screens bind. It plays like AudioService, under its own
 * actions.
 */
public class SoundboardService extends AudioService {
  @Override
  protected String getActionPrefix() {
    return "com.garvevik.dogwhining.soundboard.action.";
  }
}
