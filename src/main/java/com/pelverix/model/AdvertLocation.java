/*
 * Groups the advert lists the server sends for each slot; Gson fills every field from the JSON key
 * of the same name, and each field is read through its getter. The hot tab's recommend and partner
 * lists come in four variants (no suffix, Man, Publish, None), so a caller picks the pair that
 * matches the current hobby. A slot missing from the JSON leaves its list null, not empty.
 */
package com.pelverix.model;

import java.util.List;

// The adverts of each slot: the hot tab's banner and partner grid per hobby, categories, purchase.
public class AdvertLocation {

    private List<AdvertLocationItem> recommend;

    private List<AdvertLocationItem> partner;

    private List<AdvertLocationItem> recommendMan;

    private List<AdvertLocationItem> partnerMan;

    private List<AdvertLocationItem> recommendPublish;

    private List<AdvertLocationItem> partnerPublish;

    private List<AdvertLocationItem> recommendNone;

    private List<AdvertLocationItem> partnerNone;

    /**
     * category and purchase have a single list each, with no hobby variants.
     */
    private List<AdvertLocationItem> category;

    private List<AdvertLocationItem> purchase;

    public List<AdvertLocationItem> getRecommend() {
        return recommend;
    }

    public List<AdvertLocationItem> getPartner() {
        return partner;
    }

    public List<AdvertLocationItem> getRecommendMan() {
        return recommendMan;
    }

    public List<AdvertLocationItem> getPartnerMan() {
        return partnerMan;
    }

    public List<AdvertLocationItem> getRecommendPublish() {
        return recommendPublish;
    }

    public List<AdvertLocationItem> getPartnerPublish() {
        return partnerPublish;
    }

    public List<AdvertLocationItem> getRecommendNone() {
        return recommendNone;
    }

    public List<AdvertLocationItem> getPartnerNone() {
        return partnerNone;
    }

    public List<AdvertLocationItem> getCategory() {
        return category;
    }

    public List<AdvertLocationItem> getPurchase() {
        return purchase;
    }
}
