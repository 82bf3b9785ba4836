/*
 * Extends Future with no added members.
 */
package app.future;

import java.util.concurrent.Future;

public interface TypedFuture<V> extends Future<V> {
}
