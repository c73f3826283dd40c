package com.quaravex.android.app.music.application;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * Robolectric builds this class (Test + the manifest's application class) for every test. Tests
 * share one JVM, so Glide's tag id, which onCreate may set only once per process, is cleared first.
 */
public class TestMmmsApplication extends MmmsApplication {

    /**
     * Robolectric builds a new application for every test, but static Glide state stays in the JVM
     * between tests. That state is cleared here, before super.onCreate sets the tag id again.
     */
    @Override
    public void onCreate() {
        try {
            // Both fields are static, so the target object is null. Reset only tagId and a second
            // onCreate would still find the tag marked as used.
            Field tagId = ViewTarget.class.getDeclaredField("tagId");
            tagId.setAccessible(true);
            tagId.set(null, null);
            Field tagUsed = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            tagUsed.setAccessible(true);
            tagUsed.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Must run after the reset. Otherwise it meets the tag id left by the previous test.
        super.onCreate();
    }
}
