/*
 * Lists the app's ten clip transitions and maps them to and from the SDK proxy's transition type.
 * The three constants declared without an argument use the no-argument constructor, which marks
 * them as not user-selectable and not premium. CUT, BLEND and SWIPE are selectable and free, and
 * the last four are selectable premium transitions. fromProxy and toProxy match constants by name,
 * and both fall back to PASS_THROUGH.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;

public enum RealTimesTransition
{
	ALPHA_FADE_IN,
	ALPHA_FADE_OUT,
	PASS_THROUGH,
	CUT(false),
	BLEND(false),
	SWIPE(false),
	
	BAR_SWIPE(true),
	SQUARES(true),
	FLASH(true),
	ACTION(true);
	
	/**
	 * These initializers run before each constructor body, and both constructors then overwrite
	 * the two fields. What a constant ends up with is therefore decided only by which constructor
	 * it uses.
	 */
	private boolean mIsUserSelectable = true;
	private boolean mIsPremium = false;
	
	/**
	 * Used by ALPHA_FADE_IN, ALPHA_FADE_OUT and PASS_THROUGH.
	 */
	private RealTimesTransition()
	{
		mIsUserSelectable = false;
		mIsPremium = false;
	}
	
	private RealTimesTransition(boolean isPremium)
	{
		mIsPremium = isPremium;
		mIsUserSelectable = true;
	}
	
	public boolean isPremium()
	{
		return mIsPremium;
	}

	public boolean isUnlocked()
	{
		return ( mIsPremium && AppConfiguration.getInstance().arePremiumTransitionsEnabled() ) ? true : false;
	}	
	
	/**
	 * Returns true for exactly the three constants built by the no-argument constructor, so it
	 * matches !isUserSelectable() for the current set. That match holds only while no other
	 * constant uses that constructor.
	 */
	public boolean isAlphaOrPassThrough()
	{
		return ( this == ALPHA_FADE_IN || this == ALPHA_FADE_OUT || this == PASS_THROUGH );
	}
	
	/**
	 * A null proxy gives PASS_THROUGH, and so does a value that no case matches. ALPHA_FADE_IN:
	 * FADE_IN maps to ALPHA_FADE_IN and ALPHA_FADE_OUT maps to ALPHA_FADE_OUT.
	 */
	public static RealTimesTransition fromProxy(RealTimesTransitionProxy sdkTrans)
	{
		if(sdkTrans == null)
		{
			return PASS_THROUGH;
		}
		
		switch( sdkTrans.getValue() )
		{
			case PASS_THROUGH:
				return RealTimesTransition.PASS_THROUGH;
				
			case CUT:
				return RealTimesTransition.CUT;
				
			case BLEND:
				return RealTimesTransition.BLEND;
				
			case SWIPE:			
				return RealTimesTransition.SWIPE;
				

			case ALPHA_FADE_IN:			
				return RealTimesTransition.ALPHA_FADE_IN;
				

			case ALPHA_FADE_OUT:			
				return RealTimesTransition.ALPHA_FADE_OUT;
				

			case BAR_SWIPE:			
				return RealTimesTransition.BAR_SWIPE;
				

			case SQUARES:			
				return RealTimesTransition.SQUARES;
				

			case FLASH:			
				return RealTimesTransition.FLASH;
				

			case ACTION:			
				return RealTimesTransition.ACTION;
		}
		
		return PASS_THROUGH;
	}
	
	/**
	 * Allocates a new proxy on each call. The return after the switch is required because a switch
	 * statement over an enum is not exhaustive to the compiler.
	 */
	public RealTimesTransitionProxy toProxy()
	{
		switch( this )
		{
			case PASS_THROUGH:
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
				
			case CUT:
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.CUT);
				
			case BLEND:
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND);
				
			case SWIPE:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE);
				

			case ALPHA_FADE_IN:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_IN);			

			case ALPHA_FADE_OUT:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_OUT);			

			case BAR_SWIPE:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BAR_SWIPE);			

			case SQUARES:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SQUARES);			

			case FLASH:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.FLASH);			

			case ACTION:			
				return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ACTION);			
		}
		
		return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
	}
	
	public boolean isUserSelectable()
	{
		return mIsUserSelectable;
	}
}
