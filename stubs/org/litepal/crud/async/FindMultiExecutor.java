/*
 * Stand-in for the LitePal ORM (org.litepal, not served): the pending rows of an asynchronous
 * find.
 */
package org.litepal.crud.async;

import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;

public class FindMultiExecutor<T> extends AsyncExecutor<List<T>> {
    private FindMultiCallback<T> callback;

    public void listen(FindMultiCallback<T> callback) {
        this.callback = callback;
        startListening();
    }

    @Override
    protected void deliver(List<T> result) {
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
