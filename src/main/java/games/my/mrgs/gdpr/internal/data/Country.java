/*
 * Plain holder for a country and region read from an MRGSMap; a missing key leaves the field null,
 * and a non-String value makes fromMap throw ClassCastException.
 */
package games.my.mrgs.gdpr.internal.data;

import games.my.mrgs.MRGSMap;

public class Country {
    public String country;

    public String region;

    public static Country fromMap(MRGSMap input) {
        Country data = new Country();
        data.country = (String) input.get("country");
        data.region = (String) input.get("region");

        return data;
    }

    @Override
    public String toString() {
        return "Country{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
