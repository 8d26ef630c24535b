/*
 * Stand-in for the LitePal ORM (org.litepal, not served): the pending row count of an
 * asynchronous update or delete.
 */
package org.litepal.crud.async;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class UpdateOrDeleteExecutor extends AsyncExecutor<Integer> {
    private UpdateOrDeleteCallback callback;

    public void listen(UpdateOrDeleteCallback callback) {
        this.callback = callback;
        startListening();
    }

    @Override
    protected void deliver(Integer result) {
        if (callback != null) {
            callback.onFinish(result);
        }
    }
}
