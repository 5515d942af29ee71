/*
 * Serves point lookups from a data file. A validated JSON request names a file, a latitude and
 * longitude, a layer and an added period. FeatureService verifies it, reads the values through
 * getFeatureInfo for that single layer, and turns the result into JSON with
 * createJsonForFeatureInfo. A rejected request is logged and answered with an empty JSON object.
 */
package ncar.manager.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import ncar.common.InvalidRequestException;
import ncar.manager.model.FilePathRequest;
import ncar.manager.service.FeatureService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Controller
@EnableWebMvc
public class FeatureController {

    static final Logger logger = Logger.getLogger(FeatureController.class);

    @Autowired
    private FeatureService featureService;

    @CrossOrigin
    @RequestMapping(method = {RequestMethod.POST, RequestMethod.OPTIONS}, value = "/getFeatureInfo", consumes = "application/json", produces = "application/json")
    public @ResponseBody
    JsonNode getFeatureInfo(@RequestBody @Valid FilePathRequest input) {
        try {
            featureService.verifyRequest(input);
            String filePath = input.getFilePath();
            String lat = input.getLat();
            String lon = input.getLon();
            String layer = input.getLayer();
            String addPeriod = input.getAddPeriod();
            // The service takes a list of field names, but here the list holds only the requested
            // layer.
            List<String> fields = new ArrayList<String>();
            fields.add(layer);
            // lat and lon arrive as strings, so "40.5" becomes 40.5f. A non-numeric value throws
            // NumberFormatException, which is not an InvalidRequestException and so is not caught
            // here.
            Map<String, List<Float>> fieldToData = featureService.getFeatureInfo(fields, filePath, Float.valueOf(lat),
                    Float.valueOf(lon), addPeriod);
            return featureService.createJsonForFeatureInfo(fieldToData);
        } catch (InvalidRequestException e) {
            logger.error(e.getMessage());
            // Unlike the DataStructureController endpoints, a rejection here yields an empty
            // object {} rather than [].
            return new ObjectNode(JsonNodeFactory.instance);
        }
    }

}
