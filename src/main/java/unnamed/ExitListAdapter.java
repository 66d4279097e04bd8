/*
 * Binds each package name in items to a row labelled from labels, or with the name itself when no
 * label is stored. Every bind sets a fresh click listener for that row's package, since holders
 * are reused for other positions. A tap opens the app's page in the Play Store app, falling back
 * to the web page when no app handles market links.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The exit-page list of promoted apps: one row per package name, showing its label (the package
 * name when it has none); tapping a row opens the app's store page.
 */
public class ExitListAdapter extends RecyclerView.Adapter<ExitListAdapter.Holder> {
    final Context context;
    final ArrayList<String> items;
    final HashMap<String, String> labels;

    public ExitListAdapter(Context context, ArrayList<String> items, HashMap<String, String> labels) {
        this.context = context;
        this.items = items;
        this.labels = labels;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.promo_exit_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Declared final so the click listener can capture it.
        final String pkg = items.get(position);
        String label = labels.get(pkg);
        holder.name.setText(label != null ? label : pkg);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ActivityNotFoundException means no installed app takes the market scheme;
                    // the https URL then opens in a browser.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            // Looked up once per holder, not on every bind.
            name = (TextView) itemView.findViewById(R.id.promo_exit_name);
        }
    }
}
