package com.quaravex.android.app.music.models.view;

/**
 * Base of the parcelable view models that carry a server id.
 */
public abstract class IdViewModel extends AbstractViewModel {

    /**
     * Zero until setId is called; subclasses may read and write it directly.
     */
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
