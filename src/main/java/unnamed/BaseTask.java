/*
 * Steps through a list of work items in the background: advance() moves the shared ProgressState
 * counter and passes each item index to the subclass's processItem, until stop() clears active or
 * the state reports finished. The state is created lazily, so subclasses reach it through
 * getState() rather than the field. A JSON save writes the subclass's fields first and then the
 * state's own. An intent restore resets the state before subclasses read their extras.
 */
package unnamed;

import android.content.Intent;

import com.renneza.timelock.pro.android.data.service.BackgroundService;

import org.json.JSONObject;

public abstract class BaseTask implements BackgroundService.BackgroundAction {
    protected ProgressState state;
    protected boolean active = true;

    @Override
    public void stop() {
        active = false;
    }


    @Override
    public boolean isComplete() {
        return getState().isFinished();
    }

    @Override
    public void advance() {
        if (active) {
            // The counter moves first, then processItem gets listCurrent-1. An item runs only when
            // isFinished() is false after the move, and never after stop().
            getState().nextList();
            if (!getState().isFinished()) {
                processItem(getState().listCurrent-1);
            }
        }
    }

    protected final ProgressState getState() {
        if (state == null) {
            state = new ProgressState();
        }
        return state;
    }

    @Override
    public void applyState(ProgressState model) {
        getState().copyTo(model);
    }

    @Override
    public void restoreFromIntent(Intent it) {
        getState().reset();

    }

    @Override
    public void restoreFromJson(JSONObject j) {
        getState().readJson(j);
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        saveToJson(j);
        getState().writeJson(j);
        return j;
    }

    protected abstract void processItem(int index);

    protected abstract void saveToJson(JSONObject j);

}
