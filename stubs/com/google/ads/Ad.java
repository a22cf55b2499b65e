/* Stand-in for the AdMob SDK's ad type, which an ad service hands to its listener. */
package com.google.ads;

public interface Ad {
}
