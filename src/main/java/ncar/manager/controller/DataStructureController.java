/*
 * Exposes the data-structure lookups as JSON POST endpoints that delegate to DataStructureService.
 * Most endpoints take a validated JSON body, run the service's verifyRequest on it, and then call
 * one service query. An InvalidRequestException from either step is logged and turned into an
 * empty JSON array with a normal response, not an error status. The region and country lookups
 * take a single request parameter, checked by the common Util.verifyParameter, while the model and
 * region-list endpoints do no verification at all. Exceptions of any other type are not caught
 * here and propagate to Spring's exception handling.
 */
package ncar.manager.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import ncar.common.InvalidRequestException;
import ncar.manager.model.DataStructureDiffRequest;
import ncar.manager.model.DataStructureRequest;
import ncar.manager.service.DataStructureService;
import ncar.manager.util.Util;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Controller
@EnableWebMvc
public class DataStructureController {

    /**
     * Shared by all handlers to record rejected requests at error level.
     */
    static final Logger logger = Logger.getLogger(DataStructureController.class);

    @Autowired
    private DataStructureService dataStructureService;

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getModel", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getModel(@Valid @RequestBody final DataStructureRequest input) {
        // The body is only validated and its contents are not passed on, so every valid request
        // gets the same model.
        return dataStructureService.getModel();
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getRcp", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getRcp(@Valid @RequestBody final DataStructureRequest input) {
        List<String> result;
        try {
            // Verification comes first so the query never sees a request the service rejects; if
            // verifyRequest throws, getRcp is skipped.
            dataStructureService.verifyRequest(input);
            result = dataStructureService.getRcp(input);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            // After conversion an empty list becomes [], so a client cannot tell a rejected
            // request from a valid one with no matches.
            result = new ArrayList<>();
        }
        return Util.convertListToJsonArray(result);
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getEnsMember", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getEnsMember(@Valid @RequestBody final DataStructureRequest input) {
        List<String> result;
        try {
            dataStructureService.verifyRequest(input);
            // Same verify-then-query pattern as getRcp, with only the service query changed.
            result = dataStructureService.getEnsMember(input);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayList<>();
        }
        return Util.convertListToJsonArray(result);
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getStatistic", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getStatistic(@Valid @RequestBody final DataStructureRequest input) {
        List<String> result;
        try {
            dataStructureService.verifyRequest(input);
            // Same verify-then-query pattern again, here for statistics.
            result = dataStructureService.getStatistic(input);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayList<>();
        }
        return Util.convertListToJsonArray(result);
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getAggregationPeriod", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getAggregationPeriod(@Valid @RequestBody final DataStructureRequest input) {
        JsonNode result;
        try {
            dataStructureService.verifyRequest(input);
            // From here on the service returns a JsonNode directly, so a node is built here only
            // on the failure path.
            result = dataStructureService.getAggregationPeriod(input);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            // Empty array made with the shared node factory, matching the [] that the list-based
            // endpoints return on rejection.
            result = new ArrayNode(JsonNodeFactory.instance);
        }
        return result;
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getPeriod", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getPeriod(@Valid @RequestBody final DataStructureRequest input) {
        JsonNode result;
        try {
            dataStructureService.verifyRequest(input);
            result = dataStructureService.getPeriod(input);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayNode(JsonNodeFactory.instance);
        }
        return result;
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getDataUrl", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getDataUrl(@Valid @RequestBody final DataStructureRequest input) {
        JsonNode result;
        try {
            dataStructureService.verifyRequest(input);
            // Same service call as downloadDataUrl; only the base URL differs, here the one from
            // getThreddsWmsUrl.
            result = dataStructureService.getThreddsUrl(input, dataStructureService.getThreddsWmsUrl());
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayNode(JsonNodeFactory.instance);
        }
        return result;
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/downloadDataUrl", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode downloadDataUrl(@Valid @RequestBody final DataStructureRequest input) {
        JsonNode result;
        try {
            dataStructureService.verifyRequest(input);
            // Passes the base from getThreddsNcssUrl instead of the WMS one, so the two endpoints
            // share all other URL-building logic.
            result = dataStructureService.getThreddsUrl(input, dataStructureService.getThreddsNcssUrl());
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayNode(JsonNodeFactory.instance);
        }
        return result;
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/calculateDiff", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode calculateDiff(@Valid @RequestBody final DataStructureDiffRequest request) {
        JsonNode result;
        try {
            // Diff requests have their own request type, so verifyRequest is called here with a
            // DataStructureDiffRequest, not a DataStructureRequest.
            dataStructureService.verifyRequest(request);
            result = dataStructureService.calculateDiff(request);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            result = new ArrayNode(JsonNodeFactory.instance);
        }
        return result;
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getAvailableRegions", produces = "application/json")
    public @ResponseBody
    JsonNode getAvailableRegions() {
        return dataStructureService.getAvailableRegionsJson();
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getCountriesByRegion", produces = "application/json")
    @ResponseStatus(value = HttpStatus.OK)
    public @ResponseBody
    JsonNode getCountriesByRegion(@RequestParam(value = "region") String region) {
        try {
            // Written fully qualified because ncar.manager.util.Util is already imported under the
            // same simple name.
            ncar.common.Util.verifyParameter(region);
            return dataStructureService.getCountriesByRegionJson(region);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            return new ArrayNode(JsonNodeFactory.instance);
        }
    }

    @CrossOrigin
    @RequestMapping(method = RequestMethod.POST, value = "/getRegionByCountry", produces = "application/json")
    @ResponseStatus(value = HttpStatus.OK)
    public @ResponseBody
    JsonNode getRegionByCountry(@RequestParam(value = "country") String country) {
        try {
            // Same pattern as getCountriesByRegion: the country is checked before the lookup, and
            // a rejection yields [].
            ncar.common.Util.verifyParameter(country);
            return dataStructureService.getRegionByCountryJson(country);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            return new ArrayNode(JsonNodeFactory.instance);
        }
    }

}
