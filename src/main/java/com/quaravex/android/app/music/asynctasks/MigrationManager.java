package com.quaravex.android.app.music.asynctasks;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton that runs at most one migration task and forwards its callbacks to all
 * registered listeners.
 */
public class MigrationManager implements MigrateMusicFilesTask.MigrationListener {

    private static MigrationManager instance;
    private List<MigrateMusicFilesTask.MigrationListener> listeners;
    private MigrateMusicFilesTask currentTask;

    private MigrationManager() {
        listeners = new LinkedList<>();
    }

    /**
     * Lazy creation without synchronization, so it is meant to be called from one thread only.
     */
    public static MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    /**
     * Starts migration with given context and list of (ArticleIds, Files). If task is already started then method
     * will not overwrite old background task
     *
     * @param context
     * @param articleIdsWithFiles
     * @return false if already started other task
     */
    public boolean startMigration(Context context, MigrationItem... articleIdsWithFiles) {
        // Returns false while a task is still running, so a second migration never replaces the
        // first.
        if (currentTask != null)
            return false;
        else {
            currentTask = new MigrateMusicFilesTask(context, this);
            currentTask.execute(articleIdsWithFiles);
            return true;
        }

    }

    /**
     * If no task is running then it will return false
     *
     * @param mayInterruptIfRunning
     */
    public boolean cancelMigration(boolean mayInterruptIfRunning) {
        if (currentTask == null)
            return false;
        else {
            // After a successful cancel, currentTask is only cleared when onMigrationCancelled arrives.
            return currentTask.cancel(mayInterruptIfRunning);
        }
    }

    public void addListener(MigrateMusicFilesTask.MigrationListener listener) {
        // A restored preference listens already when its migration starts; it is called once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MigrateMusicFilesTask.MigrationListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    @Override
    public void onProgress(int percent) {
        // Iterating the LinkedList while a listener adds or removes itself in its callback throws
        // ConcurrentModificationException.
        for (MigrateMusicFilesTask.MigrationListener listener : listeners) {
            listener.onProgress(percent);
        }
    }

    @Override
    public void onComplete(Integer errors) {
        for (MigrateMusicFilesTask.MigrationListener listener : listeners) {
            listener.onComplete(errors);
        }
        // Cleared after notifying, so a listener calling startMigration inside onComplete is still
        // refused.
        currentTask = null;
    }

    @Override
    public void onMigrationCancelled() {
        for (MigrateMusicFilesTask.MigrationListener listener : listeners) {
            listener.onMigrationCancelled();
        }
        currentTask = null;
    }
}
