/*
 * Builds a clickable view for one native ad from the native_ad_layout resource, sized to pixel
 * dimensions given by the caller. buildAdView fills in the title, an optional icon, the button
 * label, and either an image or a text description from the NativeAd. It then attaches a click
 * listener that hands off to openAdUrl, which launches the ad's URL.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitTextView;

import com.mobile.bizo.videolibrary.R;

public class NativeAdViewBuilder {

    /**
     * The width and height are applied to the inner container, not to the returned root view;
     * NativeAdsAdapter passes its placement's AdSize converted to pixels.
     */
    public View buildAdView(Context context, NativeAd nativeAd, int width, int height) {
        View view = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
        View container = view.findViewById(R.id.native_container);
        container.getLayoutParams().width = width;
        container.getLayoutParams().height = height;
        container.setBackgroundColor(Color.WHITE);
        TextView titleView = (TextView) view.findViewById(R.id.native_title);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(nativeAd.getTitle(context));
        ImageView iconView = (ImageView) view.findViewById(R.id.native_icon);
        // Only app ads show an icon; for other ads the icon view is collapsed with GONE and its
        // drawable cleared so no earlier image stays in it.
        if (nativeAd.isAppAd()) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(nativeAd.getIcon(context));
        } else {
            iconView.setVisibility(View.GONE);
            iconView.setImageDrawable(null);
        }
        TextView buttonView = (TextView) view.findViewById(R.id.native_button);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setText(nativeAd.isAppAd() ? R.string.native_ad_button : R.string.native_ad_button_external);
        Drawable image = nativeAd.getImage(context);
        ((ImageView) view.findViewById(R.id.native_image)).setImageDrawable(image);
        if (image == null) {
            // Without an image the description is shown instead
            TextFitTextView descriptionView = (TextFitTextView) view.findViewById(R.id.native_description);
            descriptionView.setMaxSize(24.0F);
            descriptionView.setTextColor(Color.BLACK);
            descriptionView.setText(nativeAd.getDescription(context));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                NativeAdViewBuilder.this.openAdUrl(context, nativeAd);
            }
        });
        return view;
    }

    // Opens the ad's URL if some activity can handle it
    protected boolean openAdUrl(Context context, NativeAd nativeAd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAd.getUrl()));
        // Checks that some activity resolves the VIEW intent first, because startActivity throws
        // ActivityNotFoundException when none does; the boolean tells whether anything was opened,
        // and the click listener ignores it.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
