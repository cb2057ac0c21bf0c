/*
 * Translates player callbacks into the coarse events of PlayerStateTracker, which posts analytics
 * messages to the handler it was built with. Only errors, loads, releases, seeks, quality
 * selections and four player states are forwarded, and every other callback does nothing.
 */
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;

import java.nio.ByteBuffer;

class EventDetector extends Player.Listener implements PlayerInternal.PlaybackListener {
  private final PlayerStateTracker tracker;

  public EventDetector(Handler handler) {
    this.tracker = new PlayerStateTracker(handler);
  }

  @Override
  public void onCue(Cue cue) {}

  @Override
  public void onDurationChanged(long duration) {}

  @Override
  public void onError(PlayerException e) {
    tracker.advance(PlayerStateTracker.Event.ERROR);
  }

  @Override
  public void onLoad(Uri uri) {
    tracker.advance(PlayerStateTracker.Event.LOAD);
  }

  @Override
  public void onMetadata(String type, ByteBuffer data) {}

  @Override
  public void onNetworkUnavailable() {}

  @Override
  public void onPause() {}

  @Override
  public void onPlay() {}

  @Override
  public void onQualityChanged(Quality quality) {}

  @Override
  public void onRebuffering() {}

  @Override
  public void onRelease() {
    tracker.advance(PlayerStateTracker.Event.IDLE);
  }

  @Override
  public void onSeek() {
    tracker.advance(PlayerStateTracker.Event.CONTROL);
  }

  @Override
  public void onSeekCompleted(long time) {}

  /**
   * Only calls with update false count as a control action, and calls with update true forward
   * nothing; onSetQuality follows the same rule.
   */
  @Override
  public void onSetAutoQualityMode(boolean auto, boolean update) {
    if (!update) {
      tracker.advance(PlayerStateTracker.Event.CONTROL);
    }
  }

  @Override
  public void onSetQuality(Quality old, Quality desired, boolean update) {
    if (!update) {
      tracker.advance(PlayerStateTracker.Event.CONTROL);
    }
  }

  @Override
  public void onStateChanged(Player.State state) {
    switch (state) {
      case BUFFERING: {
        tracker.advance(PlayerStateTracker.Event.BUFFERING);
      } break;
      case PLAYING: {
        tracker.advance(PlayerStateTracker.Event.PLAYING);
      } break;
      // IDLE and ENDED both become the tracker's IDLE event, which cancels running timers from the
      // play, buffer and interrupt states; any other player state is ignored.
      case IDLE:
      case ENDED: {
        tracker.advance(PlayerStateTracker.Event.IDLE);
      } break;
      default:
        break;
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {}
}
