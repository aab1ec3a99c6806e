/*
 * Extends the plan dialog with a short subscription next to the pro plan and lets the user switch
 * between the two. Tapping a plan area calls selectShortPlan or selectProPlan. These swap the
 * background and info rows, then refresh the details text, buy button and timeline, each of which
 * reads the shortSubSelected flag. updateBuyButton chooses buy, upgrade, downgrade or manage from
 * the user's current purchase and the selected plan, and reports the short-plan actions to a
 * PlanSelectionListener. The selection is saved in the state bundle and reapplied in
 * onViewCreated.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TextFitTextView;

public class ShortSubPlanDialog extends ProPlanDialog
{
    /**
     * Which plan is shown as selected; the details text, buy button and timeline all read it.
     */
    protected boolean shortSubSelected;
    /**
     * May be null, in which case the short, upgrade and downgrade buttons do nothing when clicked.
     */
    protected PlanSelectionListener planListener;
    protected String[] shortFeatures;
    protected String proPriceOldString;
    protected String shortPriceText;

    protected View plansView;
    protected View shortPlanClick;
    protected View proPlanClick;
    protected TextFitTextView proPriceOldText;

    protected static final String SHORT_SUB_SELECTED_KEY = "shortSubSelected";

    public static boolean readShortSubSelected(Bundle state)
    {
        return state != null ? state.getBoolean(SHORT_SUB_SELECTED_KEY, false) : false;
    }

    public ShortSubPlanDialog(
            Context context,
            String[] shortInfoLines,
            String[] shortFeatures,
            String[] freeFeatures,
            String[] proFeatures,
            boolean showProButton,
            String longPriceText,
            String longPriceOldString,
            String shortPriceText,
            Bundle state)
    {
        super(context, shortInfoLines, freeFeatures, proFeatures, showProButton, longPriceText, state);

        this.shortFeatures = shortFeatures;
        this.proPriceOldString = longPriceOldString;
        this.shortPriceText = shortPriceText;
        
        // A restored dialog keeps the user's last selection. A new one starts on the short plan
        // only when the full version comes from a quarter purchase.
        if (state != null)
            this.shortSubSelected = readShortSubSelected(state);
        else
            this.shortSubSelected = UsageManager.isFullVersion(context) && UsageManager.isFullVersionFromQuarter(context);
    }

    @Override
    public Bundle saveState()
    {
        Bundle state = super.saveState();
        
        state.putBoolean(SHORT_SUB_SELECTED_KEY, shortSubSelected);
        return state;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.prov3_dialog;
    }

    public PlanSelectionListener getPlanListener()
    {
        return planListener;
    }

    public void setListener(PlanSelectionListener planListener)
    {
        this.planListener = planListener;
    }

    @Override
    protected void updateDetailsText()
    {
        // Does nothing before the details view exists.
        if (detailsText != null)
        {
            // Users with the full version get the base text, whichever plan is selected.
            if (UsageManager.isFullVersion(getContext()))
            {
                super.updateDetailsText();
            }
            else
            {
                String priceText = "";
                if (shortSubSelected)
                {
                    // priceText stays empty when shortPriceText is null or empty.
                    if (!TextUtils.isEmpty(shortPriceText))
                        priceText = shortPriceText;
                    detailsText.setText(Html.fromHtml(getContext().getResources().getString(
                        R.string.prov3_window_details_short_sub,
                        priceText)));
                }
                else
                {
                    if (!TextUtils.isEmpty(appName))
                        priceText = appName;
                    detailsText.setText(Html.fromHtml(getContext().getResources().getString(
                        R.string.pro_window_details_new,
                        priceText)));
                }
            }
        }
    }
    
    @Override
    protected boolean canShowTimeline()
    {
        // Also hides the timeline while the short plan is selected, on top of the base conditions.
        return super.canShowTimeline() && !shortSubSelected;
    }
    
    @Override
    protected void updatePrices()
    {
        // Runs from ProPlanDialog.onViewCreated. This puts the plan views and click handlers in
        // place before this class's onViewCreated calls selectShortPlan or selectProPlan.
        super.updatePrices();

        plansView = findViewById(R.id.prov2_plans);
        shortPlanClick = findViewById(R.id.prov3_plan_short_click);
        proPlanClick = findViewById(R.id.prov3_plan_pro_click);

        shortPlanClick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectShortPlan();
            }
        });
        
        proPlanClick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectProPlan();
            }
        });

        proPriceOldText = (TextFitTextView) findViewById(R.id.prov3_plan_pro_price_old);
        // Adds the strike-through flag while keeping the view's existing paint flags.
        proPriceOldText.setPaintFlags(proPriceOldText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Shows the old pro price struck through, if there is one.
        boolean hasOldPrice = !TextUtils.isEmpty(proPriceOldString);
        if (hasOldPrice)
            proPriceOldText.setText(proPriceOldString);
        proPriceOldText.setVisibility(hasOldPrice ? View.VISIBLE : View.GONE);

        // The free price view is reused for the short plan, overwriting the value the base class
        // just set.
        freePriceText.setText(shortPriceText);
    }

    /**
     * Sets the flag first, because the details text, buy button and timeline refreshed afterwards
     * all read it; the info rows return to the pro lines passed to the constructor.
     */
    protected void selectProPlan()
    {
        this.shortSubSelected = false;
        plansView.setBackgroundResource(R.drawable.prov2_plans);
        bindInfoRows(infoLines);
        updateDetailsText();
        updateBuyButton();
        updateTimeline();
    }

    /**
     * Shows shortFeatures in the info rows in place of infoLines.
     */
    protected void selectShortPlan()
    {
        this.shortSubSelected = true;
        plansView.setBackgroundResource(R.drawable.prov3_plans_short);
        bindInfoRows(shortFeatures);
        updateDetailsText();
        updateBuyButton();
        updateTimeline();
    }

    /** Shows the button that buys the short subscription. */
    protected void showBuyShortButton()
    {
        buyButton.setText(R.string.prov3_window_buy_short_pay);
        ViewUtils.setClickListener(buyButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (planListener != null)
                    planListener.onBuyShortClicked(ShortSubPlanDialog.this);
            }
        }, DELAY_MILLIS);
    }

    /**
     * Offered when the user holds only the short subscription and is viewing the pro plan.
     */
    protected void showUpgradeButton()
    {
        buyButton.setText(R.string.prov3_window_buy_upgrade);
        ViewUtils.setClickListener(buyButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (planListener != null)
                    planListener.onUpgradeClicked(ShortSubPlanDialog.this);
            }
        }, DELAY_MILLIS);
    }
    
    /**
     * Offered when the user holds a full subscription and is viewing the short plan.
     */
    protected void showDowngradeButton()
    {
        buyButton.setText(R.string.prov3_window_buy_downgrade);
        ViewUtils.setClickListener(buyButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (planListener != null)
                    planListener.onDowngradeClicked(ShortSubPlanDialog.this);
            }
        }, DELAY_MILLIS);
    }

    @Override
    protected void updateBuyButton()
    {
        // Returns early if the button does not exist yet.
        if (buyButton == null)
            return;
        
        // Short means the full version came from a quarter purchase. Full means the full version
        // came from a subscription, a promo or a new-user promo.
        boolean hasShortSub = UsageManager.isFullVersion(getContext()) && UsageManager.isFullVersionFromQuarter(getContext());
        boolean hasFullSub = UsageManager.isFullVersion(getContext())
                && (UsageManager.isFullVersionFromSubscription(getContext()) ||
                    UsageManager.isFullVersionFromPromo(getContext()) ||
                    UsageManager.isFullVersionFromNewUserPromo(getContext()));

        // With no purchase, the short plan offers to buy it. The pro plan offers a try-now button,
        // or a pay button once the subscription free trial has been used.
        if ((hasShortSub || hasFullSub) == false)
        {
            if (shortSubSelected)
                showBuyShortButton();
            else
            {
                int buttonTextId = R.string.pro_window_try_now;
                if (UsageManager.isSubscriptionFreeTrialUsed(getContext()))
                    buttonTextId = R.string.prov3_window_buy_pay;
                showBuyButton(getContext().getString(buttonTextId));
            }
        }
        else if (hasShortSub && hasFullSub == false)
        {
            // With only the short subscription, the button manages it when the short plan is
            // selected and offers an upgrade when the pro plan is selected.
            if (shortSubSelected)
                showManageButton();
            else
                showUpgradeButton();
        }
        else
        {
            // With any full subscription, with or without the short one, the short plan view
            // offers a downgrade and the pro view offers manage.
            if (hasFullSub)
            {
                if (shortSubSelected)
                    showDowngradeButton();
                else
                    showManageButton();
            }
        }
    }

    @Override
    protected void setupTosText()
    {
        super.setupTosText();

        TextView termsView = (TextView) findViewById(R.id.menu_pro_tos_text);
        // Replaces the base terms text with six paragraphs separated by blank lines; a null
        // appName or shortPriceText is inserted as an empty string.
        termsView.setText(getContext().getString(R.string.prov3_window_tos_info1) + "\n\n" +
            getContext().getString(R.string.prov3_window_tos_info2) + "\n\n" +
            getContext().getString(R.string.prov3_window_tos_info3) + "\n\n" +
            getContext().getString(R.string.prov3_window_tos_info4, appName != null ? appName : "") + "\n\n" +
            getContext().getString(R.string.prov3_window_tos_info5, shortPriceText != null ? shortPriceText : "") + "\n\n" +
            getContext().getString(R.string.prov3_window_tos_info6));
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

        // Applies the saved or initial selection once all views exist, which also sets the
        // background, info rows, button and timeline.
        if (shortSubSelected)
            selectShortPlan();
        else
            selectProPlan();
    }

    /**
     * Receives the clicks of the short-plan, upgrade and downgrade buttons, each together with the
     * dialog that raised it.
     */
    public interface PlanSelectionListener
    {
        public void onBuyShortClicked(ProDialog dialog);
        public void onUpgradeClicked(ProDialog dialog);
        public void onDowngradeClicked(ProDialog dialog);
    }
}
