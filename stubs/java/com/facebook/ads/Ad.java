// Stand-in for Facebook Audience Network: the type of every ad handed to an AdListener.
package com.facebook.ads;

public interface Ad {
}
