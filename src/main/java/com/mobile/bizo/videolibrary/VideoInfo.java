/*
 * Holds one video's catalogue entry: title, image, video and poster URLs, duration, a
 * space-separated category string, and flags such as free, premium, trailer and featured. The
 * shorter constructors chain down to the full one and fill the flags they lack with false. Only
 * the subtitled and new flags can change afterwards.
 */
package com.mobile.bizo.videolibrary;

public class VideoInfo {
  private String title;
  private String imageUrl;
  private String videoUrl;
  private String posterUrl;
  private int duration;
  private boolean free;
  private boolean premium;
  private String categories;
  private boolean recommended;
  private boolean offline;
  private boolean isNew;
  private boolean live;
  private boolean subtitled;
  private boolean trailer;
  private boolean featured;
  
  /**
   * Delegates with trailer false, which in turn leaves featured false.
   */
  public VideoInfo(String title, String imageUrl, String videoUrl, String posterUrl, int duration, boolean free, String categories, boolean premium) {
    this(title, imageUrl, videoUrl, posterUrl, duration, free, categories, premium, false);
  }
  
  public String getImageUrl() {
    return imageUrl;
  }
  
  public int getDuration() {
    return duration;
  }
  
  /**
   * Returns the first space-separated token, or null when categories is null. "a b" gives "a", and
   * " a" gives "" because the leading empty token comes first. " " splits to no tokens and also
   * gives "".
   */
  public String getCategory() {
    if(categories == null) {
      return null;
    } else {
      String[] tokens = categories.split(" ");
      return tokens.length > 0 ? tokens[0] : "";
    }
  }
  
  public String getCategories() {
    return categories;
  }
  
  public String getPosterUrl() {
    return posterUrl;
  }
  
  public String getVideoUrl() {
    return videoUrl;
  }
  
  public String getTitle() {
    return title;
  }
  
  public boolean isPremium() {
    return premium;
  }

  public boolean isOffline() {
    return offline;
  }

  public boolean isFree() {
    return free;
  }

  public boolean isLive() {
    return live;
  }

  public boolean isSubtitled() {
    return subtitled;
  }

  public boolean isTrailer() {
    return trailer;
  }

  public boolean isRecommended() {
    return recommended;
  }
  
  public boolean isNew() {
    return isNew;
  }
  
  public boolean isFeatured() {
    return featured;
  }
  
  
  public void setSubtitled(boolean subtitled) {
    this.subtitled = subtitled;
  }
  
  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }
  
  public VideoInfo(String title, String imageUrl, String videoUrl, String posterUrl, int duration, boolean free, String categories, boolean premium, boolean trailer) {
    this(title, imageUrl, videoUrl, posterUrl, duration, free, categories, premium, trailer, false);
  }
  
  public VideoInfo(String title, String imageUrl, String videoUrl, String posterUrl, int duration, boolean free, String categories, boolean premium, boolean trailer, boolean featured) {
    // Fills isNew, recommended, subtitled, live and offline with false; trailer and featured pass
    // through in the last two positions of the full constructor.
    this(title, imageUrl, videoUrl, posterUrl, duration, free, categories, premium, false, false, false, false, false, trailer, featured);
  }
  
  /**
   * Parameter order differs from field order: isNew, recommended, subtitled, live, offline,
   * trailer and featured follow premium, so callers must pass the flags in this sequence.
   */
  public VideoInfo(String title, String imageUrl, String videoUrl,
      String posterUrl, int duration, boolean free, String categories,
      boolean premium, boolean isNew, boolean recommended, boolean subtitled, boolean live, boolean offline,boolean trailer, boolean featured) {
    
    super();
    this.title = title;
    this.imageUrl = imageUrl;
    this.videoUrl = videoUrl;
    this.posterUrl = posterUrl;
    this.duration = duration;
    this.free = free;
    this.categories = categories;
    this.premium = premium;
    this.isNew = isNew;
    this.live = live;
    this.offline = offline;
    this.subtitled = subtitled;
    this.recommended = recommended;
    this.trailer= trailer;
    this.featured= featured;
  }
}
