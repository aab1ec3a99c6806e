/*
 * Base for ads with a cooldown: markShown stores the current time, isCooldownElapsed requires more
 * than 3,000,000 ms (50 minutes) since then, and loadIfCooldownElapsed loads only after that.
 * lastShownTime starts at 0, so the first check passes.
 */
package com.mobile.bizo.ads;

public abstract class BaseAd implements AdDisplay {
    protected long lastShownTime;

    protected long now() {
        return System.currentTimeMillis();
    }

    protected long getCooldown() {
        return 3000000L;
    }

    protected boolean isCooldownElapsed() {
        return now() - lastShownTime > getCooldown();
    }

    public String getName() {
        return "unknown";
    }

    protected boolean isEnabled() {
        return true;
    }

    protected void markShown() {
        lastShownTime = now();
    }

    public void reset() {

    }

    public void onStop() {

    }

    public void loadIfCooldownElapsed() {
        if (isCooldownElapsed()) {
            loadAd();
        }
    }
}
