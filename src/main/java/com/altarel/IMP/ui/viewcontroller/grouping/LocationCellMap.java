/*
 * Keeps location cells in a list ordered by the latitude of each cell's min corner, which lets
 * findCell stop scanning early. getTopCell narrows the cells to those with the highest visit
 * count, then to the highest population among those, and takes the first.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationCellMap implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<LocationCell> locationCells = new ArrayList<LocationCell>();
	
	void insertCell(LocationCell cell) {

		// Insert the cell sorted by Min.Lat (latitude)
		double cellMinLat = cell.getMin().getLatitude();
		// Counts cells whose min latitude is not greater than the new one, so ties keep insertion
		// order: min latitudes [1, 3, 3, 5] and a new 3 give index 3, just before the 5.
		int i = 0;
		Iterator<LocationCell> list = locationCells.iterator();
		while (list.hasNext() && !(list.next().getMin().getLatitude() > cellMinLat))
			i++;
		locationCells.add(i, cell);
	}

	LocationCell findCell(Location location) {
		Iterator<LocationCell> list = locationCells.iterator();
		LocationCell locationCell = null;
		double locLat = location.getLatitude();
		
		while (list.hasNext()) {
			locationCell = list.next();
			double maxLat = locationCell.getMax().getLatitude();

			// Skip cells whose Max Latitude lies too far below the latitude of this location
			if ((maxLat + 0.6551553446117112) >= locLat) {
				// Returns the first cell in list order that the location would fit into.
				if (locationCell.isNearby(location))
					return locationCell;
				// Cells are sorted by Min Latitude, so no later cell can match
				if (locationCell.getMin().getLatitude() > locLat + 0.9827330169175668)
					return null;
			}
		}
		return null;
	}
	
	LocationCellMap getMostVisited() {
		LocationCellMap largests = new LocationCellMap();
		int max = 0;
		for(LocationCell cell : locationCells) {
			max = (max >= cell.getVisitCount()) ? max : cell.getVisitCount();
		}
		for(LocationCell cell : locationCells) {
			if (cell.getVisitCount() == max) {
				largests.insertCell(cell);
			}
		}
		return largests;
	}

	LocationCellMap getMostPopulated() {
		// Unlike getMostVisited, the result stays null when this map holds no cells.
		LocationCellMap largests = null;
		int max = 0;
		for (LocationCell cell : locationCells) {
			max = (max >= cell.getPopulationCount()) ? max : cell
					.getPopulationCount();
		}
		for (LocationCell cell : locationCells) {
			if (cell.getPopulationCount() == max) {
				if (largests == null) {
					largests = new LocationCellMap();
				}
				largests.insertCell(cell);
			}
		}
		return largests;
	}
	
	LocationCell getFirstCell() {
		return locationCells.get(0);
	}

	public int getTotalPopulation() {
		int pop = 0;
		for (LocationCell cell : locationCells) {
			pop = pop + cell.getPopulationCount();
		}
		return pop;

	}
	public List<LocationCell> getLocationCells() {
		return locationCells;
	}

	public LocationCell getTopCell()	{
		LocationCell topCell;

		// Each step rebuilds its map through insertCell, so the chosen cell has the lowest min
		// latitude among the cells tied on both counts.
		topCell = this.getMostVisited().getMostPopulated().getFirstCell();
		return topCell;	
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		
		for (LocationCell cell : locationCells) {
			sb.append("Location cell: "+ i + " ");
			sb.append(cell.toString());
			sb.append("\n");
			i++;
		}
		return sb.toString();
	}
}
