package com.altarel.IMP.realtimes;

import java.io.Serializable;

/**
 * SceneSelection class represents scene with on/off states.
 */
public class SceneSelection implements Serializable
{
	/**
	 * serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * the flag indicating if the scene is selected.
	 */
	private boolean			mSelected;

	/**
	 * segment representing the scene.
	 */
	private Segment			mSegment;

	/**
	 * constructor.
	 */
	public SceneSelection(Segment segment, boolean selected)
	{
		mSegment = segment;

		mSelected = selected;

		// The null check runs after assignment, so a null segment still makes construction fail.
		if(mSegment == null)
		{
			throw new NullPointerException("segment is null");
		}
	}


	/**
	 * The segment is duplicated through its subclass copy constructor rather than shared. A
	 * segment that is neither video nor photo leaves mSegment null and throws, and a null argument
	 * throws at once.
	 */
	public SceneSelection(SceneSelection right)
	{
		if(right.getSegment().isVideo())
		{
			mSegment = new VideoSegment((VideoSegment)right.getSegment());
		}
		else if(right.getSegment().isPhoto())
		{
			mSegment = new PhotoSegment((PhotoSegment)right.getSegment());
		}

		mSelected = right.isSelected();

		if(mSegment == null)
		{
			throw new NullPointerException("segment is null");
		}
	}


	public Segment getSegment()
	{
		return mSegment;
	}


	/**
	 * get method for segment availability flag.
	 */
	public boolean isSegmentAvailable()
	{
		if(mSegment == null)
		{
			return false;
		}

		if(!mSegment.hasRealMedia())
		{
			return false;
		}

		return true;
	}


	/**
	 * get method for selected flag.
	 */
	public boolean isSelected()
	{
		return mSelected;
	}


	/**
	 * Segments are compared with equals, not isSameAs; matchesSelection uses the field-based
	 * comparison.
	 */
	@Override
	public boolean equals(Object right)
	{
		if(!(right instanceof SceneSelection))
		{
			return false;
		}

		SceneSelection val = (SceneSelection)right;

		return this.mSegment.equals(val.mSegment) && this.mSelected == val.mSelected;
	}


	/**
	 * set selected state of the scene selection.
	 */
	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}


	/**
	 * returns true if right scene selection matches this one.
	 */
	public boolean matchesSelection(SceneSelection right)
	{
		// Throws NullPointerException when right is null.
		return mSegment.isSameAs(right.mSegment) && mSelected == right.mSelected;
	}
}
