/*
 * Jackson binds the JSON body of the map-point requests (feature info, chart, radar, difference,
 * CSV) to this class. It keeps every value as the string that was sent, so lat and lon arrive as
 * text such as "1" and "11", and the consumers must parse and check them. originalFiles holds the
 * two files of a difference, the first minus the second.
 */
package ncar.manager.model;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

public class FilePathRequest {
	private String filePath;
	private String lat;
	private String lon;
	private String layer;
	private String title;
	private String time;
	private String addPeriod;
	// Never null: a request without originalFiles, or with null, leaves it empty.
	private List<String> originalFiles = new ArrayList<String>();

	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getLayer() {
		return layer;
	}
	public void setLayer(String layer) {
		this.layer = layer;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getAddPeriod() {
		return addPeriod;
	}
	public void setAddPeriod(String addPeriod) {
		this.addPeriod = addPeriod;
	}
	public List<String> getOriginalFiles() {
		return originalFiles;
	}
	/**
	 * Nulls.SKIP makes Jackson skip this setter when the JSON holds an explicit null, so the empty
	 * list from the field stays in place; a missing key never reaches the setter at all.
	 */
	@JsonSetter(nulls = Nulls.SKIP)
	public void setOriginalFiles(List<String> originalFiles) {
		this.originalFiles = originalFiles;
	}
}
