/*
 * Maps the version check response: an update description, a download URL, force and upgrade flags,
 * and optional splash-screen data. SplashData carries the image or video source, an ad flag and
 * lists of exposure and click URLs. Its display interval is turned from seconds into milliseconds
 * on read.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VersionBean extends BaseJsonBean {

    private VersionDataBean data;

    public VersionDataBean getData() {
        return data;
    }



    public class SplashData{
        @SerializedName("img_url")
        private String imgUrl;

        @SerializedName("source_id")
        private String sourceId;

        @SerializedName("source_url")
        private String sourceUrl;

        /**
         * Stored in seconds as sent; only the getter scales it.
         */
        @SerializedName("time_interval")
        private int timeInterval;

        /**
         * is_ad is a raw int, not a boolean; callers compare the number themselves.
         */
        @SerializedName("is_ad")
        private int isAd;

        /**
         * Both URL lists stay null when the JSON omits them.
         */
        @SerializedName("exposure_url")
        private ArrayList<String> exposureUrl;

        @SerializedName("click_url")
        private ArrayList<String> clickUrl;

        @SerializedName("video_src")
        private String videoSrc;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        // 秒转换为毫秒
        public int getTimeInterval() {
            // For example, 3 becomes 3000. Values above 2147483 seconds would overflow int when
            // multiplied.
            return timeInterval * 1000;
        }

        public int getIsAd() {
            return isAd;
        }

        public ArrayList<String> getExposureUrl() {
            return exposureUrl;
        }

        public ArrayList<String> getClickUrl() {
            return clickUrl;
        }

        public String getVideoSrc() {
            return videoSrc;
        }
    }

    public class VersionDataBean {

        private String desc;

        @SerializedName("app_url")
        private String appUrl;
        /**
         * force and upgrade are kept as raw ints with no meaning applied here.
         */
        private int force;
        private int upgrade;

        private SplashData splash;

        public String getDesc() {
            return desc;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public int getForce() {
            return force;
        }

        public int getUpgrade() {
            return upgrade;
        }

        public SplashData getSplash() {
            return splash;
        }
    }
}
