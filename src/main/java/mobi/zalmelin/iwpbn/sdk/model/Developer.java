/*
 * Holds a developer's profile, contact details, business details, websites and package listings.
 * It has only public fields and a no-argument constructor.
 */
package mobi.zalmelin.iwpbn.sdk.model;

import java.util.Map;

public class Developer {
    public String avatar_picture;
    public Map<String, String> websites;
    public Float created;
    public String description;
    public Map<String, String> featured_iwps;
    /**
     * A nested map, so each key leads to its own set of string key-value pairs rather than to a
     * single address.
     */
    public  Map<String, Map<String, String>> email_addresses;
    public Float modified;
    public String name;
    public String representative_name;
    public String country_or_region;
    public String physical_address;
    public String banner_picture;
    public String merchant_account;
    public String business_type;
    public String phone_number;
    public Map<String, String> iwps;
    public Boolean is_agree_tou;
    public String type;
    public Integer version;
    public String status;

    public Developer() {}
}
