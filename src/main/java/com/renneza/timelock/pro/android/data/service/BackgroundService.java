package com.renneza.timelock.pro.android.data.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.ProgressState;
import unnamed.TaskFactory;

/**
 * Runs a queue of BackgroundAction objects one step at a time on a single worker thread. The queue
 * and the last handled action are kept in the "BackgroundService.List" preferences, so a recreated
 * service resumes the work.
 */
public class BackgroundService extends Service implements Runnable {

    /**
     * Starts the service.
     * 
     * @param context activity that gives you the context
     */
    public static void start(final Activity context) {
        context.startService(new Intent(context.getApplicationContext(), BackgroundService.class));
    }

    /**
     * Queues an import (action 1) of the given items, each with its own kind and folder.
     */
    public static void startImportWithArrays(final Activity context, final Object[] items,
            final int[] kinds, final int[] folderIds, final boolean external,
            final String passcode, final boolean deleteOriginal) {
        // Null or empty items queue nothing and do not start the service.
        if (items != null && items.length > 0) {
            final Intent i = new Intent(context.getApplicationContext(), BackgroundService.class);
            final BackgroundAction action = TaskFactory.createImportTaskWithArrays(context, 1, items,
                    kinds, folderIds, external, passcode, deleteOriginal);
            action.saveToIntent(i);
            context.startService(i);
        }
    }

    /**
     * Queues an import (action 1) of the given items, all of one kind into one folder.
     */
    public static void startImport(final Activity context, final Object[] items,
            final int kind, final int folderId, final boolean external, final String passcode,
            final boolean deleteOriginal) {
        if (items != null && items.length > 0) {
            final Intent i = new Intent(context.getApplicationContext(), BackgroundService.class);
            final BackgroundAction action = TaskFactory.createImportTask(context, 1, items, kind,
                    folderId, external, passcode, deleteOriginal);
            action.saveToIntent(i);
            context.startService(i);
        }
    }

    /**
     * Queues a passcode change (action 2): the vault is re-encrypted from the old passcode to the
     * new one.
     */
    public static void startPasscodeChange(final Activity context, final String oldPasscode,
            final String newPasscode, final int hourHand, final int minuteHand) {
        // Both passcodes must be non-empty, otherwise nothing is queued.
        if (oldPasscode != null && oldPasscode.length() > 0 && newPasscode != null
                && newPasscode.length() > 0) {

            final Intent i = new Intent(context.getApplicationContext(), BackgroundService.class);
            final BackgroundAction action = TaskFactory.createReencryptTask(context, 2, oldPasscode,
                    newPasscode, hourHand, minuteHand);
            action.saveToIntent(i);
            context.startService(i);
        }
    }

    private SharedPreferences preferences() {
        return getApplicationContext().getSharedPreferences("BackgroundService.List",
                Context.MODE_PRIVATE);
    }

    /**
     * Queue and last handled action, persisted in the preferences.
     */
    ArrayList<BackgroundAction> actions_list = null;
    BackgroundAction cache_action = null;

    /**
     * This is the queue for all the actions of this service.
     * 
     */
    private ArrayList<BackgroundAction> loadActions() {
        // Loaded once per service instance. A missing value reads as an empty queue, and entries
        // that fail to parse are dropped.
        if (actions_list == null) {
            actions_list = new ArrayList<BackgroundService.BackgroundAction>();

            try {
                JSONArray array = new JSONArray(preferences().getString("pending_actions", "[]"));
                for (int i = 0; i < array.length(); i++)
                    try {
                        actions_list.add(TaskFactory.fromJson(BackgroundService.this,
                                array.getJSONObject(i)));
                    } catch (Exception ignore) {
                    }
            } catch (Exception ignore) {
            }

            try {
                // If the stored action cannot be rebuilt, cache_action stays null.
                cache_action = TaskFactory.fromJson(BackgroundService.this,
                        new JSONObject(preferences().getString("cache_action", "{}")));
            } catch (Exception ignore) {
            }
        }
        return actions_list;
    }

    /**
     * Loads the queue and starts the worker if it holds pending actions.
     * 
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // After the system recreates the service, work continues for any persisted actions.
        if (!loadActions().isEmpty()) {
            startWorker();
        }
    }

    private void saveActions() {
        try {
            JSONArray array = new JSONArray();

            // An action whose toJson throws is left out of the saved list and is gone after a
            // restart.
            for (int i = 0; i < loadActions().size(); i++)
                try {
                    array.put(loadActions().get(i).toJson());
                } catch (Exception ignore) {
                }

            SharedPreferences.Editor edit = preferences().edit();
            edit.putString("pending_actions", array.toString());

            try {
                if (cache_action != null)
                    edit.putString("cache_action", cache_action.toJson().toString());
                else
                    edit.putString("cache_action", "{}");
            } catch (Exception ignore) {
            }

            edit.commit();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Only the head of the queue is ever being worked on, so only it is cancelled. An
            // empty queue throws here and is ignored.
            loadActions().get(0).stop();
            destroyed = true;
        } catch (Exception ex) {
        }
        saveActions();
        super.onDestroy();
    }

    /**
     * Queues a new action if the intent carries one and starts the worker, then broadcasts the current state.
     * 
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.hasExtra("action")) {
            final int type = intent.getIntExtra("action", 0);

            // Only types 1 and 2 are queued. Any other value just broadcasts the current state.
            switch (type) {
                case 1:
                case 2:
                    addAction(TaskFactory.fromIntent(this, intent));
                    startWorker();
                    break;
            }
        }
        dispatchProgress();
        // Sticky restarts deliver a null intent; the null check above covers it, and onCreate has
        // already reloaded the queue.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private ProgressState progress;

    private ProgressState getProgress() {
        if (progress == null)
            progress = new ProgressState();
        return progress;
    }

    /**
     * Broadcasts the progress of the current action, or the result of the last one and stops the service.
     * 
     */
    private void dispatchProgress() {

        // Called only from onStartCommand, so a progress broadcast goes out only when a start
        // command arrives.
        BackgroundAction action = nextAction();

        if (action != null) {

            action.applyState(getProgress());

            Intent intent = new Intent("my-event");
            intent.putExtra("working", true);
            getProgress().writeIntent(intent);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            // With an empty queue, the last action's result is broadcast once. It is then cleared
            // and the service stops. Without a last action, only "working" false is sent and the
            // service keeps running.
            boolean actionCompleted = true;
            Intent intent = new Intent("my-event");
            intent.putExtra("working", false);
            if (cache_action != null)
                cache_action.saveToIntent(intent);
            else
                actionCompleted = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            if (actionCompleted) {
                cache_action = null;
                saveActions();
                stopSelf();
            }
        }
    }

    private final Object queueLock = new Object();
    private final Object runLock = new Object();

    private boolean running = false;
    private volatile boolean destroyed = false;

    /**
     * runLock guards the running flag so that concurrent calls start at most one worker thread.
     */
    private void startWorker() {
        boolean wasRunning = true;
        synchronized (runLock) {
            if (!running) {
                // only one worker thread is started
                running = true;
                wasRunning = false;
            }
        }
        if (!wasRunning) {
            startThread();
        }
    }

    private void startThread() {
        worker = new Thread(this);
        worker.start();
    }

    private void addAction(BackgroundAction action) {
        synchronized (queueLock) {
            loadActions().add(action);
            saveActions();
        }
    }

    public void removeAction(BackgroundAction action) {
        synchronized (queueLock) {
            loadActions().remove(action);
            saveActions();
        }
    }

    public BackgroundAction nextAction() {
        synchronized (queueLock) {
            if (!loadActions().isEmpty()) {
                return loadActions().get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Works through the queue step by step until it is empty.
     */
    @Override
    public void run() {
        // Each pass does one step of the head action. A finished action is removed on a later
        // pass, after it has been kept in cache_action, so its result can still be broadcast.
        while (true) {
            BackgroundAction action = nextAction();
            if (action == null || destroyed)
                break;

            // Set before the step so saveActions persists the current action along with the queue.
            cache_action = action;// ensure that each action is saved

            if (action.isComplete()) {
                removeAction(action);
            } else {
                action.advance();
                // Progress is persisted after every step, so a restart resumes from the last
                // completed step. Saved under queueLock, so a snapshot taken here cannot overwrite an
                // action queued meanwhile.
                synchronized (queueLock) {
                    saveActions();
                }
            }

            try {
                // Wait 100 ms between steps.
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        synchronized (runLock) {
            running = false;
        }
        // An action queued while the loop was ending gets a worker of its own.
        if (!destroyed && nextAction() != null)
            startWorker();
        else if (!destroyed)
            stopSelf();
    }

    /**
     * Actions must round-trip through toJson/restoreFromJson for persistence and through
     * saveToIntent/restoreFromIntent for start intents and broadcasts.
     */
    public interface BackgroundAction {

        public boolean isComplete();

        public void advance();

        public void applyState(ProgressState progress);

        public void restoreFromIntent(Intent intent);

        public void saveToIntent(Intent intent);

        public JSONObject toJson();

        public void restoreFromJson(JSONObject json);

        public void stop();

    }

    private Thread worker;
}
