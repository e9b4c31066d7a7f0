package com.galvovik.advantage;

import com.galvovik.advantage.util.Enum;

public abstract interface EventHandler {
    public abstract void adError(Advantage paramAdvantage, String paramString, Enum.ErrorCategory paramErrorCategory);

    public abstract void adClosed(Advantage paramAdvantage);

    public abstract void adLoaded(Advantage paramAdvantage, Enum.LoadingStatus paramLoadingStatus);

    public abstract void adExpanded(Advantage paramAdvantage);

    public abstract void adResized(Advantage paramAdvantage);

    public abstract void adNotify(Object paramObject);
}
