/*
 * Tracks progress through a series of lists, each with its own item count. It moves between
 * components as Intent extras, and only the list position is also kept as JSON. nextList advances
 * listCurrent and clears the item counters, and isFinished becomes true once listCurrent passes
 * listTotal.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONObject;

public class ProgressState
{
    public int listCurrent = 0;
    public int listTotal = 0;
    public int itemCurrent = 0;
    public int itemTotal = 0;
    
    public static ProgressState fromIntent(Intent data)
    {
        ProgressState state = new ProgressState();
        state.readIntent(data);
        return state;
    }
    
    public void reset()
    {
        // listTotal is kept, so a reset restarts the run over the same number of lists.
        listCurrent = 0;
        itemTotal = 0;
        itemCurrent = 0;
    }
    
    public boolean isFinished()
    {
        // A negative listTotal never finishes. With listTotal 3, listCurrent 3 is not finished but
        // 4 is.
        return listTotal >= 0 && listCurrent > listTotal;
    }
    
    public void nextList()
    {
        listCurrent++;
        itemCurrent = 0;
        itemTotal = 0;
    }
    
    public void readJson(JSONObject data)
    {
        try
        {
            // A missing key keeps the current value, and an unreadable one resets it to 0.
            if (data.has("list_current"))
                listCurrent = data.getInt("list_current");
        }
        catch (Exception e) { listCurrent = 0; }
        
        // Only list_current is persisted, so item counts restart at zero after loading.
        itemCurrent = 0;
        itemTotal = 0;
    }
    
    public void readIntent(Intent data)
    {
        // Any missing extra defaults to 0.
        listTotal = data.getIntExtra("listTotal", 0);
        listCurrent = data.getIntExtra("listCurrent", 0);
        itemTotal = data.getIntExtra("itemTotal", 0);
        itemCurrent = data.getIntExtra("itemCurrent", 0);
    }

    public void copyTo(ProgressState state)
    {
        state.listTotal = listTotal;
        state.listCurrent = listCurrent;
        state.itemTotal = itemTotal;
        state.itemCurrent = itemCurrent;
    }
    
    public void writeIntent(Intent out)
    {
        out.putExtra("listTotal", listTotal);
        out.putExtra("listCurrent", listCurrent);
        out.putExtra("itemTotal", itemTotal);
        out.putExtra("itemCurrent", itemCurrent);
    }
    
    public void writeJson(JSONObject out)
    {
        try
        { out.put("list_current", listCurrent); }
        catch (Exception e) {}
    }
}
