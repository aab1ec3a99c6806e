/*
 * Shows a plan comparison screen on top of ProDialog, with a free and a pro price, up to six
 * feature rows, a users line and a trial timeline whose dates are computed from now. The
 * constructor keeps the feature lists and the saved scroll offset. onViewCreated then finds the
 * views and fills them in a fixed order: prices first, then comparison rows, users text, separator
 * and timeline. saveState adds the current scroll offset to the base bundle so a recreated dialog
 * can scroll back. The timeline is recomputed again whenever the base class starts the video or
 * refreshes everything.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProPlanDialog extends ProDialog
{
    /**
     * Null until onViewCreated runs; getCurrentScrollY reports 0 while it is null.
     */
    protected ScrollView scrollView;
    protected TextFitTextView freePriceText;
    protected TextFitTextView freeInfoView;
    protected TextFitTextView proPriceText;
    protected TextFitTextView proInfoView;
    protected TextView usersText;
    protected String[] freeFeatures;
    protected String[] proFeatures;
    protected ConstraintLayout comparisonContainer;
    /**
     * Holds exactly the six row views of the layout, so at most six features can be shown.
     */
    protected ViewGroup[] comparisonRows;
    /**
     * Read from the state bundle in the constructor and applied once, after the first layout pass.
     */
    protected int savedScrollY;
    
    protected View videoTopSeparator;
    /**
     * Remembers the requested visibility so that a call made before the view exists is applied
     * later in onViewCreated.
     */
    protected boolean separatorHidden;

    protected static final String SCROLL_Y_KEY = "scrollY";
    
    public static int readSavedScrollY(Bundle state)
    {
        // A missing bundle and a missing key both give 0, the top of the scroll view.
        return state != null ? state.getInt(SCROLL_Y_KEY, 0) : 0;
    }
    
    public ProPlanDialog(Context context, String[] infoLines, String[] freeFeatures, String[] proFeatures, boolean showProButton, String priceText, Bundle state)
    {
        super(context, infoLines, showProButton, priceText, state);

        this.freeFeatures = freeFeatures;
        this.proFeatures = proFeatures;
        
        this.savedScrollY = readSavedScrollY(state);
    }

    public int getCurrentScrollY()
    {
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    @Override
    public Bundle saveState()
    {
        Bundle state = super.saveState();
        // Saves the live offset of the scroll view, which is 0 when the view has not been created
        // yet.
        state.putInt(SCROLL_Y_KEY, getCurrentScrollY());
        return state;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.prov2_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Restore scroll position after layout is ready
        scrollView = (ScrollView) findViewById(R.id.prov2_scroll);
        // Posting defers the scroll until the pending layout has measured the content. ScrollView
        // clamps scrollTo to the content size, so a call made earlier would land at 0.
        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.scrollTo(0, savedScrollY);
            }
        });

        freePriceText = (TextFitTextView) findViewById(R.id.prov2_plan_free_price);
        freeInfoView = (TextFitTextView) findViewById(R.id.prov2_plan_free_info);
        proPriceText = (TextFitTextView) findViewById(R.id.prov2_plan_pro_price);
        proInfoView = (TextFitTextView) findViewById(R.id.prov2_plan_pro_info);
        new TabLabelStyler().styleGroup(freeInfoView, proInfoView);
        // Runs before the comparison rows are bound; the subclass override of updatePrices finds
        // and wires more views at this point.
        updatePrices();

        comparisonContainer = (ConstraintLayout) findViewById(R.id.prov2_comparison_inner_container);
        comparisonRows = new ViewGroup[]
                { (ViewGroup) findViewById(R.id.prov2_comparison_row0)
                , (ViewGroup) findViewById(R.id.prov2_comparison_row1)
                , (ViewGroup) findViewById(R.id.prov2_comparison_row2)
                , (ViewGroup) findViewById(R.id.prov2_comparison_row3)
                , (ViewGroup) findViewById(R.id.prov2_comparison_row4)
                , (ViewGroup) findViewById(R.id.prov2_comparison_row5)
                };
        bindComparisonRows();
        ((TextFitTextView) findViewById(R.id.prov2_comparison_free_header)).setMaxLines(1);
        ((TextFitTextView) findViewById(R.id.prov2_plan_free_title)).setMaxLines(1);

        usersText = (TextView) findViewById(R.id.prov2_users_text);
        // The count string from resources is inserted into the users text template.
        usersText.setText(getContext().getString(R.string.prov2_users, getContext().getString(R.string.prov2_users_count)));

        videoTopSeparator = findViewById(R.id.prov2_video_top_separator);
        // Applies any visibility requested through setSeparatorHidden before this view existed.
        setSeparatorHidden(separatorHidden);
        
        // The views must be bound first, because updateTimeline returns early while timelineLayout
        // is null.
        bindTimelineViews();
        updateTimeline();
    }

    /** Fills one comparison row, or hides it when there is no text. */    
    protected void bindComparisonRow(ViewGroup row, String text, boolean freeIncluded, TabLabelStyler styler)
    {
        // INVISIBLE rather than GONE keeps the row's space in the layout, so the other rows keep
        // their positions.
        if (TextUtils.isEmpty(text))
        {
            row.setVisibility(View.INVISIBLE);
            return;
        }
        TextFitTextView textView = (TextFitTextView) row.findViewById(R.id.prov2_comparison_row_text);
        textView.setText(text);
        styler.styleGroup(textView);
        ((ImageView) row.findViewById(R.id.prov2_comparison_row_free_icon))
            .setImageResource(freeIncluded ? R.drawable.prov2_comparison_yes : R.drawable.prov2_comparison_no);
    }

    /**
     * Free features take the first rows with the yes icon, pro features take the next rows with
     * the no icon, and every row left over is hidden. For example, 2 free and 2 pro features fill
     * rows 0 to 3 and hide rows 4 and 5, which leaves rowIndex at 4.
     */
    protected void bindComparisonRows()
    {
        TabLabelStyler styler = new TabLabelStyler();
        int rowIndex = 0;
        for (String feature : freeFeatures)
        {
            // Stops at the sixth row; any later features, free or pro, are not shown.
            if (rowIndex >= comparisonRows.length) break;
            bindComparisonRow(comparisonRows[rowIndex++], feature, true, styler);
        }
        for (String feature : proFeatures)
        {
            if (rowIndex >= comparisonRows.length) break;
            bindComparisonRow(comparisonRows[rowIndex++], feature, false, styler);
        }
        int emptyIndex = rowIndex;
        while (emptyIndex < comparisonRows.length)
            bindComparisonRow(comparisonRows[emptyIndex++], null, false, styler);

        // Adjust the container and header sizes when not all rows are used.
        if (rowIndex < 6)
        {
            // 6 equals comparisonRows.length. With fewer than 5 used rows the height percent
            // becomes 1.0f and the bias 0.1f. With exactly 5 they become 0.9f and 0.05f. With all
            // six used, the inflated values stay.
            ConstraintLayout.LayoutParams containerLp = (ConstraintLayout.LayoutParams) comparisonContainer.getLayoutParams();
            containerLp.matchConstraintPercentHeight = rowIndex < 5 ? 1.0f : 0.9f;
            comparisonContainer.setLayoutParams(containerLp);

            View freeHeader = findViewById(R.id.prov2_comparison_free_header);
            ConstraintLayout.LayoutParams freeLp = (ConstraintLayout.LayoutParams) freeHeader.getLayoutParams();
            freeLp.verticalBias = rowIndex < 5 ? 0.1f : 0.05f;
            freeHeader.setLayoutParams(freeLp);

            View proHeader = findViewById(R.id.prov2_comparison_pro_header);
            ConstraintLayout.LayoutParams proLp = (ConstraintLayout.LayoutParams) proHeader.getLayoutParams();
            // The pro header copies the free header's bias so that both headers stay level.
            proLp.verticalBias = freeLp.verticalBias;
            proHeader.setLayoutParams(proLp);
        }

        // Hide the first row's separator.
        comparisonRows[0].findViewById(R.id.prov2_comparison_row_separator).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows appName as the pro price. The free price is the same text with each number replaced by
     * 0, so "4.99 / month" becomes "0 / month". A null or empty appName is passed through
     * unchanged.
     */
    protected void updatePrices()
    {
        String freePrice = appName;
        if (!TextUtils.isEmpty(freePrice))
            freePrice = freePrice.replaceAll("[0-9]+[.,]?[0-9]*", "0");
        freePriceText.setText(freePrice);
        proPriceText.setText(appName);
    }
    
    protected ViewGroup timelineLayout;
    protected TextView timelineTitle;
    protected TextView timelineStartLabel;
    protected TextView timelineStartDescription;
    protected TextView timelineNotifLabel;
    protected TextView timelineNotifDescription;
    protected TextView timelineSubLabel;
    protected TextView timelineSubDescription;
    protected TextFitTextView timelineInfo1;
    protected TextFitTextView timelineInfo2;
    protected TextFitTextView timelineInfo3;

    /**
     * 120 hours, so the notice date falls five days from now; subclasses may override this.
     */
    protected int getNotifHours()
    {
        return 5 * 24;
    }

    protected int getSubTrialHours()
    {
        // 168 hours, seven days from now, used as the subscription start date on the timeline.
        return 7 * 24;
    }

    public void setSeparatorHidden(boolean hidden)
    {
        this.separatorHidden = hidden;
        // Before onViewCreated, only the flag is stored.
        if (videoTopSeparator != null)
            videoTopSeparator.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    protected void bindTimelineViews()
    {
        timelineTitle = (TextView) findViewById(R.id.prov2_timeline_title);
        timelineLayout = (ViewGroup) findViewById(R.id.prov2_timeline_layout);
        timelineStartLabel = (TextView) findViewById(R.id.prov2_timeline_start_label);
        timelineStartDescription = (TextView) findViewById(R.id.prov2_timeline_start_description);
        timelineNotifLabel = (TextView) findViewById(R.id.prov2_timeline_notif_label);
        timelineNotifDescription = (TextView) findViewById(R.id.prov2_timeline_notif_description);
        timelineSubLabel = (TextView) findViewById(R.id.prov2_timeline_sub_label);
        timelineSubDescription = (TextView) findViewById(R.id.prov2_timeline_sub_description);

        // The start and subscription rows are dimmed to 0.6 alpha, and the notice row further, to
        // 0.27.
        for (TextView tv : new TextView[] {timelineStartLabel, timelineStartDescription, timelineSubLabel, timelineSubDescription})
            ViewUtils.setDimAlpha(tv, 0.6f);

        for (TextView tv : new TextView[] {timelineNotifLabel, timelineNotifDescription})
            ViewUtils.setDimAlpha(tv, 0.27f);

        timelineInfo1 = (TextFitTextView) findViewById(R.id.prov2_timeline_info1);
        timelineInfo2 = (TextFitTextView) findViewById(R.id.prov2_timeline_info2);
        timelineInfo3 = (TextFitTextView) findViewById(R.id.prov2_timeline_info3);
        new TabLabelStyler().styleGroup(timelineInfo1, timelineInfo2, timelineInfo3);
    }

    protected boolean canShowTimeline()
    {
        // The timeline appears only for users without the full version who have not yet used the
        // subscription free trial.
        return !UsageManager.isFullVersion(getContext())
                && !UsageManager.isSubscriptionFreeTrialUsed(getContext());
    }

    protected void updateTimeline()
    {
        // Calls made before bindTimelineViews has run do nothing.
        if (timelineLayout == null) return;

        if (!canShowTimeline())
        {
            timelineTitle.setVisibility(View.GONE);
            timelineLayout.setVisibility(View.GONE);
        }
        else
        {
            timelineTitle.setVisibility(View.VISIBLE);
            timelineLayout.setVisibility(View.VISIBLE);

            String notif = formatDateHoursFromNow(getNotifHours());
            timelineNotifLabel.setText(notif);
            
            String subStart = formatDateHoursFromNow(getSubTrialHours());
            timelineSubLabel.setText(subStart);
            // The same subscription start date is also inserted into the second info line.
            timelineInfo2.setText(getContext().getString(R.string.prov2_timeline_info2, subStart));
            
            // Stays empty when appName is null or empty, so no lone " / " separator is shown.
            String subDesc = "";
            if (!TextUtils.isEmpty(appName))
                subDesc = appName + " / " + getContext().getString(R.string.prov3_plan_pro_title);
            timelineSubDescription.setText(subDesc);
        }
    }

    private String formatDateHoursFromNow(int hours)
    {
        // Calendar.add with HOUR adds whole hours to the current time, so 168 hours moves the date
        // seven days ahead. The result is formatted as day, short month name and year in the
        // default locale.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, hours);
        SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        return df.format(calendar.getTime());
    }

    @Override
    public void startVideo()
    {
        super.startVideo();
        // Recomputes the timeline's visibility and dates after the base class has started the
        // video.
        updateTimeline();
    }

    @Override
    protected void refreshAll(boolean preserveVideo, boolean startPlayback)
    {
        super.refreshAll(preserveVideo, startPlayback);
        // Keeps the timeline in step with the rest of the content after a full refresh.
        updateTimeline();
    }
}
