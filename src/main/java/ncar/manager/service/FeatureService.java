/*
 * Serves point lookups of field data from files. getFeatureInfo passes fields, file path,
 * coordinates and addPeriod to Util.getDataForFieldsFromFile. createJsonForFeatureInfo turns the
 * resulting field-to-values map into a JSON object with a single "value" key. verifyRequest checks
 * a FilePathRequest's path, coordinates and text parameters, throwing InvalidRequestException with
 * the rejected value. The service holds no state.
 */
package ncar.manager.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import ncar.common.InvalidRequestException;
import ncar.manager.model.FilePathRequest;
import ncar.manager.util.Util;

import org.springframework.stereotype.Service;

@Service
public class FeatureService {
    public JsonNode createJsonForFeatureInfo(Map<String, List<Float>> fieldToData) {
        ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        // An empty map yields {"value":"N/A"}.
        if (fieldToData.isEmpty()) {
            result.put("value", "N/A");
        }
        else {
            // Every entry writes the same "value" key, so only the entry visited last survives;
            // e.g. {a:[1.5], b:[]} gives 1.5 or "N/A" depending on map iteration order.
            for (Map.Entry<String, List<Float>> entry : fieldToData.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    result.put("value", "N/A");
                }
                else {
                    result.put("value", entry.getValue().get(0));
                }
            }
        }

        return result;
    }


    public Map<String, List<Float>> getFeatureInfo(List<String> fields, String filePath, Float lat, Float lon, String addPeriod) {
        return Util.getDataForFieldsFromFile(fields, filePath, lat, lon, addPeriod);
    }
    
    public void verifyRequest(FilePathRequest request) throws InvalidRequestException {
        
        // The suffix check is case-sensitive, so "x.NC" is rejected.
        if (!request.getFilePath().endsWith(".nc")) {
            throw new InvalidRequestException(request.getFilePath());
        }
        
        try {
            // The parsed number is discarded; parsing only proves the text is numeric.
            Double.parseDouble(request.getLat());
        }
        catch (NumberFormatException e) {
           throw new InvalidRequestException(request.getLat());
        }
       
        try {
            Double.parseDouble(request.getLon());
        }
        catch (NumberFormatException e) {
            throw new InvalidRequestException(request.getLon());
        }
        
        ncar.common.Util.verifyParameter(request.getTitle());
        ncar.common.Util.verifyParameter(request.getLayer());
        ncar.common.Util.verifyParameter(request.getTime());
        ncar.common.Util.verifyParameter(request.getAddPeriod());

        List<String> files = request.getOriginalFiles();
        // A null file list is accepted and skipped.
        if (files != null) {
            for (String file : files) {
                ncar.common.Util.verifyParameter(file);
            }
        }
        
    }
    
    
}
