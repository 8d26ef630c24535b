/*
 * Stand-in for the LitePal ORM (org.litepal, not served): receives the rows of an asynchronous
 * find, on the main thread.
 */
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback<T> {
    void onFinish(List<T> list);
}
