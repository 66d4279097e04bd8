/*
 * A slide for the daimajia slider that shows one promoted app. The slide's description holds the
 * app's index as a decimal string, and that index picks the name, description, banner and store
 * package from StoreCatalog's parallel lists, while getUrl() supplies the main image. The store
 * button opens the app's page in a store app, or in a browser when no store app handles the link.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.jalletor.timelockphotos.R;
import com.squareup.picasso.Picasso;

public class StoreSliderView extends BaseSliderView {
    /**
     * Kept for image loading and for starting the store activity from the click listener.
     */
    Context context;

	public StoreSliderView(Context context) {
		super(context);
        this.context = context;
	}

	@Override
	public View getView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.rp_grid_item2, null);
		ImageView bg = (ImageView) v.findViewById(R.id.mainbg);
		ImageView mainImg = (ImageView) v.findViewById(R.id.imageView1);
		TextView tv =  (TextView) v.findViewById(R.id.textView1);
        View storeButton = v.findViewById(R.id.btn_spotify);
		// getDescription() must parse as an integer within the range of appNames, or this throws;
		// for description "2" the name is appNames.get(2).
		tv.setText(StoreCatalog.appNames.get(Integer.valueOf(getDescription())));
		TextView desc = (TextView)v.findViewById(R.id.textView2);
		// With no descriptions loaded, the slide shows only the name and leaves the description
		// text and both images unset.
		if(!StoreCatalog.appDescriptions.isEmpty()) {
			desc.setText(StoreCatalog.appDescriptions.get(Integer.valueOf(getDescription())));
			Picasso.with(context).load(getUrl()).into(mainImg);
			Picasso.with(context).load(StoreCatalog.bannerUrls.get(Integer.valueOf(getDescription())))
                    .into(bg);
		}

        //open the app's store page
        storeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+StoreCatalog.packageNames.get(Integer.valueOf(getDescription())))));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+StoreCatalog.packageNames.get(Integer.valueOf(getDescription())))));
                }
            }
        });

		// Lets the base class attach its own handling to the built view before it is returned.
		bindEventAndShow(v, mainImg);
		return v;
	}

}
