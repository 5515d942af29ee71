/*
 * Extends the single selection with list-valued statistics, rcps and ensMembers plus two id
 * strings. Its private list fields are separate from the inherited String fields of the same
 * names.
 */
package ncar.manager.model;

import java.util.ArrayList;
import java.util.List;

public class GraphingRequest extends DataStructureRequest {
	/**
	 * Because getStatistic() is inherited and setStatistic is overridden, the inherited single
	 * statistic is never set through the setter and getStatistic() returns null here.
	 */
	private List<String> statistic;
	private String spaceId;
	private List<String> rcp;
	private String spatialId;
	private List<String> ensMember;
		
	public List<String> getStatistics() {
		return statistic;
	}

	public void setStatistics(List<String> statistic) {
		this.statistic = statistic;
	}

	// Single values are collected into this class's list, not the inherited field
	@Override
	public void setStatistic(String statisticValue) {
		// Each call appends to the list, creating it on first use, so setting "mean" twice yields
		// [mean, mean].
		if (this.statistic == null) {
			this.statistic = new ArrayList<String>();
		}
		this.statistic.add(statisticValue);
	}
	
	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}
	
	public List<String> getRcps() {
		return rcp;
	}
	
	/**
	 * Overloads the inherited setRcp(String), which still writes the parent's single field, not
	 * this list.
	 */
	public void setRcp(List<String> rcp) {
		this.rcp = rcp;
	}
	
	public String getSpatialId() {
		return spatialId;
	}

	public void setSpatialId(String spatialId) {
		this.spatialId = spatialId;
	}
	
	public List<String> getEnsMembers() {
		return ensMember;
	}
	
	public void setEnsMember(List<String> ensMember) {
		this.ensMember = ensMember;
	}
}
