/*
 * Shows an about screen with contact, privacy-policy and age-rating buttons, an optional
 * personalized-ads checkbox and a list of promoted apps. onCreate finds mainLayout before calling
 * super.onCreate, and initViews reads that field to cache the background. onCreate then wires the
 * buttons and sets the checkbox visibility before updateLayoutSizes runs, because the contact
 * section's height depends on that visibility. Two intent extras, both true by default, decide
 * whether the info section and the apps section get any height. Promo tiles come from
 * MoreAppsActivity.getApps or a fixed fallback list, and each tile goes into appsLayout unless it
 * points at this app.
 */
package com.mobile.bizo.videolibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.StoreProduct;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * About activity displaying app info and other apps offers.
 */
public class AboutActivity extends BaseMusicActivity {
  /**
   * Intent extra; when false, the logo and the contact section get zero height. It defaults to
   * true.
   */
  public static final String EXTRA_SHOW_INFO = "showInfo";
  /**
   * Intent extra; when false, the apps title gets zero height and the apps section is set to GONE.
   * The section is also hidden when social features are off.
   */
  public static final String EXTRA_SHOW_MORE_APPS = "showMoreApps";
  
  protected ViewGroup mainLayout;
  protected ImageView logoImage;
  protected ViewGroup contactLayout;
  protected ViewGroup appsLayout;
  protected TextFitButton contactButton;
  protected TextFitButton privacyButton;
  protected TextFitButton ageButton;
  protected View contactSeparator;
  protected View privacySeparator;
  protected CheckBox personalizedAdsCheckBox;
  protected TextView appsTitle;
  protected LayoutInflater inflater;
  protected TabLabelStyler textFitter;

  
  /**
   * Lets the anonymous click listeners of the tiles open a URL through the private openUrl.
   */
  static void openUrlFor(AboutActivity activity, String url) {
    activity.openUrl(url);
  }

  /**
   * Starts an ACTION_VIEW intent with keepMusic false, so the base class stops the menu music when
   * this screen pauses. If no activity can handle the URI, the exception is swallowed and the tap
   * does nothing.
   */
  private void openUrl(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      startActivityKeepingMusic(intent, false);
    } catch(ActivityNotFoundException e) {
    }
  }

  /**
   * All sizes are fractions of a base height: the screen height times 0.75 in portrait, or times
   * 1.0 in landscape. For a 1920px portrait screen the base is 1440, so the logo gets 288 with a
   * 28 top margin. The contact section gets 1008 with the checkbox visible or 806 without it, and
   * the apps title gets 144.
   */
  private void updateLayoutSizes(boolean showInfo, boolean showMoreApps) {
    boolean portrait = isPortrait();

    DisplayMetrics metrics = getResources().getDisplayMetrics();

    final float mainLayoutWeight = portrait ? 0.75f : 1.0f;
    final int height = (int) (metrics.heightPixels * mainLayoutWeight);

    ViewGroup.LayoutParams params = logoImage.getLayoutParams();
    params.height = (int) (height * (showInfo ? 0.2f : 0.0f));
    // The top margin is applied only when the parent is a LinearLayout; other layout params keep
    // their own margin.
    if(params instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)params;
      linearParams.topMargin = (int)(height * 0.02f);
    }
    logoImage.setLayoutParams(params);

    params = contactLayout.getLayoutParams();
    
    // This reads the visibility that onCreate sets just before the call; a visible checkbox needs
    // the larger 0.7 share instead of 0.56.
    boolean showAgeButton = personalizedAdsCheckBox.getVisibility() == View.VISIBLE;
    params.height = (int) (height * (showInfo ? (showAgeButton ? 0.7f : 0.56f) : 0.0f));
    contactLayout.setLayoutParams(params);
    
    params = appsTitle.getLayoutParams();
    params.height = (int) (height * (showMoreApps ? 0.1f : 0.0f));
    appsTitle.setLayoutParams(params);
    
    // The casts assume a LinearLayout parent. In portrait the separators get weight 2.4 (12 × 0.2)
    // against 30 (20 × 1.5) for the buttons, so the buttons take nearly all the row; in landscape
    // it is 12 against 20.
    View[] separators = { contactSeparator, privacySeparator };
    for(View separator : separators) {
      LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
      linearParams.weight = 12.0f * (portrait ? 0.2f : 1.0f);
      separator.setLayoutParams(linearParams);
    }

    View[] buttons = { contactButton, privacyButton, ageButton };
    for(View button : buttons) {
      LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) button.getLayoutParams();
      linearParams.weight = 20.0f * (portrait ? 1.5f : 1.0f);
      button.setLayoutParams(linearParams);
    }
  }

  /**
   * Adds a tile that opens the store page of packageName, followed by a spacer view. It returns
   * false and adds nothing when packageName equals this app's package, ignoring case.
   */
  protected boolean addAppEntry(int icon, String name, final String packageName) {
    if (!getPackageName().equalsIgnoreCase(packageName)) {
      View appView = inflater.inflate(R.layout.about_app, null);
      ImageView imageView = (ImageView) appView.findViewById(R.id.about_app_image);
      TextFitTextView textView = (TextFitTextView) appView.findViewById(R.id.about_app_text);

      appView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openUrlFor(AboutActivity.this, "market://details?id=" + packageName);
        }
      });

      imageView.setImageResource(icon);
      textView.setText(name);
      textFitter.styleGroup(textView);

      // A tile is 0.35 and a spacer is 0.1 of the screen height, which is first scaled by 0.65 in
      // portrait. For example, a 1920px portrait screen gives a base of 1248, a 436px tile and a
      // 124px spacer.
      float appsSectionWeight = isPortrait() ? 0.65f : 1.0f;
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      int height = (int) (metrics.heightPixels * appsSectionWeight);
      appsLayout.addView(appView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.35f));
      
      View spacer = new View(this);
      appsLayout.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.1f));
      
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds the same tile from AdButtonLinks, with its drawable and title. The tile is skipped when
   * the link's package equals this app's package, or when its URL contains this app's package;
   * both are lowercased with Locale.US. A null package never matches, because
   * equalsIgnoreCase(null) is false.
   */
  protected boolean addPromoEntry(final AdButtonLinks links) {
    String packageName = getPackageName().toLowerCase(Locale.US);
    String linksPackage = links.getPackageName() != null ? links.getPackageName().toLowerCase(Locale.US) : null;
    String linksUrl = links.getLink() != null ? links.getLink().toLowerCase(Locale.US) : null;

    if ((packageName.equalsIgnoreCase(linksPackage) || (linksUrl != null && linksUrl.contains(packageName)))) {
      return false;
    }

    View appView = inflater.inflate(R.layout.about_app, null);
    ImageView imageView = (ImageView) appView.findViewById(R.id.about_app_image);
    TextFitTextView textView = (TextFitTextView) appView.findViewById(R.id.about_app_text);

    appView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The link is read at click time; a null link makes the tile do nothing.
        String link = links.getLink();
        if (link != null) {
          openUrlFor(AboutActivity.this, link);
        }
      }
    });

    imageView.setImageDrawable(links.getDrawable(getApplicationContext()));
    textView.setText(links.getTitle(getApplicationContext()));
    textFitter.styleGroup(textView);

    float appsSectionWeight = isPortrait() ? 0.65f : 1.0f;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int height = (int) (metrics.heightPixels * appsSectionWeight);
    appsLayout.addView(appView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.35f));

    View spacer = new View(this);
    appsLayout.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.1f));

    return true;
  }

  /**
   * Fallback list of three store products, used when MoreAppsActivity.getApps returns null or an
   * empty list.
   */
  public List<AdButtonLinks> getDefaultPromoApps() {
    List<AdButtonLinks> apps = new ArrayList<AdButtonLinks>();
    apps.add(new StoreProduct(0, "", AdButtonLinks.ContentType.MARKET, "market://details?id=com.mobile.bizo.reverse", R.drawable.about_reverse, R.string.about_reverse));
    apps.add(new StoreProduct(1, "", AdButtonLinks.ContentType.MARKET, "market://details?id=com.mobile.bizo.videovoicechanger", R.drawable.about_vvc, R.string.about_vvc));
    apps.add(new StoreProduct(2, "", AdButtonLinks.ContentType.MARKET, "market://details?id=com.mobile.bizo.slowmotion", R.drawable.about_slowmotion, R.string.about_slowmotion));
    return apps;
  }
  
  protected void openAgeRating() {
    showAgeDialog(true, true);
  }
  
  /**
   * Prefills the recipient from the application and sets the subject to the app label in brackets
   * plus a space. A chooser wraps the intent, and a toast replaces the crash when nothing can send
   * it.
   */
  protected void sendContactEmail() {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { ((VideoLibraryApp) getApplication()).getContactEmail() });
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] ");
    try {
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Stores the checkbox state each time it changes.
   */
  protected void onPersonalizedAdsChanged() {
    CommonDialogActivity.setPersonalizedAdsAccepted(this, personalizedAdsCheckBox.isChecked());
  }

  /**
   * Checks resolveActivity first and shows a toast when no browser can open the policy URL.
   */
  protected void openPrivacyPolicy() {
    Intent policyIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(((VideoLibraryApp) getApplication()).getPrivacyPolicyUrl()));
    if(policyIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(policyIntent);
    } else {
      Toast.makeText(this, R.string.about_policy_no_browser, Toast.LENGTH_SHORT).show();
    }
  }
  
  @Override
  protected void initViews() {
    ((VideoLibraryApp) getApplication()).cacheBackgroundView(mainLayout, R.drawable.about_background);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The content view and mainLayout must exist before super.onCreate, since initViews caches the
    // background on mainLayout.
    setContentView(R.layout.about);
    mainLayout = (ViewGroup) findViewById(R.id.about_mainLayout);
    super.onCreate(savedInstanceState);
    
    logoImage = (ImageView) findViewById(R.id.about_logo);
    contactLayout = (ViewGroup) findViewById(R.id.about_contactLayout);
    contactButton = (TextFitButton) findViewById(R.id.about_contact);
    privacyButton = (TextFitButton) findViewById(R.id.about_privacy);
    ageButton = (TextFitButton) findViewById(R.id.about_age);
    contactSeparator = findViewById(R.id.about_contact_separator);
    privacySeparator = findViewById(R.id.about_privacy_separator);
    personalizedAdsCheckBox = (CheckBox) findViewById(R.id.about_personalizedAds);
    appsTitle = (TextView) findViewById(R.id.about_apps_title);
    appsLayout = (ViewGroup) findViewById(R.id.about_appsLayout);
    inflater = LayoutInflater.from(AboutActivity.this);
    textFitter = new TabLabelStyler(22f);

    contactButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sendContactEmail();
      }
    });
    
    privacyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPrivacyPolicy();
      }
    });
    
    ageButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        openAgeRating();
      }
    });
    
    // The saved state is set before the listener is attached, so this first setChecked does not
    // write the value back.
    personalizedAdsCheckBox.setChecked(CommonDialogActivity.isPersonalizedAdsAccepted(this));
    personalizedAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onPersonalizedAdsChanged();
      }
    });
    
    // The checkbox is shown only where GDPR consent is required. Its text scale is 0.3 in
    // landscape and 0.195 (0.3 × 0.65) in portrait.
    boolean personalizedAdsVisible = CommonDialogActivity.isGdprRequired(this);
    personalizedAdsCheckBox.setVisibility(personalizedAdsVisible ? View.VISIBLE : View.GONE);
    ViewUtils.setTextScale(personalizedAdsCheckBox, 0.3f * (isPortrait() ? 0.65f : 1.0f));
    
    // Sizes depend on the checkbox visibility set above
    boolean showInfo = getIntent().getBooleanExtra(EXTRA_SHOW_INFO, true);
    boolean showMoreApps = getIntent().getBooleanExtra(EXTRA_SHOW_MORE_APPS, true);
    updateLayoutSizes(showInfo, showMoreApps);
    
    new TabLabelStyler().styleGroup(contactButton, privacyButton, ageButton);

    List<AdButtonLinks> apps = MoreAppsActivity.getApps(this);
    if (apps == null || apps.isEmpty()) {
      apps = getDefaultPromoApps();
    }
    
    // Return values are ignored; entries that point at this app are simply skipped.
    for (AdButtonLinks links : apps) {
      addPromoEntry(links);
    }

    // The apps section is visible only when social features are enabled and the extra allows it.
    // Otherwise it is GONE, even though its tiles were already added.
    boolean moreAppsVisible = getVideoApp().isSocialEnabled() && showMoreApps;
    int moreAppsVisibility = moreAppsVisible ? View.VISIBLE : View.GONE;
    appsTitle.setVisibility(moreAppsVisibility);
    appsLayout.setVisibility(moreAppsVisibility);
  }
}
