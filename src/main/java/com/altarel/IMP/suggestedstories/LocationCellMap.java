/*
 * Holds LocationCells in a list that insertSorted keeps in ascending order of each cell's minimum
 * latitude. findCell walks that order to find a cell that would accept a location, using the order
 * to skip cells and stop early. getMostVisitedCell narrows the cells to the highest visit count,
 * then to the highest population, and returns the first survivor, which has the lowest minimum
 * latitude.
 */
package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.medialibrary.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationCellMap implements Serializable
{
	private static final long 	serialVersionUID 	= 1L;
	private List<LocationCell> 	locationCells 		= new ArrayList<LocationCell>();
	
	/**
	 * Inserts after every cell whose minimum latitude is not greater, so equal latitudes keep
	 * arrival order. Example: minimums [10, 20, 20, 30] and a new 20 give index 3. The order holds
	 * only if every addition goes through here, since getLocationCells exposes the list.
	 */
	public void insertSorted(LocationCell location)
	{
		double currentLatitude = location.getMin().getLatitude();
		
		int insertIndex = 0;
		for (LocationCell tempLocationCell : locationCells)
		{
			if (tempLocationCell.getMin().getLatitude() > currentLatitude)
				break;
			insertIndex++;
		}
		
		locationCells.add(insertIndex, location);
	}
	
	/**
	 * Builds a new map sharing the same cell objects; an empty map yields an empty result.
	 */
	LocationCellMap getMostVisitedCells()
	{
		LocationCellMap responseLocationCellMap = new LocationCellMap();
		
		int mostVisitCount = 0;
		for (LocationCell tempLocationCell : locationCells)
		{
			if (mostVisitCount < tempLocationCell.getVisitCount())
			{
				mostVisitCount = tempLocationCell.getVisitCount();
			}
		}
		
		for (LocationCell tempLocationCell : locationCells)
		{
			if (tempLocationCell.getVisitCount() == mostVisitCount)
			{
				// insert the element sorted by latitude, the min of the sub square
				responseLocationCellMap.insertSorted(tempLocationCell);
			}
		}
		
		return responseLocationCellMap;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the map is empty.
	 */
	LocationCell getFirstCell()
	{
		return locationCells.get(0);
	}
	
	public List<LocationCell> getLocationCells()
	{
		return locationCells;
	}
	
	/**
	 * Needs at least one cell: getMostPopulatedCells returns null only for an empty map, since
	 * even cells with population 0 match its starting maximum of 0.
	 */
	public LocationCell getMostVisitedCell()
	{
		// prefilter
		return getMostVisitedCells().getMostPopulatedCells().getFirstCell();
	}
	
	public int getTotalPopulation()
	{
	    int total = 0;
	    
	    for (LocationCell thisCell : this.locationCells)
            total += thisCell.getPopulationCount();
	    
	    return total;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		int i= 0;
		for (LocationCell tempLocationCell : locationCells)
		{
			builder.append("Location cell: " + i + " ");
			builder.append(tempLocationCell.toString());
			builder.append("\n");
			i++;
		}
		
		return builder.toString();
	}
	
	/**
	 * Cells whose maximum latitude plus thresholdError is still below the location's latitude are
	 * skipped; among the rest, the first whose contains accepts the location is returned.
	 */
	public LocationCell findCell(Location loc)
	{
		
		double currentLatitude = loc.getLatitude();
		double thresholdError = 0.6551553446117112;
		double stopThreshold = 0.9827330169175668;
		
		for (LocationCell tempLocationCell : locationCells)
		{
			
			if (tempLocationCell.getMax().getLatitude() + thresholdError >= loc.getLatitude())
			{

				if (tempLocationCell.contains(loc))
				{
					return tempLocationCell;
				}
				else 
				{
					// Cells are sorted by minimum latitude, so once one starts more than
					// stopThreshold north of the location every later one does too, and the scan
					// ends with null.
					if (tempLocationCell.getMin().getLatitude() > (currentLatitude + stopThreshold))
						break;  // lets stop, it is not gonna be found. And returning null
				}							
			}
		}		
		return null;
	}
	
	LocationCellMap getMostPopulatedCells()
	{
		LocationCellMap responseLocationCellMap = null;
		int mostPopulationCount = 0;
		
		// finds out the most populated cell
		for (LocationCell tempLocationCell : locationCells)
		{
			if (mostPopulationCount < tempLocationCell.getPopulationCount())
			{
				mostPopulationCount = tempLocationCell.getPopulationCount();
			}
		}
		
		for (LocationCell tempLocationCell : locationCells)
		{
			if (tempLocationCell.getPopulationCount() == mostPopulationCount)
			{
				if (responseLocationCellMap == null)
					responseLocationCellMap = new LocationCellMap();

				// insert the element sorted by latitude, the min of the sub square
				responseLocationCellMap.insertSorted(tempLocationCell);
			}
		}
		
		return responseLocationCellMap;
	}
}
