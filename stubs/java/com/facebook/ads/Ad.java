// Stand-in for Facebook Audience Network (com.facebook.ads): the Ad interface.
package com.facebook.ads;

public interface Ad {
}
