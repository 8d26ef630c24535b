package com.ixtenix.funnetworks.ui;

/**
 * Base of the soft views: keeps the shown flag and hands each call to the subclass's internal
 * form. The flag is set before showInternal runs and cleared before hideInternal runs.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {
    private boolean shown;

    protected abstract boolean canShowInternal();

    protected abstract void showInternal();

    protected abstract void hideInternal();

    protected abstract void cancelInternal();

    protected abstract boolean onBackPressedInternal();

    @Override
    public boolean canShow() {
        return canShowInternal();
    }

    @Override
    public void show() {
        // A second show while already shown does nothing, so showInternal runs once per showing.
        if (shown) {
            return;
        }
        shown = true;
        showInternal();
    }

    @Override
    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        hideInternal();
    }

    @Override
    public void cancel() {
        // The flag is left as it is here; cancelInternal has to lead to hide for the view to count
        // as hidden.
        if (shown) {
            cancelInternal();
        }
    }

    @Override
    public boolean onBackPressed() {
        // A view that is not shown never consumes the back press.
        return shown && onBackPressedInternal();
    }

    @Override
    public boolean isShown() {
        return shown;
    }
}
