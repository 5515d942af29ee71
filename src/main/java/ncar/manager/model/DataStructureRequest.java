/*
 * Bean describing one data selection by aggregation period, period, variable, statistic, model,
 * rcp and ensMember, which can be filled from a GraphingRequest or through setters.
 */
package ncar.manager.model;

public class DataStructureRequest{
	private String aggregationPeriod;
	private String period;
	private String variable;
	private String statistic;
	private String model;	
	private String rcp;
	private String ensMember;
	 
	/**
	 * Copies model, period, variable, aggregation period and the first statistic; rcp and
	 * ensMember are not copied and stay null.
	 */
	public DataStructureRequest(GraphingRequest request) {
		super();
		this.model = request.getModel();
		this.period = request.getPeriod();
		this.variable = request.getVariable();
		// A graphing request keeps its statistics in a list; the first one is taken.
		this.statistic = request.getStatistics() == null || request.getStatistics().isEmpty() ? null
				: request.getStatistics().get(0);
		this.aggregationPeriod = request.getAggregationPeriod();
	}

	/**
	 * Allows creating an empty instance and filling it through the setters.
	 */
	public DataStructureRequest() {
	}

	public String getAggregationPeriod() {
		return aggregationPeriod;
	}
	public void setAggregationPeriod(String aggregationPeriod) {
		this.aggregationPeriod = aggregationPeriod;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getVariable() {
		return variable;
	}
	public void setVariable(String variable) {
		this.variable = variable;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getEnsMember() {
		return ensMember;
	}
	public void setEnsMember(String ensMember) {
		this.ensMember = ensMember;
	}
	public String getRcp() {
		return rcp;
	}
	public void setRcp(String rcp) {
		this.rcp = rcp;
	}
	public String getStatistic() {
		return statistic;
	}
	public void setStatistic(String statistic) {
		this.statistic = statistic;
	}
}
