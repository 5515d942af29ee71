/*
 * Plain bean carrying two parallel sets of the same selectors (aggregation period, period,
 * variable, statistic, model id, rcp, ensMember), one set suffixed 1 and the other 2. Every field
 * has a plain getter and setter pair with no validation, defaults or conversion, so null is stored
 * and returned as given.
 */
package ncar.manager.model;

public class DataStructureDiffRequest {
	/**
	 * Fields ending in 1 form one selection; only the suffix ties them together, and nothing
	 * checks that the two sets are complete or comparable.
	 */
	private String aggregationPeriod1;
	private String period1;
	private String variable1;
	private String statistic1;
	private String modelId1;
		
	/**
	 * Second selection, mirroring the first field by field.
	 */
	private String aggregationPeriod2;
	private String period2;
	private String variable2;
	private String statistic2;
	private String modelId2;
	
	/**
	 * rcp1 and ensMember1 belong to the first set even though they are declared after both blocks;
	 * rcp2 and ensMember2 likewise belong to the second.
	 */
	private String rcp1;
	private String ensMember1;
	
	private String rcp2;
	private String ensMember2;
	
	public String getAggregationPeriod1() {
		return aggregationPeriod1;
	}
	public void setAggregationPeriod1(String aggregationPeriod1) {
		this.aggregationPeriod1 = aggregationPeriod1;
	}
	public String getPeriod1() {
		return period1;
	}
	public void setPeriod1(String period1) {
		this.period1 = period1;
	}
	public String getVariable1() {
		return variable1;
	}
	public void setVariable1(String variable1) {
		this.variable1 = variable1;
	}
	public String getStatistic1() {
		return statistic1;
	}
	public void setStatistic1(String statistic1) {
		this.statistic1 = statistic1;
	}
	public String getModelId1() {
		return modelId1;
	}
	public void setModelId1(String modelId1) {
		this.modelId1 = modelId1;
	}
	public String getAggregationPeriod2() {
		return aggregationPeriod2;
	}
	public void setAggregationPeriod2(String aggregationPeriod2) {
		this.aggregationPeriod2 = aggregationPeriod2;
	}
	public String getPeriod2() {
		return period2;
	}
	public void setPeriod2(String period2) {
		this.period2 = period2;
	}
	public String getVariable2() {
		return variable2;
	}
	public void setVariable2(String variable2) {
		this.variable2 = variable2;
	}
	public String getStatistic2() {
		return statistic2;
	}
	public void setStatistic2(String statistic2) {
		this.statistic2 = statistic2;
	}
	public String getModelId2() {
		return modelId2;
	}
	public void setModelId2(String modelId2) {
		this.modelId2 = modelId2;
	}
	
	public String getRcp1() {
		return rcp1;
	}
	public void setRcp1(String rcp1) {
		this.rcp1 = rcp1;
	}
	public String getEnsMember1() {
		return ensMember1;
	}
	public void setEnsMember1(String ensMember1) {
		this.ensMember1 = ensMember1;
	}
	public String getRcp2() {
		return rcp2;
	}
	public void setRcp2(String rcp2) {
		this.rcp2 = rcp2;
	}
	public String getEnsMember2() {
		return ensMember2;
	}
	public void setEnsMember2(String ensMember2) {
		this.ensMember2 = ensMember2;
	}
}
