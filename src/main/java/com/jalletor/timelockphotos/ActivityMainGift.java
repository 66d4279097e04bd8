/*
 * Shows an animated gift while a full-screen interstitial ad loads, then reveals the main layout
 * once that ad loads or fails, with a banner ad loading alongside. onCreate picks one of three
 * layouts. With more than one catalog icon it builds a store slider with an exit list under it,
 * with exactly one it puts a list in the placeholder, and with none it shows the bare placeholder.
 * It then requests the interstitial and schedules a page animation on the flipper. The banner
 * follows the activity's pause, resume and destroy calls, and the slider's auto-cycling is stopped
 * on destroy.
 */
package com.jalletor.timelockphotos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ExitFragment;
import unnamed.FlipperAnimation;
import unnamed.LibExitFragment;
import unnamed.StoreCatalog;
import unnamed.StoreSliderView;

/**
 * Shows an animated gift image until the interstitial loads or fails, then reveals the main
 * layout. The slider links each StoreCatalog image to its store page, with the exit-page list of
 * the same apps under it; when the slider is hidden, the list stands in the placeholder.
 */
public class ActivityMainGift extends FragmentActivity {

    /**
     * Gift image shown while the interstitial is pending; either ad callback hides it, and so does
     * onCreate when the slider is not used.
     */
    ImageView adImage;
    /**
     * Hidden at the start of onCreate and made visible by the ad callbacks, or directly in
     * onCreate when no slider is shown.
     */
    LinearLayout mainLayout;
    InterstitialAd interstitialAd;
    private ViewGroup viewFlipper;
    private AdView mAdView;
    /**
     * Holds each started flipper animation; addPageRunnable adds one.
     */
    private final List<FlipperAnimation> pages = new ArrayList<FlipperAnimation>();
    /**
     * Drawable ids handed to each flipper animation; assigned in onCreate before the runnable is
     * posted.
     */
    protected int[] adImages;

    /**
     * Posted 100 ms after the end of onCreate, by which time viewFlipper and adImages, which
     * createPage reads, are assigned.
     */
    private Runnable addPageRunnable = new Runnable() {
        @Override
        public void run() {
            pages.add(createPage());
        }
    };

    protected FlipperAnimation createPage() {
        return FlipperAnimation.create(viewFlipper, adImages).start();
    }

    /** The promoted apps as package name to app name, for the exit-page lists. */
    HashMap<String, String> appLabels() {
        HashMap<String, String> labels = new HashMap<String, String>();
        // Pairs the two lists by index, so appNames needs at least as many entries as
        // packageNames; a repeated package name keeps the last app name.
        for (int i = 0; i < StoreCatalog.packageNames.size(); i++) {
            labels.put(StoreCatalog.packageNames.get(i), StoreCatalog.appNames.get(i));
        }
        return labels;
    }

    public void loadInterstitial() {
        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interestial));

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B9B84908519B8A8AFAD81E1C2E0D20E2")
                .build();
        interstitialAd.loadAd(adRequest);
        // On load the ad is shown at once and the gift swapped for the main layout; on failure
        // only the swap happens, so the gift is replaced either way.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
                adImage.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adImage.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_dilog_native);

        adImage = (ImageView) findViewById(R.id.iv_ad);
        mainLayout = (LinearLayout) findViewById(R.id.m_main);
        mainLayout.setVisibility(View.GONE);
        adImage.setBackgroundResource(R.drawable.gift_anim);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B9B84908519B8A8AFAD81E1C2E0D20E2").build();
        mAdView.loadAd(adRequest);

        RelativeLayout placeholder = (RelativeLayout) findViewById(R.id.noIn);
        SliderLayout sliderLayout = (SliderLayout) findViewById(R.id.slider);

        // Three cases by icon count: none shows only the placeholder, one puts the exit list in
        // the placeholder, and more than one fills the slider and puts the exit list under it. In
        // the first two cases the main layout is shown at once, without waiting for the
        // interstitial.
        if (StoreCatalog.iconUrls.isEmpty()) {
            adImage.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            sliderLayout.setVisibility(View.GONE);
        } else if (StoreCatalog.iconUrls.size() > 1) {
            placeholder.setVisibility(View.GONE);
            for (int i = 0; i < StoreCatalog.iconUrls.size(); i++) {

                StoreSliderView sliderView = new StoreSliderView(this);

                // Copied to a final local so the click listener keeps this slide's index; the
                // index selects from packageNames, which needs at least as many entries as
                // iconUrls.
                final int position = i;

                sliderView.image(StoreCatalog.iconUrls.get(i)).description(i + "")
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {

                            @Override
                            public void onSliderClick(BaseSliderView slider) {

                                // Opens the store app through the market scheme; if no activity
                                // handles it, the ActivityNotFoundException branch opens the web
                                // page for the same package.
                                try {
                                    startActivity(new Intent("android.intent.action.VIEW",
                                            Uri.parse("market://details?id=" + StoreCatalog.packageNames.get(position))));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + StoreCatalog.packageNames.get(position))));
                                }
                            }
                        });

                sliderLayout.addSlider(sliderView);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.promo_exit_list,
                    ExitFragment.newInstance(appLabels(), StoreCatalog.packageNames)).commit();
        } else {
            adImage.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            sliderLayout.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.noIn,
                    LibExitFragment.newInstance(appLabels(), StoreCatalog.packageNames)).commit();

        }

        // Requested in all three cases; where the main layout is already visible the callbacks
        // only hide an already hidden gift, and a loaded ad is still shown.
        loadInterstitial();

        viewFlipper = (ViewGroup) findViewById(R.id.viewflipper);
        adImages = new int[]{R.drawable.d3, R.drawable.d4, R.drawable.d5, R.drawable.d6,
                R.drawable.d7, R.drawable.d12, R.drawable.d15,
                R.drawable.d16, R.drawable.d17, R.drawable.d19,
                R.drawable.d21, R.drawable.d23, R.drawable.d24,
                R.drawable.d25, R.drawable.d26, R.drawable.d28};

        // Looks up the same view as the field and sets the gift drawable again; the cast requires
        // gift_anim to be an AnimationDrawable, and its frames run only after start.
        ImageView adImage = (ImageView) findViewById(R.id.iv_ad);
        adImage.setBackgroundResource(R.drawable.gift_anim);
        AnimationDrawable giftAnim = (AnimationDrawable) adImage.getBackground();
        giftAnim.start();

        new Handler().postDelayed(addPageRunnable, 100);

    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

    }

    /**
     * Stops the slider's auto-cycling and destroys the banner before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        ((SliderLayout) findViewById(R.id.slider)).stopAutoCycle();
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();

    }

}
