/*
 * Turns per-region CSV files into JSON for charts, and map data into CSV downloads. The plot
 * methods mostly share one path: copy the GraphingRequest into a DataStructureRequest and fix some
 * of its fields, ask the injected DataStructureService for a layer name and then a directory path,
 * keep files whose names end with the spatial id plus ".csv", read the header through
 * createLabelsAndUnit, take the row whose first column equals the space id, and fill a JSON array
 * through parseLineIntoArray. A plot method that finds no data returns success false with its data
 * keys removed; otherwise prepareResponse echoes the request and sets success true. Other methods
 * read fields through Util, build chart JSON from maps, write CSV, read connection files and check
 * requests.
 */
package ncar.manager.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletResponse;

import ncar.common.InvalidRequestException;
import ncar.manager.model.ConnectionRequest;
import ncar.manager.model.DataStructureRequest;
import ncar.manager.model.FilePathRequest;
import ncar.manager.model.GraphingRequest;
import ncar.manager.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Service
@EnableWebMvc
public class GraphingService
{
	private static final Logger log = LoggerFactory.getLogger(GraphingService.class);
	/**
	 * Series colors, picked by position in createJsonForPlotting: the first map entry gets the
	 * first color, the second entry the second color, and so on.
	 */
	private static final Color[] colors = {new Color(115, 138, 158), Color.red, Color.orange, Color.yellow, Color.green, Color.blue, new Color(153, 102, 255), Color.gray};
	/**
	 * The order here sets the order of values in each list built by getStatDataForFieldsFromFiles:
	 * index 0 is min, 1 median, 2 mean, 3 max.
	 */
	private static final String[] stats = {"min", "median", "mean", "max"};

	/**
	 * JSON keys shared by the series objects in createJsonForPlotting.
	 */
	private static final String BACKGROUND_COLOR = "backgroundColor";
	private static final String BORDER_COLOR = "borderColor";
	private static final String FILL = "fill";
	private static final String X = "x";
	private static final String Y = "y";

	/**
	 * Looked up by variable name in getConnectionData to set each trace's chart type and y axis; a
	 * name missing from these maps gives a null value in the trace.
	 */
	public static final Map<String, String> WCKP_VARIABLE_TO_PLOTTYPE;
	public static final Map<String, String> WCKP_VARIABLE_TO_AXIS;
	static {
		WCKP_VARIABLE_TO_PLOTTYPE = new HashMap<>();
		WCKP_VARIABLE_TO_PLOTTYPE.put("count", "scatter");
		WCKP_VARIABLE_TO_PLOTTYPE.put("fraction_domestic", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("fraction_commercial", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("ag_farms", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("road_landscaping", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("residential_gardens", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("public_parks_and_recreation", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("community_services", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("mixed_special_projects", "bar");
		WCKP_VARIABLE_TO_PLOTTYPE.put("forestation", "bar");
	}
	static {
		WCKP_VARIABLE_TO_AXIS = new HashMap<>();
		WCKP_VARIABLE_TO_AXIS.put("count", "y2");
		WCKP_VARIABLE_TO_AXIS.put("fraction_domestic", "y");
		WCKP_VARIABLE_TO_AXIS.put("fraction_commercial", "y");
		WCKP_VARIABLE_TO_AXIS.put("ag_farms", "y2");
		WCKP_VARIABLE_TO_AXIS.put("road_landscaping", "y2");
		WCKP_VARIABLE_TO_AXIS.put("residential_gardens", "y2");
		WCKP_VARIABLE_TO_AXIS.put("public_parks_and_recreation", "y2");
		WCKP_VARIABLE_TO_AXIS.put("community_services", "y2");
		WCKP_VARIABLE_TO_AXIS.put("mixed_special_projects", "y2");
		WCKP_VARIABLE_TO_AXIS.put("forestation", "y2");
	}

	/**
	 * Supplies rcp, ensemble member and statistic lists, layer names, file paths and the
	 * connections directory used by the plot methods.
	 */
	@Autowired
	private DataStructureService dataStructureService;


	/**
	 * Builds a "#rrggbb" string; a null color is drawn as black.
	 */
	private static String toHexString(Color color)
	{
		Color newColor = color;
		if(color==null)
		{
			newColor = Color.BLACK;
		}

		// getRGB packs alpha into the top byte, and for the opaque colors in the table it is 0xFF,
		// so the hex text has eight digits and dropping the first two leaves RGB. Example:
		// Color.red gives "ffff0000", which becomes "#ff0000".
		return "#" + Integer.toHexString(newColor.getRGB()).substring(2);
	}

	/**
	 * Doubles any double quote in the value's text; String.valueOf turns a null into the text
	 * "null". The result is not wrapped in quotes.
	 */
	private static String followCsvFormat(Object value)
	{
		String result = String.valueOf(value);
		if (result.contains("\""))
		{
			result = result.replace("\"", "\"\"");
		}
		return result;
	}

	/**
	 * Reads data for the fields at one location, switching an "annual" path and field name to
	 * "monthly".
	 */
	public Map<String, List<Float>> getMonthlyDataForFieldsFromFiles(List<String> fields, String path,
																	 Float lat, Float lon)
	{
		Map<String, List<Float>> result = new HashMap<>();
		String currentPath = path;
		// This list grows across the loop, so the nth call to Util asks for the first n fields
		// together; putAll then lets later results overwrite earlier entries with the same key.
		List<String> currentFields = new ArrayList<>();
		for(String field : fields)
		{
			if(field.contains("annual"))
			{
				// Once a field contains "annual", the changed path stays in use for every later
				// field. Example: field "x_annual" with path "/d/annual/f" reads field "x_monthly"
				// from "/d/monthly/f".
				currentPath = currentPath.replaceAll("annual", "monthly");
				currentFields.add(field.replaceAll("annual", "monthly"));
			}
			else
			{
				currentFields.add(field);
			}

			Map<String, List<Float>> data = Util.getDataForFieldsFromFile(currentFields, currentPath, lat, lon, null);

			result.putAll(data);
		}

		return result;
	}

	/**
	 * Builds one chart series per map entry, in the map's iteration order, each with points whose
	 * x is the value's index and whose y is the value; every series gets the same label, the
	 * title.
	 */
	public ObjectNode createJsonForPlotting(Map<String, List<Float>> fieldToData, String title)
	{
		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("data");
		ArrayNode data = (ArrayNode) result.get("data");

		int colorInd = 0;
		for(Map.Entry<String, List<Float>> entry: fieldToData.entrySet())
		{
			ObjectNode series = new ObjectNode(JsonNodeFactory.instance);
			series.putArray("data");
			series.put(BACKGROUND_COLOR, toHexString(colors[colorInd]));
			series.put(BORDER_COLOR, toHexString(colors[colorInd]));
			series.put("label", title);
			series.put(FILL, false);
			ArrayNode seriesData = (ArrayNode) series.get("data");

			for(int i = 0; i < entry.getValue().size(); i++)
			{
				ObjectNode dataNode = new ObjectNode(JsonNodeFactory.instance);
				dataNode.put(X, i);
				dataNode.put(Y, entry.getValue().get(i));
				seriesData.add(dataNode);
			}

			data.add(series);

			colorInd++;
		}

		// Set only after every entry has been turned into a series.
		result.put("success", true);
		return result;
	}

	/**
	 * For each field, collects one value per statistic in the order of the stats table, reading
	 * each from a path that is rewritten from the given statistic to the others.
	 */
	public Map<String, List<Float>> getStatDataForFieldsFromFiles(List<String> fields, String path,
																  Float lat, Float lon, String time)
	{
		Map<String, List<Float>> result = new HashMap<>();

		// stat is the word found as a path segment; fieldStat is the token that stands for it
		// inside field names ("med" for median, "avg" for mean). If no segment matches, both stay
		// null and an empty map is returned.
		String stat = null;
		String fieldStat = null;
		if(path.contains("/min/"))
		{
			stat = "min";
			fieldStat = "min";
		}
		else if(path.contains("/median/"))
		{
			stat = "median";
			fieldStat = "med";
		}
		else if(path.contains("/mean/"))
		{
			stat = "mean";
			fieldStat = "avg";
		}
		else if(path.contains("/max/"))
		{
			stat = "max";
			fieldStat = "max";
		}

		if(stat!=null)
		{
			for(String field : fields)
			{
				for(String currentStat: stats)
				{
					List<String> currentFields = new ArrayList<>();
					String currentField;
					// Maps each target statistic to its field-name token; min and max use their
					// own names, so the default case covers both.
					switch(currentStat)
					{
						case "median":
							currentField = field.replaceAll(fieldStat, "med");
							break;
						case "mean":
							currentField = field.replaceAll(fieldStat, "avg");
							break;
						default:
							currentField = field.replaceAll(fieldStat, currentStat);
							break;
					}
					currentFields.add(currentField);

					// replaceAll treats its first argument as a regex and replaces every match,
					// not only the path segment. Example: path "/d/mean/tas_avg" with field
					// "tas_avg" becomes "/d/median/tas_med" for the median pass.
					String currentPath = path.replaceAll(field, currentField).replaceAll(stat, currentStat);

					Map<String, List<Float>> data = Util.getDataForFieldsFromFile(currentFields, currentPath, lat, lon, time);
					if(!result.containsKey(field))
					{
						result.put(field, new ArrayList<>());
					}

					// A missing file or value still adds a null so that each list keeps four
					// entries lined up with the stats order.
					if(data.isEmpty())
					{
						result.get(field).add(null);
					}
					else
					{
						// Only the first value read for the rewritten field is kept.
						result.get(field).add(data.get(currentFields.get(0)).get(0));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same as the monthly reader above but with no path or name rewriting; the field list still
	 * grows, so each call re-reads all fields seen so far.
	 */
	public Map<String, List<Float>> getMonthlyDataForFieldsFromDiffFiles(List<String> fields, String path,
																	 Float lat, Float lon)
	{
		Map<String, List<Float>> result = new HashMap<>();
		List<String> currentFields = new ArrayList<>();
		for(String field : fields)
		{
			currentFields.add(field);
			Map<String, List<Float>> data = Util.getDataForFieldsFromFile(currentFields, path, lat, lon, null);

			result.putAll(data);
		}

		return result;
	}

	/**
	 * Writes one CSV row per map entry, the key followed by its values, as an attachment named
	 * data.csv.
	 */
	public void downloadCsv(Map<String, List<Float>> fieldToData, HttpServletResponse response)
	{
		response.setHeader("Content-Disposition", "attachment; filename=\"data" + ".csv\"");

		StringBuilder sb = new StringBuilder();
		char separators = ',';

		for(Map.Entry<String, List<Float>> entry: fieldToData.entrySet())
		{
			sb.append(entry.getKey());
			for(Float value: entry.getValue())
			{
				sb.append(separators);
				sb.append(followCsvFormat(value));
			}
			sb.append("\n");
		}


		// getBytes uses the platform default charset.
		byte[] bytes = sb.toString().getBytes();
		try(OutputStream out = response.getOutputStream())
		{
			out.write(bytes);
			out.flush();
		} catch (IOException e)
		{
			// A write failure is only logged, so the caller cannot tell that the download failed.
			log.error(e.getMessage());
		}
	}

	/**
	 * Takes in a graphing request and returns the seasonal change plot data for all the models that match the request
	 * @param input
	 * @return JSON string with seasonal change plot data
	 */
	public JsonNode getSeasonalChange (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("seasonalChange");
		result.putArray("labels");
		ArrayNode seasonalChange = (ArrayNode) result.get("seasonalChange");

		DataStructureRequest dataStructureRequest = new DataStructureRequest(input);
		// Only the first statistic is used, and "mean" when none is given. A single request object
		// is reused and changed by each loop below, so set rcp and ensMember before building the
		// layer name.
		if(dataStructureRequest.getStatistic() == null) {
			dataStructureRequest.setStatistic("mean");
		}
		// The empty aggregation period is set before any service lookup so that the rcp and member
		// lists and the layer names are built without one.
		dataStructureRequest.setAggregationPeriod("");

		List<String> rcpList = input.getRcps();

		result.put("unit", "");

		if(rcpList == null) {
			// With no rcps in the request, every rcp the service knows for this request is used.
			rcpList = dataStructureService.getRcp(dataStructureRequest);
		}

		for(String rcp: rcpList) {
			dataStructureRequest.setRcp(rcp);

			// The member list is fetched again for each rcp because the request now carries that
			// rcp.
			List<String> ensMemberList = input.getEnsMembers();
			if(ensMemberList == null) {
				ensMemberList = dataStructureService.getEnsMember(dataStructureRequest);
			}

			for(String ensMember: ensMemberList) {
				dataStructureRequest.setEnsMember(ensMember);
				// A new series object for each member, so one that has no matching row is never
				// added.
				ObjectNode seriesObj = new ObjectNode(JsonNodeFactory.instance);

				String layerName = dataStructureService.createLayerName(dataStructureRequest);
				String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

				// A missing directory makes listFiles return null, and zero or several matching
				// files make the choice ambiguous; both cases skip this member.
				File[] csvFiles = new File(filePath).listFiles((dir, name) -> name.endsWith(input.getSpatialId() + ".csv"));

				if (csvFiles == null) {
					continue;
				}

				if (csvFiles.length != 1) {
					continue;
				}

				Path path = Paths.get(csvFiles[0].getAbsolutePath());
				try(BufferedReader br = Files.newBufferedReader(path)) {
					String line = br.readLine();

					// The labels and unit come from the header of the first file that is read;
					// later headers are ignored.
					if(result.get("labels").size() == 0) {
						createLabelsAndUnit(result, line);
					}

					while ((line = br.readLine()) != null) {
						// The first column holds the region id; only the first row that equals the
						// space id is used, then the loop breaks.
						List<String> columns = Arrays.asList(line.trim().split(","));

						if (columns.isEmpty()) {
							continue;
						}

						if (!columns.get(0).equals(input.getSpaceId())){
							continue;
						}

						// Example: model "m", rcp "r" and member "e" give "m-regridded-r-e".
						seriesObj.put("model", input.getModel() + "-regridded-" + rcp +
								"-" + dataStructureRequest.getEnsMember());
						seriesObj.putArray("data");

						ArrayNode dataArray = (ArrayNode) seriesObj.get("data");
						parseLineIntoArray(columns, dataArray);

						seasonalChange.add(seriesObj);
						break;
					}

				} catch(Exception e)
				{
					log.error(e.getMessage());
				}
			}
		}

		// With no series, the placeholder keys are dropped so the client sees only success false.
		if(seasonalChange.size() == 0)
		{
			result.put("success", false);
			result.remove("seasonalChange");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			prepareResponse(result, input);
			result.put("statistic", dataStructureRequest.getStatistic());
		}

		return result;
	}


	/**
	 * Takes in a graphing request and returns the observed monthly seasonal cycle data that matches the request
	 * @param input
	 * @return JSON string with seasonal cycle plot data
	 */
	public JsonNode getSeasonalCycleObs (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("seasonalCycleObs");
		result.putArray("labels");
		ArrayNode seasonalCycleObs = (ArrayNode) result.get("seasonalCycleObs");

		DataStructureRequest dataStructureRequest = new DataStructureRequest(input);
		// Observations always come from the fixed model with the monthly "climatology" member;
		// only the statistic comes from the request, taking its first entry or "mean".
		dataStructureRequest.setAggregationPeriod("monthly");
		dataStructureRequest.setEnsMember("climatology");
		dataStructureRequest.setModel("cru-ts4.04");
		String statistic = "mean";
		if(input.getStatistics()!=null && !input.getStatistics().isEmpty())
		{
			statistic = input.getStatistics().get(0);
		}
		dataStructureRequest.setStatistic(statistic);

		result.put("unit", "");

		String layerName = dataStructureService.createLayerName(dataStructureRequest);
		String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

		File[] csvFiles = new File(filePath).listFiles((dir, name) -> name.endsWith(input.getSpatialId()	+ ".csv"));

		// Unlike the model methods, exactly one matching file must exist or the result is empty.
		if (csvFiles != null && csvFiles.length == 1) {
			Path path = Paths.get(csvFiles[0].getAbsolutePath());
			try(BufferedReader br = Files.newBufferedReader(path)) {
				String line = br.readLine();

				if(result.get("labels").size() == 0) {
					createLabelsAndUnit(result, line);
				}
				while ((line = br.readLine()) != null) {
					List<String> columns = Arrays.asList(line.trim().split(","));
					if (columns.isEmpty()) {
						continue;
					}
					if (!columns.get(0).equals(input.getSpaceId())){
						continue;
					}

					// The values go straight into the top-level array, so this result is a flat
					// list of numbers rather than a list of series objects.
					parseLineIntoArray(columns, seasonalCycleObs);
					break;
				}

			} catch(Exception e)
			{
				log.error(e.getMessage());
			}
		}

		if(seasonalCycleObs.size() == 0)
		{
			result.put("success", false);
			result.remove("seasonalCycleObs");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			prepareResponse(result, input);
			result.put("statistic", dataStructureRequest.getStatistic());
		}

		return result;
	}


	/**
	 * Fills "unit" and "labels" from a header row whose first column is skipped. Example:
	 * "id,Jan_mm,Feb_mm" gives unit "mm" and labels ["Jan","Feb"]. A null line (an empty file)
	 * throws here, and the caller's catch handles it.
	 */
	private void createLabelsAndUnit(ObjectNode result, String line) {

		List<String> columns = Arrays.asList(line.split(","));
		if(columns.size() > 1) {         // Making sure it isn't empty

			try {
				// The unit is the text after the first underscore of the second column; with no
				// underscore the index error is logged and the unit stays as the caller set it.
				result.put("unit", columns.get(1).split("_")[1].trim());
			} catch (Exception e) {
				log.error(e.getMessage());
			}
			ArrayNode labels = (ArrayNode) result.get("labels");
			for(int i=1; i<columns.size(); i++) {
				try {
					labels.add(columns.get(i).split("_")[0].trim());
				} catch (Exception e) {
					labels.add(columns.get(i).trim());
				}
			}
		}
	}

	/**
	 * Appends every column after the id as a float, with -999 written as JSON null. A column that
	 * is not a number throws NumberFormatException to the caller, leaving the values before it
	 * already appended.
	 */
	private void parseLineIntoArray(List<String> columns, ArrayNode dataArray) {
		for (int i = 1; i <columns.size(); i++) {
			float value = Float.parseFloat(columns.get(i));
			if(value == -999) {
				dataArray.addNull();
			}
			else {
				dataArray.add(value);
			}
		}
	}

	/**
	 * Takes in a graphing request and returns the box plot plot data
	 * @param input
	 * @return JSON string with box plot data
	 */
	public JsonNode getBoxPlot (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("boxPlot");
		result.putArray("labels");

		DataStructureRequest dataStructureRequest = new DataStructureRequest (input);
		// Box plots use the fixed "boxplot" member with annual aggregation and the mean statistic;
		// only the rcp changes per loop.
		dataStructureRequest.setEnsMember("boxplot");
		dataStructureRequest.setAggregationPeriod("ann");
		dataStructureRequest.setStatistic("mean");

		ArrayNode boxPlot = (ArrayNode) result.get("boxPlot");

		// Kept apart from the result so that it collects every rcp name, including rcps whose file
		// is missing.
		ArrayNode labels = new ArrayNode(JsonNodeFactory.instance);
		result.put("unit", "");
		List<String> rcpList;
		if(input.getRcps() == null) {
			rcpList = dataStructureService.getRcpForPlots(dataStructureRequest);
		}
		else {
			rcpList = input.getRcps();
		}

		for(String rcp : rcpList) {
			labels.add(rcp);
			ObjectNode seriesObj = new ObjectNode(JsonNodeFactory.instance);
			dataStructureRequest.setRcp(rcp);
			String layerName = dataStructureService.createLayerName(dataStructureRequest);
			String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

			File[] csvFiles = new File(filePath).listFiles((dir, name) -> name.endsWith(input.getSpatialId() + ".csv"));

			if (csvFiles == null) {
				continue;
			}

			if (csvFiles.length != 1) {
				continue;
			}

			Path path = Paths.get(csvFiles[0].getAbsolutePath());
			try(BufferedReader br = Files.newBufferedReader(path)) {
				String line = br.readLine();

				// Called for every file, so the unit ends up from the last header read; the header
				// labels it appends are discarded when the labels array is replaced on success.
				createLabelsAndUnit(result, line);

				while ((line = br.readLine()) != null) {
					List<String> columns = Arrays.asList(line.trim().split(","));
					if(!columns.get(0).equals(input.getSpaceId())){
						continue;
					}

					seriesObj.put("model", input.getModel() + "-regridded-" + rcp + "-" + "boxplot");
					seriesObj.putArray("data");

					ArrayNode dataArray = (ArrayNode) seriesObj.get("data");
					parseLineIntoArray(columns, dataArray);

					boxPlot.add(seriesObj);
					break;
				}
			} catch(Exception e)
			{
				log.error(e.getMessage());
			}
		}

		if(boxPlot.size() == 0)
		{
			result.put("success", false);
			result.remove("boxPlot");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			// putArray replaces the existing "labels" array with a new empty one, so the labels
			// become the rcp names rather than header columns.
			result.putArray("labels").addAll(labels);
			prepareResponse(result, input);
		}

		return result;
	}

	/**
	 * Takes in a graphing request and returns timeseries plot data for all the models that match the request
	 * @param input
	 * @return JSON string with timeseries plot data
	 */
	public JsonNode getTimeSeries (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("timeSeries");
		result.putArray("labels");
		ArrayNode timeSeries = (ArrayNode) result.get("timeSeries");
		result.put("unit", "");

		DataStructureRequest dataStructureRequest = new DataStructureRequest (input);
		// Time series use the fixed "timeseries" member with annual aggregation; every rcp and
		// statistic pair is looked for as its own file.
		dataStructureRequest.setEnsMember("timeseries");
		dataStructureRequest.setAggregationPeriod("ann");

		List<String> rcpList;
		List<String> statisticList;

		if(input.getRcps() == null) {
			rcpList = dataStructureService.getRcpForPlots(dataStructureRequest);
		}
		else {
			rcpList = input.getRcps();
		}

		for(String rcp : rcpList) {
			dataStructureRequest.setRcp(rcp);

			if(input.getStatistics() == null) {
				// With no statistics in the request, the list is fetched again for each rcp
				// because the request now carries that rcp.
				statisticList = dataStructureService.getStatistic(dataStructureRequest);
			}
			else {
				statisticList = input.getStatistics();
			}

			for(String statistic: statisticList) {
				ObjectNode seriesObj = new ObjectNode(JsonNodeFactory.instance);
				dataStructureRequest.setStatistic(statistic);
				String layerName = dataStructureService.createLayerName(dataStructureRequest);
				String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

				File[] csvFiles = new File(filePath).listFiles((dir, name) -> name.endsWith(input.getSpatialId() + ".csv"));

				if (csvFiles == null) {
					continue;
				}

				if (csvFiles.length != 1) {
					continue;
				}

				Path path = Paths.get(csvFiles[0].getAbsolutePath());
				try(BufferedReader br = Files.newBufferedReader(path)) {
					String line = br.readLine();

					if(result.get("labels").size() == 0) {
						createLabelsAndUnit(result, line);
					}

					while ((line = br.readLine()) != null) {
						List<String> columns = Arrays.asList(line.trim().split(","));
						if(!columns.get(0).equals(input.getSpaceId())){
							continue;
						}

						seriesObj.put("model", input.getModel() + "-regridded-" + rcp + "-" + "timeseries");
						// Each series records its statistic because one rcp can give several
						// series.
						seriesObj.put("statistic", statistic);
						seriesObj.putArray("data");

						ArrayNode dataArray = (ArrayNode) seriesObj.get("data");
						parseLineIntoArray(columns, dataArray);

						timeSeries.add(seriesObj);
						break;
					}

				} catch(Exception e)
				{
					log.error(e.getMessage());
				}
			}
		}

		if(timeSeries.size() == 0)
		{
			result.put("success", false);
			result.remove("timeSeries");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			prepareResponse(result, input);
		}

		return result;
	}

	/**
	 * Returns the observed annual time series from the fixed model and mean statistic, one series
	 * per matching file, each tagged "smoothed" or "non-smoothed" by its file name.
	 */
	public JsonNode getObsTimeSeries (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("obsTimeSeries");
		result.putArray("labels");
		ArrayNode timeSeries = (ArrayNode) result.get("obsTimeSeries");
		result.put("unit", "");

		DataStructureRequest dataStructureRequest = new DataStructureRequest (input);
		dataStructureRequest.setEnsMember("timeseries");
		dataStructureRequest.setAggregationPeriod("ann");
		dataStructureRequest.setModel("cru-ts4.04");
		dataStructureRequest.setStatistic("mean");

		String layerName = dataStructureService.createLayerName(dataStructureRequest);
		String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

		File [] csvFiles = new File(filePath).listFiles((dir,name) -> name.endsWith(input.getSpatialId()+ ".csv"));
		// Every matching file is read, not just one; File.listFiles does not guarantee an order,
		// so the order of the series may vary.
		if (csvFiles != null) {

			for (File csvFile : csvFiles) {

				ObjectNode seriesObj = new ObjectNode(JsonNodeFactory.instance);
				Path path = Paths.get(csvFile.getAbsolutePath());
				// Any file whose name contains "smooth_" counts as smoothed.
				String type = "non-smoothed";
				if (csvFile.getName().contains("smooth_"))
					type = "smoothed";
				try (BufferedReader br = Files.newBufferedReader(path)) {
					String line = br.readLine();

					if (result.get("labels").size() == 0) {
						createLabelsAndUnit(result, line);
					}

					while ((line = br.readLine()) != null) {
						List<String> columns = Arrays.asList(line.trim().split(","));
						if (!columns.get(0).equals(input.getSpaceId())) {
							continue;
						}
						seriesObj.put("type", type);
						seriesObj.putArray("data");

						ArrayNode dataArray = (ArrayNode) seriesObj.get("data");
						parseLineIntoArray(columns, dataArray);

						timeSeries.add(seriesObj);
						break;
					}

				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}

		}

		if(timeSeries.size() == 0)
		{
			result.put("success", false);
			result.remove("obsTimeSeries");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			prepareResponse(result, input);
		}

		return result;
	}

	/**
	 * Reads the connection CSV named by the id from the connections directory and turns each
	 * column after the first into a trace, with x taken from the first column.
	 */
	public JsonNode getConnectionData (ConnectionRequest input) {

		System.out.println("in getConnectionData service");

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		System.out.println("1");
		result.putArray("plot_data");
		System.out.println("2");
		ArrayNode traces = (ArrayNode) result.get("plot_data");
		System.out.println(dataStructureService.getConnectionsPath());
		System.out.println(input.getConnectionId());

		// The id is joined straight into the path, so the connections path must already end with a
		// separator.
		File nodeFile = new File(dataStructureService.getConnectionsPath() + input.getConnectionId() + ".csv");

		List<List<String>> records = new ArrayList<>();
		if (nodeFile.exists()) {

			try (Scanner scanner = new Scanner(nodeFile)) {
				while (scanner.hasNextLine()) {
					// Comment lines starting with "#" come back as empty lists and are dropped
					// here, so the first record kept is the header.
					List<String> line = getRecordFromLine(scanner.nextLine());
					if (!line.isEmpty()) {
						records.add(line);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			List<String> variables = new ArrayList<>();
			for (int j = 0; j < records.get(0).size(); j++) {
				// Each header name is cut at its first "["; example: "count[n]" becomes "count",
				// which is the key used in the plot type and axis maps.
				variables.add(records.get(0).get(j).split("\\[")[0]);
			}

			for (int i = 1; i < variables.size(); i++) {
				ObjectNode trace = new ObjectNode(JsonNodeFactory.instance);
				trace.putArray("x");
				trace.putArray("y");
				ArrayNode yValues = (ArrayNode) trace.get("y");
				ArrayNode xValues = (ArrayNode) trace.get("x");
				for (int j = 1; j < records.size(); j++) {
					// x values are parsed as integers and y values as doubles; a malformed cell
					// throws out of this method.
					xValues.add(Integer.valueOf(records.get(j).get(0)));
					yValues.add(Double.valueOf(records.get(j).get(i)));
				}
				trace.put("x", xValues);
				trace.put("y", yValues);
				trace.put("type", WCKP_VARIABLE_TO_PLOTTYPE.get(variables.get(i)));
				trace.put("name", variables.get(i));
				trace.put("yaxis", WCKP_VARIABLE_TO_AXIS.get(variables.get(i)));
				traces.add(trace);
			}
			result.put("success", true);
		}
		else
		{
			result.put("success", false);
		}

		return result;
	}

	/**
	 * Splits a row on commas with a Scanner, returning an empty list for a row that starts with
	 * "#".
	 */
	private List<String> getRecordFromLine(String line) {
		List<String> values = new ArrayList<String>();
		if (!line.startsWith("#")) {
			try (Scanner rowScanner = new Scanner(line)) {
				rowScanner.useDelimiter(",");
				while (rowScanner.hasNext()) {
					values.add(rowScanner.next());
				}
			}
		}
		return values;
	}

	/**
	 * Takes in a graphing request and returns the monthly values for each decennial period
	 * @param input
	 * @return JSON string with monthly decennial data
	 */
	public JsonNode getMonthlyDecennial (GraphingRequest input) {

		ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
		result.putArray("monthlyDecennial");
		ArrayNode monthlyDecennial = (ArrayNode) result.get("monthlyDecennial");
		result.put("unit", "");

		DataStructureRequest dataStructureRequest = new DataStructureRequest (input);
		// Uses the fixed model with the "heatplot" member, monthly aggregation and the mean
		// statistic.
		dataStructureRequest.setEnsMember("heatplot");
		dataStructureRequest.setAggregationPeriod("monthly");
		dataStructureRequest.setModel("cru-ts4.04");
		dataStructureRequest.setStatistic("mean");
		String layerName = dataStructureService.createLayerName(dataStructureRequest);
		String filePath = dataStructureService.createFilePath(dataStructureRequest, layerName);

		File[] csvFiles = new File(filePath).listFiles((dir, name) -> name.endsWith(input.getSpatialId() + ".csv"));

		if (csvFiles != null && csvFiles.length == 1) {
			Path path = Paths.get(csvFiles[0].getAbsolutePath());
			try(BufferedReader br = Files.newBufferedReader(path)) {
				String line = br.readLine();
				List<String> columns = Arrays.asList(line.split(","));
				if(columns.size() > 1) {         // Making sure it isn't empty

					try {
						// Here the unit comes from the fourth header column, because the first
						// three columns are the id and the two years.
						result.put("unit", columns.get(3).split("_")[1].trim());
					} catch (Exception ex) {
						log.error(ex.getMessage());
					}
				}

				// Unlike the other readers there is no break: every row whose id matches adds an
				// entry.
				while ((line = br.readLine()) != null) {
					columns = Arrays.asList(line.trim().split(","));
					if(!columns.get(0).equals(input.getSpaceId())){
						continue;
					}

					ObjectNode lineObject = new ObjectNode(JsonNodeFactory.instance);
					// Example: a row "id,1991,2000,1.5,..." gives the key "1991-2000" and a first
					// month object holding 1.5 under the first month title.
					String years = columns.get(1).trim() + "-" + columns.get(2).trim();
					lineObject.putArray(years);
					ArrayNode lineMonthlyData = (ArrayNode) lineObject.get(years);


					for(int i=0; i<Util.MONTHS_TITLES.length; i++) {
						ObjectNode monthObject = new ObjectNode(JsonNodeFactory.instance);
						try {
							// Month values start at the fourth column; a cell that is not a number
							// becomes the text "N/A" rather than dropping the month.
							double d = Double.parseDouble(columns.get(i + 3));
							monthObject.put(Util.MONTHS_TITLES[i], d);
						} catch (NumberFormatException nfe) {
							monthObject.put(Util.MONTHS_TITLES[i], "N/A");
						}
						lineMonthlyData.add(monthObject);
					}
					monthlyDecennial.add(lineObject);
				}

			} catch(Exception e)
			{
				log.error(e.getMessage());
			}
		}

		if(monthlyDecennial.size() == 0)
		{
			result.put("success", false);
			result.remove("monthlyDecennial");
			result.remove("labels");
			result.remove("unit");
		}
		else
		{
			prepareResponse(result, input);
		}

		return result;
	}

	/**
	 * Echoes the request's identifying fields into a result that has data and marks it as
	 * successful.
	 */
	private void prepareResponse(ObjectNode result, GraphingRequest input) {

		result.put("variable", input.getVariable());
		result.put("period", input.getPeriod());
		result.put("spaceId", input.getSpaceId());
		result.put("spatialId", input.getSpatialId());
		result.put("success", true);
	}

	/**
	 * Checks each path, coordinate, title, layer, time and period field, then each original file
	 * name; any InvalidRequestException from the check goes to the caller.
	 */
	public void verifyRequest(FilePathRequest request) throws InvalidRequestException {
		ncar.common.Util.verifyParameter(request.getFilePath());
		ncar.common.Util.verifyParameter(request.getLat());
		ncar.common.Util.verifyParameter(request.getLon());
		ncar.common.Util.verifyParameter(request.getTitle());
		ncar.common.Util.verifyParameter(request.getLayer());
		ncar.common.Util.verifyParameter(request.getTime());
		ncar.common.Util.verifyParameter(request.getAddPeriod());
		List<String> files = request.getOriginalFiles();
		for(String s : files){
			ncar.common.Util.verifyParameter(s);
		}
	}

	public void verifyRequest(ConnectionRequest request) throws InvalidRequestException {
		// The connection id is joined into a file path in getConnectionData.
		ncar.common.Util.verifyParameter(request.getConnectionId());
	}

	public void verifyRequest(GraphingRequest request) throws InvalidRequestException {
		// Both ids are always needed: the spatial id picks the file and the space id picks the
		// row.
		ncar.common.Util.verifyParameter(request.getSpaceId());
		ncar.common.Util.verifyParameter(request.getSpatialId());
		// Rcps, ensemble members and statistics are optional, so null lists are allowed here.
		List<String> rcps = request.getRcps();
		if(rcps!=null) {
			for (String s : rcps) {
				ncar.common.Util.verifyParameter(s);
			}
		}
		List<String> ens = request.getEnsMembers();
		if(ens!=null) {
			for (String s : ens) {
				ncar.common.Util.verifyParameter(s);
			}
		}
		List<String> stat = request.getStatistics();
		if(stat!=null) {
			for (String s : stat) {
				ncar.common.Util.verifyParameter(s);
			}
		}
	}
}
