/*
 * Executor that posts each task to the given TouchBridge's handler, so tasks run later on that
 * handler's thread and never run inline.
 */
package app.reader;

import java.util.concurrent.Executor;

public final class TouchHandlerExecutor implements Executor {
  public final TouchBridge outer;

  public TouchHandlerExecutor(TouchBridge me) {
    outer = me;
  }

  @Override
  public final void execute(Runnable command) {
    this.outer.handler.post(command);
  }
}
