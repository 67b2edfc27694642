/*
 * Holds a server reply as Gson maps it: a header saying whether the call succeeded, plus a body
 * whose nested classes carry the device, its subscriptions and their extensions, calendar events
 * and wallpaper history. The static helpers read the header without assuming that any level of it
 * is present, so callers can check a reply that came back partial or empty.
 */
package com.meldaren.object;

import com.google.gson.annotations.SerializedName;

public class FanCalResponse {
    /**
     * Only an exact, case-sensitive "success" in header.response counts; a null reply, a missing
     * header or any other value yields false.
     */
    public static boolean isSuccess(FanCalResponse instance) {
        return instance != null && instance.header != null && "success".equals(instance.header.response);
    }

    /**
     * Returns an empty string rather than null whenever the reply, header or message is missing,
     * so the result can be shown directly; getErrorCode below follows the same rule.
     */
    public static String getErrorMessage(FanCalResponse instance) {
        return instance != null && instance.header != null && instance.header.error_msg != null ? instance.header.error_msg : "";
    }

    public static String getErrorCode(FanCalResponse instance) {
        return instance != null && instance.header != null && instance.header.error_code != null ? instance.header.error_code : "";
    }

    public Header header;
    public Body body;

    public static class Body {
        public int logged_in;
        @SerializedName("Device")
        public Device device;
        @SerializedName("ExtensionEvent")
        public Fixture[] events;
        @SerializedName("Extension")
        public Device.Subscription.Extension[] extensions;
        public History history;

        public static class Device {
            public String id;
            @SerializedName("Subscription")
            public Subscription[] subscriptions;

            public static class Subscription {
                public String id;
                public String device_id;
                public String extension_id;
                public String subscriptiondate;
                @SerializedName("Extension")
                public Extension extension;

                public static class Extension {
                    public String id;
                    public String description;
                    public String highlight_id;
                    public String logo_id;
                    public String price_id;
                    public String suggested;
                    public String title;
                    public String thumbnail;
                    public int order;
                    public int is_subscribed;
                    @SerializedName("Wallpaper")
                    public Wallpaper[] wallpapers;
                }
            }
        }

        public static class History {
            public String date;
            public int limit;
            @SerializedName("Wallpaper")
            public Wallpaper[] wallpapers;

        }
    }

    public static class Header {
        public String response;
        public String error_code;
        public String error_msg;

    }
}
