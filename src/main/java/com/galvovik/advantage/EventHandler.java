/*
 * Callback contract an app implements to hear about an Advantage ad's errors, closing, loading,
 * expanding and resizing. The view calls each one before its own core handling. adNotify takes an
 * arbitrary object.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.util.Enum;

public abstract interface EventHandler {
    public abstract void adError(Advantage advantage, String error, Enum.ErrorCategory errorCategory);

    public abstract void adClosed(Advantage advantage);

    public abstract void adLoaded(Advantage advantage, Enum.LoadingStatus loadingStatus);

    public abstract void adExpanded(Advantage advantage);

    public abstract void adResized(Advantage advantage);

    public abstract void adNotify(Object paramObject);
}
