/*
 * Marks a key that names its parent key through getParentKey.
 */
package flow;

import android.support.annotation.NonNull;

public interface TreeKey {
  @NonNull Object getParentKey();
}
