// Stand-in for the Baidu search SDK's ReverseGeoCodeResult (point to address): holds the address
// parts the project reads.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Answer of a reverse geocode.
 */
public class ReverseGeoCodeResult extends SearchResult {

    /**
     * The parts of the address found.
     */
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    private AddressComponent addressDetail;

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(AddressComponent addressDetail) {
        this.addressDetail = addressDetail;
    }
}
