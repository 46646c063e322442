/*
 * Stand-in for the CoVi SDK's location helper (vendor, not served): the country and region the
 * phone is in, taken here from the default locale (country) and the "covi.region" system
 * property (region, empty when unset).
 */
package covi.sdk.client.location.country;

import java.util.Locale;

public class CountryInfo
{
	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}

	public String getRegionCode()
	{
		return System.getProperty("covi.region", "");
	}
}
