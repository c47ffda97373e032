/*
 * Holds one advert entry for an adapter list; Gson fills its fields from the server, and the
 * setters let code build an entry locally.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterEntity;
import com.pelverix.http.HttpService;

// One advert: its image and a click url of the form "cmd:value".
public class AdvertLocationItem implements AdapterEntity {

    private String title;

    /**
     * Stored and returned exactly as given; splitting "cmd:value" is left to the caller.
     */
    private String clickUrl;

    private String coverUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /** The image's address on the server (the server gives it relative to its base). */
    public String getCoverUrl() {
        return HttpService.buildRandomHostUrl(coverUrl);
    }
}
