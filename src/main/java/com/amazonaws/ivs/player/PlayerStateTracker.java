/*
 * A finite-state machine that decides which analytics messages to post as player events arrive.
 * Each State holds two EnumMaps, filled by initialize, that map every Event to a next State and to
 * an Action; advance runs the action against the handler and then moves to the mapped state.
 * Actions post immediate or delayed messages and cancel pending recurring ones, so timer state
 * lives only in the handler's message queue. For example, LOAD then PLAYING posts VIDEO_PLAY and
 * starts the minute timer, PLAY then BUFFERING posts BUFFER_EMPTY and starts the 2 second timer,
 * and BUFFER then PLAYING posts BUFFER_REFILL and stops that timer.
 */
package com.amazonaws.ivs.player;

import android.os.Handler;
import android.os.Message;

import java.util.EnumMap;
import java.util.concurrent.ThreadLocalRandom;

class PlayerStateTracker {
  private final Handler handler;
  /**
   * Starts at IDLE, so the first LOAD moves to LOAD and sends VIDEO_INIT.
   */
  private State currentState;


  public PlayerStateTracker(Handler handler) {
    // Fills the shared tables; enum constants are singletons, so every tracker uses the same
    // tables, and filling them again just overwrites identical entries.
    State.initialize();

    this.handler = handler;
    this.currentState = State.IDLE;
  }

  public void advance(Event event) {
    // Each call runs one Action and yields one next state, because every State maps all six events
    // in both tables.
    this.currentState = this.currentState.actAndTransition(event, this.handler);
  }

  static public enum Event {
    BUFFERING,
    ERROR,
    IDLE,
    LOAD,
    PLAYING,
    CONTROL
  }

  /**
   * LOAD lasts until the first playback after a load, PLAY is playback, BUFFER is a stall that
   * began during PLAY, INTERRUPT follows a seek or quality selection, and IDLE follows a stop,
   * release or error.
   */
  static public enum State {
    BUFFER() {
      public void initStateTransitions() {
        stateTransitions.put(Event.BUFFERING, State.BUFFER);
        stateTransitions.put(Event.ERROR, State.IDLE);
        stateTransitions.put(Event.IDLE, State.IDLE);
        stateTransitions.put(Event.LOAD, State.LOAD);
        stateTransitions.put(Event.PLAYING, State.PLAY);
        // A control action during a stall ends it without a BUFFER_REFILL; in INTERRUPT, later
        // BUFFERING events are ignored until playback resumes.
        stateTransitions.put(Event.CONTROL, State.INTERRUPT);
      }

      public void initEventActions() {
        eventActions.put(Event.BUFFERING, Action.NOOP);
        eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
        eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
        eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
        eventActions.put(Event.PLAYING, Action.SEND_BUFFER_REFILL);
        eventActions.put(Event.CONTROL, Action.CANCEL_BUFFER_TIMER);
      }
    },
    IDLE() {
      public void initStateTransitions() {
        stateTransitions.put(Event.BUFFERING, State.IDLE);
        stateTransitions.put(Event.ERROR, State.IDLE);
        stateTransitions.put(Event.IDLE, State.IDLE);
        stateTransitions.put(Event.LOAD, State.LOAD);
        stateTransitions.put(Event.PLAYING, State.PLAY);
        stateTransitions.put(Event.CONTROL, State.INTERRUPT);
      }

      public void initEventActions() {
        eventActions.put(Event.BUFFERING, Action.NOOP);
        eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
        eventActions.put(Event.IDLE, Action.NOOP);
        eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
        // Resuming from IDLE sends no VIDEO_PLAY and starts the minute timer with a full 60 s
        // first delay.
        eventActions.put(Event.PLAYING, Action.START_MINUTE_WATCHED);
        eventActions.put(Event.CONTROL, Action.NOOP);
      }
    },
    INTERRUPT() {
      public void initStateTransitions() {
        stateTransitions.put(Event.BUFFERING, State.INTERRUPT);
        stateTransitions.put(Event.ERROR, State.IDLE);
        stateTransitions.put(Event.IDLE, State.IDLE);
        stateTransitions.put(Event.LOAD, State.LOAD);
        stateTransitions.put(Event.PLAYING, State.PLAY);
        stateTransitions.put(Event.CONTROL, State.INTERRUPT);
      }

      public void initEventActions() {
        eventActions.put(Event.BUFFERING, Action.NOOP);
        eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
        eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
        eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
        eventActions.put(Event.PLAYING, Action.START_MINUTE_WATCHED);
        eventActions.put(Event.CONTROL, Action.NOOP);
      }
    },
    LOAD() {
      public void initStateTransitions() {
        // LOAD absorbs buffering, idle and control events, so the first PLAYING after a load is
        // the one that sends VIDEO_PLAY.
        stateTransitions.put(Event.BUFFERING, State.LOAD);
        stateTransitions.put(Event.ERROR, State.IDLE);
        stateTransitions.put(Event.IDLE, State.LOAD);
        stateTransitions.put(Event.LOAD, State.LOAD);
        stateTransitions.put(Event.PLAYING, State.PLAY);
        stateTransitions.put(Event.CONTROL, State.LOAD);
      }

      public void initEventActions() {
        eventActions.put(Event.BUFFERING, Action.NOOP);
        eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
        eventActions.put(Event.IDLE, Action.NOOP);
        eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
        eventActions.put(Event.PLAYING, Action.SEND_VIDEO_PLAY);
        eventActions.put(Event.CONTROL, Action.NOOP);
      }
    },
    PLAY() {
      public void initStateTransitions() {
        stateTransitions.put(Event.BUFFERING, State.BUFFER);
        stateTransitions.put(Event.ERROR, State.IDLE);
        stateTransitions.put(Event.IDLE, State.IDLE);
        stateTransitions.put(Event.LOAD, State.LOAD);
        stateTransitions.put(Event.PLAYING, State.PLAY);
        stateTransitions.put(Event.CONTROL, State.INTERRUPT);
      }

      public void initEventActions() {
        // Only a stall that starts in PLAY sends BUFFER_EMPTY; buffering in any other state is
        // ignored.
        eventActions.put(Event.BUFFERING, Action.SEND_BUFFER_EMPTY);
        eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
        eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
        eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
        eventActions.put(Event.PLAYING, Action.NOOP);
        eventActions.put(Event.CONTROL, Action.NOOP);
      }
    };

    /**
     * Per-constant tables that stay empty until initialize runs; before that the action lookup
     * returns null and actAndTransition fails.
     */
    protected EnumMap<Event, State> stateTransitions = new EnumMap<Event, State>(Event.class);
    protected EnumMap<Event, Action> eventActions = new EnumMap<Event, Action>(Event.class);

    /**
     * The action comes from the old state's table and runs before the move; e.g. PLAY with
     * BUFFERING runs SEND_BUFFER_EMPTY and then returns BUFFER.
     */
    public State actAndTransition(Event event, Handler handler) {
      eventActions.get(event).go(handler);
      State nextState = stateTransitions.get(event);
      Logging.d("PlayerStateTracker transition: (" + event + ") " + this + "->" + nextState);

      return nextState;
    }

    /**
     * The tables are filled here rather than while the constants are built, because each table
     * refers to constants declared later, which are still null during enum construction.
     */
    public static void initialize() {
      for (State state : State.values()) {
        state.initStateTransitions();
        state.initEventActions();
      }
    }

    public abstract void initStateTransitions();

    public abstract void initEventActions();
  }

  static public enum Action {
    /**
     * Cancels the pending 2 second buffer timer.
     *
     * Used in State.BUFFER on Event.CONTROL.
     */
    CANCEL_BUFFER_TIMER() {
      public void go(Handler handler) {
        // Drops the 2 second buffer timer when a seek or quality change occurs.
        handler.removeMessages(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT, Analytics.Event.BUFFER_2_SECS);
      }
    },
    /**
     * Cancels all recurring timers.
     *
     * Used in State.{BUFFER, INTERRUPT, PLAY} on Event.IDLE.
     */
    CANCEL_TIMERS() {
      public void go(Handler handler) {
        removeRecurringEvents(handler);
      }
    },
    /**
     * Cancels all recurring timers and sends a video error event.
     *
     * Used in every state on Event.ERROR.
     */
    SEND_VIDEO_ERROR() {
      public void go(Handler handler) {
        removeRecurringEvents(handler);
        handleEvent(handler, Analytics.Event.VIDEO_ERROR);
      }
    },
    /**
     * Resets timers and properties and sends a video init event.
     *
     * Used in every state on Event.LOAD.
     */
    SEND_VIDEO_INIT() {
      public void go(Handler handler) {
        // A new load drops all pending recurring events and refreshes the properties.
        removeRecurringEvents(handler);
        // Posted before VIDEO_INIT, so with in-order handling the init event already uses the
        // fresh properties store.
        handler.sendEmptyMessage(Analytics.EventHandler.MSG_INVALILDATE_PROPERTIES);
        handleEvent(handler, Analytics.Event.VIDEO_INIT);
      }
    },
    /**
     * Sends a video play event and starts the minute watched timer.
     *
     * Used in State.LOAD on Event.PLAYING.
     */
    SEND_VIDEO_PLAY() {
      public void go(Handler handler) {
        // The first minute watched event comes after a random delay.
        handleEvent(handler, Analytics.Event.VIDEO_PLAY);
        // nextInt(1, 60) yields 1 to 59, so the first MINUTE_WATCHED comes 1 to 59 s after
        // VIDEO_PLAY (e.g. 17 gives 17000 ms) and then every 60000 ms.
        int randomDelay = ThreadLocalRandom.current().nextInt(1, 60) * 1000;
        handleRecurringEvent(handler, Analytics.Event.MINUTE_WATCHED, randomDelay, 60 * 1000);
      }
    },
    /**
     * Starts the minute watched timer unless it is already running.
     *
     * Used in State.{IDLE, INTERRUPT} on Event.PLAYING.
     */
    START_MINUTE_WATCHED() {
      public void go(Handler handler) {
        // The check matches the event object by identity, which works for enum constants; after a
        // seek from PLAY the minute timer is still queued, so resuming does not start a second
        // one.
        if (!handler.hasMessages(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT, Analytics.Event.MINUTE_WATCHED)) {
          handleRecurringEvent(handler, Analytics.Event.MINUTE_WATCHED, 60 * 1000, 60 * 1000);
        }
      }
    },
    /**
     * Does nothing.
     */
    NOOP() {
        public void go(Handler handler) {
        }
    },
    /**
     * Sends a buffer empty event and starts the 2 second buffer timer.
     *
     * Used in State.PLAY on Event.BUFFERING.
     */
    SEND_BUFFER_EMPTY() {
      public void go(Handler handler) {
        handleEvent(handler, Analytics.Event.BUFFER_EMPTY);
        // The first BUFFER_2_SECS goes out 2 s into the stall and then every 2 s until the refill,
        // a control action or a timer-cancelling action removes it.
        handleRecurringEvent(handler, Analytics.Event.BUFFER_2_SECS, 2 * 1000, 2 * 1000);
      }
    },
    /**
     * Cancels the 2 second buffer timer and sends a buffer refill event.
     *
     * Used in State.BUFFER on Event.PLAYING.
     */
    SEND_BUFFER_REFILL() {
      public void go(Handler handler) {
        handler.removeMessages(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT, Analytics.Event.BUFFER_2_SECS);
        handleEvent(handler, Analytics.Event.BUFFER_REFILL);
      }
    };

    /**
     * Only posts or removes messages on the caller's thread; payloads are built later, when the
     * handler processes them.
     */
    public abstract void go(Handler handler);

    public void handleEvent(Handler handler, Analytics.Event event) {
      Message message = handler.obtainMessage(Analytics.EventHandler.MSG_SEND_EVENT, event);
      handler.sendMessage(message);
    }

    public void handleRecurringEvent(Handler handler, Analytics.Event event, int delay, int interval) {
      // arg1 is the repeat interval that EventHandler reads to re-post, and obj is the event that
      // removeMessages and hasMessages use to find this chain.
      Message message = handler.obtainMessage(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT,
          interval, -1, event);

      // The delay applies to the first firing only.
      handler.sendMessageDelayed(message, delay);
    }

    public void removeRecurringEvents(Handler handler) {
      handler.removeMessages(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT, Analytics.Event.MINUTE_WATCHED);
      handler.removeMessages(Analytics.EventHandler.MSG_SEND_RECURRING_EVENT, Analytics.Event.BUFFER_2_SECS);
    }
  }
}
