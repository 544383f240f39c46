/* Stand-in for what the Facebook share dialog posts (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

public abstract class ShareContent {
}
