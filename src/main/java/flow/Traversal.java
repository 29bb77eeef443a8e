/*
 * Describes one navigation step: the history being left, the history being entered and the
 * direction of travel. Its KeyManager supplies the services and state held for each key.
 */
package flow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Contains current (destination) and previous (origin) history data, along with the direction
 * of travel.
 */
public final class Traversal {
  @Nullable public final History origin;
  @NonNull public final History destination;
  @NonNull public final Direction direction;
  private final KeyManager keyManager;

  Traversal(@Nullable History origin, @NonNull History destination, @NonNull Direction direction,
      KeyManager keyManager) {
    this.origin = origin;
    this.destination = destination;
    this.direction = direction;
    this.keyManager = keyManager;
  }

  @NonNull public Context createContext(@NonNull Object key, @NonNull Context base) {
    // Wraps base in a FlowContextWrapper that carries the services KeyManager holds for key.
    return new FlowContextWrapper(keyManager.findServices(key), base);
  }

  @NonNull public State getState(@NonNull Object key) {
    return keyManager.getState(key);
  }
}
