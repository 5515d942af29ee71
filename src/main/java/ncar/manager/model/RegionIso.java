/*
 * CountryIso that also holds a mutable list of member CountryIso entries, filled through
 * getCountries().
 */
package ncar.manager.model;

import java.util.ArrayList;
import java.util.List;

public class RegionIso extends CountryIso {
    private final List<CountryIso> countries = new ArrayList<>();

    public RegionIso() {
    }

    public List<CountryIso> getCountries() {
        return countries;
    }
}
