// Stand-in for Facebook Audience Network: the error type of AdListener.onError (the stand-in's ads never fail).
package com.facebook.ads;

public class AdError {
}
