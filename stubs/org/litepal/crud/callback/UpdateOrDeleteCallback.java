/*
 * Stand-in for the LitePal ORM (org.litepal, not served): receives the number of rows an
 * asynchronous update or delete changed, on the main thread.
 */
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}
