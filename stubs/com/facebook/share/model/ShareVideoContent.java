/* Stand-in for a Facebook video post (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
