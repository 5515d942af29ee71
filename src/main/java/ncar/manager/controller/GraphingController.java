/*
 * Exposes HTTP endpoints that read climate data through GraphingService and return it as JSON for
 * charts, or as a CSV download. Each POST endpoint first calls verifyRequest and, on
 * InvalidRequestException, logs the message and returns an empty JSON object rather than an error
 * status. The viewChart, viewRadar and viewDifference endpoints read a single layer at a point
 * from files, parsing the string coordinates with Float.valueOf. The other POST endpoints hand the
 * whole request to one service method. The injected service is the only state the endpoints share.
 */
package ncar.manager.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import ncar.common.InvalidRequestException;
import ncar.common.Util;
import ncar.manager.model.ConnectionRequest;
import ncar.manager.model.FilePathRequest;
import ncar.manager.model.GraphingRequest;
import ncar.manager.service.GraphingService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@EnableWebMvc
@Controller
public class GraphingController {
	final static Logger logger = Logger.getLogger(GraphingController.class);
	
	/**
	 * Injected by Spring; every endpoint delegates reading and JSON building to it, so it must be
	 * set before any request is served.
	 */
	@Autowired
	private GraphingService graphingService;
	
	/**
	 * Reads the monthly series of one layer at lat/lon from one file and returns it as plot JSON
	 * under the given title.
	 */
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, value = "/viewChart", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getMonthlyDataForFieldsFromFiles(@Valid @RequestBody FilePathRequest input) {
		try {
			graphingService.verifyRequest(input);
			String filePath = input.getFilePath();
			String lat = input.getLat();
			String lon = input.getLon();
			String layer = input.getLayer();
			String title = input.getTitle();

			// The service reads a list of fields, so the single layer is wrapped in a one-element
			// list and the result map has that layer as its only key.
			List<String> fields = new ArrayList<String>();
			fields.add(layer);
			// Only InvalidRequestException is caught, so coordinates that Float.valueOf cannot
			// parse raise NumberFormatException out of this method.
			Map<String, List<Float>> fieldToData = graphingService.getMonthlyDataForFieldsFromFiles(fields, filePath,
					Float.valueOf(lat), Float.valueOf(lon));
			return graphingService.createJsonForPlotting(fieldToData, title);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			// A failed check answers with {} and the normal success status, so callers must treat
			// an empty object as the failure signal.
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/**
	 * Same flow as viewChart, but the service computes statistics for the requested time instead
	 * of a monthly series.
	 */
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, value = "/viewRadar", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode viewRadar(@Valid @RequestBody FilePathRequest input) {
		try {
			graphingService.verifyRequest(input);

			String filePath = input.getFilePath();
			String lat = input.getLat();
			String lon = input.getLon();
			String layer = input.getLayer();
			String title = input.getTitle();
			String time = input.getTime();

			List<String> fields = new ArrayList<String>();
			fields.add(layer);
			Map<String, List<Float>> fieldToData = graphingService.getStatDataForFieldsFromFiles(fields, filePath,
					Float.valueOf(lat), Float.valueOf(lon), time);
			return graphingService.createJsonForPlotting(fieldToData, title);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/**
	 * Builds the difference series, first file minus second file, for one layer at one point,
	 * reading both files with the same field list and coordinates.
	 */
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, value = "/viewDifference", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode viewDifference(@Valid @RequestBody FilePathRequest input) {
		try {
			graphingService.verifyRequest(input);

			// Only the first two entries are read; index 0 is the minuend and index 1 the
			// subtrahend.
			List<String> filePath = input.getOriginalFiles();
			String lat = input.getLat();
			String lon = input.getLon();
			String layer = input.getLayer();
			// The layer name may carry a "_diff" suffix, which is removed so both files are
			// queried for the base variable, for example "tas_diff" becomes "tas". replaceAll
			// removes every occurrence, and the pattern has no regex metacharacters.
			if (layer.contains("_diff")) {
				layer = layer.replaceAll("_diff", "");
			}
			String title = input.getTitle();

			List<String> fields = new ArrayList<String>();
			fields.add(layer);

			Map<String, List<Float>> fieldToData1 = graphingService.getMonthlyDataForFieldsFromFiles(fields,
					filePath.get(0), Float.valueOf(lat), Float.valueOf(lon));
			Map<String, List<Float>> fieldToData2 = graphingService.getMonthlyDataForFieldsFromFiles(fields,
					filePath.get(1), Float.valueOf(lat), Float.valueOf(lon));
			// Keys and lengths follow the first file's map; the second map is only looked up by
			// those keys.
			Map<String, List<Float>> fieldToData = new HashMap<String, List<Float>>();
			for (Map.Entry<String, List<Float>> entry : fieldToData1.entrySet()) {
				List<Float> data1 = entry.getValue();
				List<Float> data2 = fieldToData2.get(entry.getKey());
				List<Float> data = new ArrayList<Float>();
				// Example: data1 [3, 5, 7] with data2 [1, 2, 3] gives [2, 3, 4], while data2 [1]
				// gives [2, 4, 6].
				for (int i = 0; i < data1.size(); i++) {
					// A second file with a single time step gives that step for every step of the
					// first; a missing value keeps its place as null.
					int i2 = data2.size() == 1 ? 0 : i;
					if (data1.get(i) == null || data2.get(i2) == null)
						data.add(null);
					else
						data.add(data1.get(i)-data2.get(i2));
				}

				fieldToData.put(entry.getKey(), data);
			}

			return graphingService.createJsonForPlotting(fieldToData, title);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/**
	 * GET endpoint taking plain query parameters; it writes the monthly series of one layer at a
	 * point into the servlet response as CSV instead of returning a body.
	 */
	@CrossOrigin
	@RequestMapping(method = RequestMethod.GET, value = "/downloadCsv")
	public void downloadCsv(@RequestParam("filePath") String filePath, @RequestParam("layer") String layer,
			@RequestParam("lat") String lat, @RequestParam("lon") String lon,
			HttpServletResponse response) {

		try{
			// Each parameter is checked on its own before any file is read; the first failure
			// skips the rest.
			Util.verifyParameter(filePath);
			Util.verifyParameter(layer);
			Util.verifyParameter(lat);
			Util.verifyParameter(lon);

			List<String> fields = new ArrayList<String>();
			fields.add(layer);
			Map<String, List<Float>> fieldToData = graphingService.getMonthlyDataForFieldsFromFiles(fields, filePath,
					Float.valueOf(lat), Float.valueOf(lon));

			graphingService.downloadCsv(fieldToData, response);
		} catch(InvalidRequestException e){
			// On invalid input only a stack trace is printed and this method writes nothing to the
			// response.
			e.printStackTrace();
		}
	}

	/** Seasonal change **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getSeasonalChange", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getSeasonalChange(@RequestBody @Valid GraphingRequest input) {
		// Like the other GraphingRequest endpoints below, this only validates the request and
		// returns whatever JSON the matching service method builds.
		try {
			graphingService.verifyRequest(input);
			return graphingService.getSeasonalChange(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/** Box plot **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getBoxPlotData", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getBoxPlot(@RequestBody @Valid GraphingRequest input) {
		try {
			graphingService.verifyRequest(input);
			return graphingService.getBoxPlot(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}
	
	/** Time series **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getTimeSeriesData", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getTimeSeries(@RequestBody @Valid GraphingRequest input) {
		try {
			graphingService.verifyRequest(input);
			return graphingService.getTimeSeries(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}
	
	/** Time series with observations **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getObsTimeSeriesData", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getObsTimeSeriesData(@RequestBody @Valid GraphingRequest input) {
		try {
			graphingService.verifyRequest(input);
			return graphingService.getObsTimeSeries(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/** Monthly decennial series **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getMonthlyDecennialData", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getMonthlyDecennialData(@RequestBody @Valid GraphingRequest input) {
		try {
			graphingService.verifyRequest(input);
			return graphingService.getMonthlyDecennial(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}
	
	/** Seasonal cycle with observations **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST, 
			value = "/getSeasonalCycleObs", 
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getSeasonalCycleObs(@RequestBody @Valid GraphingRequest input) {
		try {
			graphingService.verifyRequest(input);
			return graphingService.getSeasonalCycleObs(input);
		} catch (InvalidRequestException e) {
			logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}

	/** Connection data **/
	@CrossOrigin
	@RequestMapping(method = RequestMethod.POST,
			value = "/getConnectionData",
			consumes = MediaType.APPLICATION_JSON_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public JsonNode getConnectionData(@RequestBody @Valid ConnectionRequest input) {
        // Progress for this endpoint goes to standard output in addition to the logger.
        System.out.println("in getConnectionData");
		try {
			graphingService.verifyRequest(input);

            System.out.println(input.getConnectionId() + " is valid");
			return graphingService.getConnectionData(input);
		} catch (InvalidRequestException e) {
            // input is still available here because it was bound before verification, so the id
            // can be printed for a rejected request.
            System.out.println(input.getConnectionId() + " is invalid");
            logger.error(e.getMessage());
			return new ObjectNode(JsonNodeFactory.instance);
		}
	}
}
