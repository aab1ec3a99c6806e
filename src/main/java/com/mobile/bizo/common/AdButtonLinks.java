package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A promoted app or page: link, image and title, shown by the ad window, banners and more-apps
 * lists.
 */
public class AdButtonLinks implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ContentType {
		MARKET, WEBPAGE
	}

	public enum OpenTarget {
		WINDOW, BANNERFULL, BANNERTEXT
	}

	protected String packageName;
	protected ContentType type;
	protected String link;
	protected String imagePath;
	protected String title;
	protected OpenTarget openTarget = OpenTarget.WINDOW;

	public AdButtonLinks(String packageName, ContentType type, String link, String imagePath, String title) {
		this.packageName = packageName;
		this.type = type;
		this.link = link;
		this.imagePath = imagePath;
		this.title = title;
	}

	/**
	 * Entry keys: package, type (a ContentType name), link, target (an OpenTarget name, default
	 * WINDOW), text and text + suffix; the image is the downloaded banner (banner_filepath or its
	 * suffixed variant). Entries of excluded packages and entries without a valid type are left out.
	 */
	public static List<AdButtonLinks> fromConfig(ConfigManager configManager, Set<String> excludedPackages) {
		String suffix = ConfigUtil.getSuffix();
		List<AdButtonLinks> result = new ArrayList<AdButtonLinks>();
		for (Map<String, String> entry : configManager.getEntries()) {
			try {
				String packageName = entry.get("package");
				if (excludedPackages.contains(packageName)) {
					continue;
				}
				ContentType type = ContentType.valueOf(entry.get("type").toUpperCase(Locale.US));
				String image = entry.containsKey("banner_filepath" + suffix) ? entry.get("banner_filepath" + suffix) : entry.get("banner_filepath");
				String title = entry.containsKey("text" + suffix) ? entry.get("text" + suffix) : entry.get("text");
				AdButtonLinks links = new AdButtonLinks(packageName, type, entry.get("link"), image, title);
				if (entry.containsKey("target")) {
					links.setOpenTarget(OpenTarget.valueOf(entry.get("target").toUpperCase(Locale.US)));
				}
				result.add(links);
			} catch (Throwable t) {
				Logger.debug("AdButtonLinks", "Invalid config entry", t);
			}
		}
		return result;
	}

	/**
	 * @return null when there is no image or it cannot be read.
	 */
	public Drawable getDrawable(Context context) {
		return imagePath != null ? Drawable.createFromPath(imagePath) : null;
	}

	public String getTitle(Context context) {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getPackageName() {
		return packageName;
	}

	public OpenTarget getOpenTarget() {
		return openTarget;
	}

	public void setOpenTarget(OpenTarget openTarget) {
		this.openTarget = openTarget;
	}
}
