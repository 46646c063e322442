/*
 * Converts between the app's nine image filters and the SDK proxy's filter type, and marks which
 * filters are premium. The first three constants are passed false and the other six true, so
 * isPremium reports that flag as given. fromProxy and toProxy map constants one to one by matching
 * names. Both fall back to ORIGINAL for input they cannot map.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;

public enum RealTimesFilter
{
	ORIGINAL(false),
	SEPIA(false),
	SURREAL(false),
	BLACK_AND_WHITE(true),
	NIGHT_FALL(true),
	VIBRANT(true),
	POSTER(true),
	AVANTGARDE(true),
	AZURE(true);

	/**
	 * Set once by the constructor from the flag given beside each constant, and never changed
	 * afterwards.
	 */
	private boolean mIsPremium;
	
	private RealTimesFilter(boolean isPremium)
	{
		mIsPremium = isPremium;
	}
	
	public boolean isPremium()
	{
		return mIsPremium;
	}

	public boolean isUnlocked()
	{
		return ( mIsPremium && AppConfiguration.getInstance().arePremiumFiltersEnabled() ) ? true : false;
	}
	
	/**
	 * Returns ORIGINAL for a null proxy and for any proxy value that no case matches, so callers
	 * never receive null.
	 */
	public static RealTimesFilter fromProxy(RealTimesFilterProxy sdkFilter)
	{
		if(sdkFilter == null)
		{
			return ORIGINAL;
		}
		
		switch( sdkFilter.getValue() )
		{
			case ORIGINAL:
				return RealTimesFilter.ORIGINAL;
				
			case SEPIA:
				return RealTimesFilter.SEPIA;
				
			case SURREAL:
				return RealTimesFilter.SURREAL;
				
			case BLACK_AND_WHITE:			
				return RealTimesFilter.BLACK_AND_WHITE;
				

			case NIGHT_FALL:			
				return RealTimesFilter.NIGHT_FALL;
				

			case VIBRANT:			
				return RealTimesFilter.VIBRANT;
				

			case POSTER:			
				return RealTimesFilter.POSTER;
				

			case AVANTGARDE:			
				return RealTimesFilter.AVANTGARDE;
				

			case AZURE:			
				return RealTimesFilter.AZURE;
		}
		
		return ORIGINAL;
	}
	
	/**
	 * Builds a new proxy object on every call rather than reusing one.
	 */
	public RealTimesFilterProxy toProxy()
	{
		switch (this)
		{
			case ORIGINAL:
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
				
			case SEPIA:
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SEPIA);
				
			case SURREAL:
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SURREAL);
				
			case BLACK_AND_WHITE:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.BLACK_AND_WHITE);
				

			case NIGHT_FALL:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NIGHT_FALL);
				

			case VIBRANT:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.VIBRANT);
				

			case POSTER:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.POSTER);
				

			case AVANTGARDE:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AVANTGARDE);
				

			case AZURE:			
				return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AZURE);
		}
		
		// Java does not treat a switch statement over an enum as exhaustive, so a return is needed
		// after it. It also covers any constant that has no case.
		return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
	}
}
