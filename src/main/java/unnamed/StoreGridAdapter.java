package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class StoreGridAdapter extends BaseItemView {
    Context context;

	public StoreGridAdapter(Context context) {
		super(context);
        this.context = context;
	}

	@Override
	public View createView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.rp_grid_item2, null);
		ImageView bg = (ImageView) v.findViewById(R.id.mainbg);
		ImageView mainImg = (ImageView) v.findViewById(R.id.imageView1);
		TextView tv =  (TextView) v.findViewById(R.id.textView1);
        FancyButton spotifyButton = (FancyButton) v.findViewById(R.id.btn_spotify);
		tv.setText(StoreCatalog.titles.get(Integer.valueOf(getItemIndex())));
		TextView desc = (TextView)v.findViewById(R.id.textView2);
		if(!StoreCatalog.descriptions.isEmpty()) {
			desc.setText(StoreCatalog.descriptions.get(Integer.valueOf(getItemIndex())));
			ImageLoader2.with(context).load(getImageUrl()).into(mainImg);
			ImageLoader2.with(context).load(StoreCatalog.backgroundImages.get(Integer.valueOf(getItemIndex())))
                    .into(bg);
		}

        //open the app's store page
        spotifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+StoreCatalog.packageIds.get(Integer.valueOf(getItemIndex())))));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+StoreCatalog.packageIds.get(Integer.valueOf(getItemIndex())))));
                }
            }
        });

		bindAndShow(v, mainImg);
		return v;
	}

}
