/*
 * Answers climate-data browsing requests by listing directory names under a configured project
 * tree, then turning a chosen selection into file paths, service URLs and JSON replies. The
 * constructor reads the configuration directory once. projects.json supplies the service URLs, the
 * statistics path and the first project's roots and exclusions, and countryISOcodes.json fills a
 * sorted region and country list. The listing methods walk the layout
 * "<model>-regridded-<rcp>-<member>/<variable>/<statistic>/<annual|monthly>/<layer>/<period>", and
 * each level's answer feeds the next request. Observation data, which has no rcp, uses
 * "<model>-<member>" under a separate root. Directory listings and the paths passed to NetCDF
 * reading are checked against their project root before use.
 */
package ncar.manager.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ncar.common.InvalidRequestException;
import ncar.manager.model.CountryIso;
import ncar.manager.model.DataStructureDiffRequest;
import ncar.manager.model.DataStructureRequest;
import ncar.manager.model.NetcdfAttributes;
import ncar.manager.model.Project;
import ncar.manager.model.RegionIso;
import ncar.manager.util.MissingConfigDir;
import ncar.manager.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Every field is filled once by the constructor and only read afterwards, so the lookup methods
 * need no locking among themselves.
 */
@Service
public class DataStructureService {

    private static final Logger log = LoggerFactory.getLogger(DataStructureService.class);

    /**
     * JSON keys, both for reading countryISOcodes.json and for writing the replies built below.
     */
    private static final String EXTENT = "extent";
    private static final String COUNTRY_NAME = "country_name";
    private static final String COUNTRY_CODE = "country_code";
    private static final String REGION_CODE = "region_code";
    private static final String REGION_NAME = "region_name";
    private static final String PATH_SEPARATOR = File.separator;
    /**
     * The leading separator lets these names be appended directly to baseDir.
     */
    private static final String COUNTRY_CODE_FILE_NAME = PATH_SEPARATOR + "countryISOcodes.json";
    private static final String PROJECTS_FILE_NAME = PATH_SEPARATOR + "projects.json";
    private static final String URL = "url";
    private static final String LAYER = "layer";
    private static final String WMS = "wms";
    private static final String TIME = "time";
    private static final String PATH = "path";
    /**
     * Regions, each holding its countries, both sorted by their natural order once loading
     * finishes. The list stays empty if the country file cannot be read.
     */
    private final List<RegionIso> regions = new ArrayList<>();
    private String threddsWmsUrl;
    private String threddsStatsWmsUrl;
    private String threddsNcssUrl;
    /**
     * Directory where difference files are written. It is also prefixed to the returned file name,
     * so the configured value must end with a separator.
     */
    private String statsPath;
    private String baseDir;
    /**
     * Holds only the first entry of the "projects" array. It stays null if projects.json cannot be
     * read, and every method that touches project then fails.
     */
    private Project project;

    /**
     * The order matters: both init methods read baseDir, so initBaseDir must run first. A read or
     * parse failure in either file is only logged and does not stop construction.
     */
    public DataStructureService() throws MissingConfigDir {
        this.initBaseDir();
        initProjects();
        this.initCountryCodes();

    }

    private void initBaseDir() throws MissingConfigDir {

        // If catalina.base is unset, the concatenation yields a path beginning with "null", which
        // normally does not exist, so control falls through to the second property.
        baseDir = System.getProperty("catalina.base") + PATH_SEPARATOR + "content" + PATH_SEPARATOR + "crmeConfig";
        File baseDirFile = new File(baseDir);
        if (!baseDirFile.exists()) {
            // Fallback root used when the servlet-container location is absent. A missing property
            // and a nonexistent directory both end in MissingConfigDir.
            baseDir = System.getProperty("crme.content.root.path");
            if (baseDir == null) {
                MissingConfigDir exception = new MissingConfigDir();
                log.error(exception.getMessage());
                throw exception;
            }
            baseDirFile = new File(baseDir);
            if (!baseDirFile.exists()) {
                MissingConfigDir exception = new MissingConfigDir();
                log.error(exception.getMessage());
                throw exception;
            }
        }
    }

    /**
     * Reads an array of objects with country_name, country_code, region_code and region_name, and
     * groups the countries into RegionIso buckets keyed by region code.
     */
    private void initCountryCodes() {
        try {
            final String jsonStr = new String(Files.readAllBytes(Paths.get(baseDir + COUNTRY_CODE_FILE_NAME)));
            // Jackson's parse errors are IOExceptions, so malformed JSON is caught below like a
            // missing file. A top-level value that is not an array raises ClassCastException,
            // which is not caught.
            final ArrayNode countriesJson = (ArrayNode) new ObjectMapper().readTree(jsonStr);
            for (int i = 0; i < countriesJson.size(); i++) {
                final CountryIso countryIso = new CountryIso();
                final ObjectNode countryJson = (ObjectNode) countriesJson.get(i);
                countryIso.setName(countryJson.get(COUNTRY_NAME).textValue());
                countryIso.setCode(countryJson.get(COUNTRY_CODE).textValue());
                String regionCode = countryJson.get(REGION_CODE).textValue();
                RegionIso regionForCountry = null;
                // Linear search for an existing region. With N regions, each country costs up to N
                // comparisons.
                for (RegionIso regionIso : regions) {
                    if (regionIso.getCode().equals(regionCode)) {
                        regionForCountry = regionIso;
                        break;
                    }
                }
                // The first country seen for a region code supplies the region's name. The
                // region_name on later countries with the same code is ignored.
                if (regionForCountry == null) {
                    regionForCountry = new RegionIso();
                    regionForCountry.setCode(regionCode);
                    regionForCountry.setName(countryJson.get(REGION_NAME).textValue());
                    regions.add(regionForCountry);
                }
                regionForCountry.getCountries().add(countryIso);
            }
            // Sorting happens once, after all insertions, so the lookup methods can return entries
            // in a stable order without sorting again.
            for (RegionIso regionIso : regions) {
                Collections.sort(regionIso.getCountries());
            }
            Collections.sort(regions);

        } catch (IOException e) {
            log.debug(e.getMessage());
            log.error(String.format("Can't read file %s %s", baseDir, COUNTRY_CODE_FILE_NAME));
        }

    }

    /**
     * Jackson's get returns null for an absent key, so the required keys (the four URLs and paths,
     * "projects", and the project's "name", "path" and "activity") raise NullPointerException if
     * missing. Only "obsPath", "exclude" and "connectionsPath" are optional.
     */
    private void initProjects() {
        try {
            final String jsonStr = new String(Files.readAllBytes(Paths.get(baseDir + PROJECTS_FILE_NAME)));
            final ObjectNode projectsJson = (ObjectNode) new ObjectMapper().readTree(jsonStr);
            this.threddsNcssUrl = projectsJson.get("threddsNcssUrl").textValue();
            this.threddsWmsUrl = projectsJson.get("threddsWmsUrl").textValue();
            this.threddsStatsWmsUrl = projectsJson.get("threddsStatsWmsUrl").textValue();
            this.statsPath = projectsJson.get("statsPath").textValue();
            final ArrayNode projectsArr = (ArrayNode) projectsJson.get("projects");
            // Only index 0 is used. Any further projects in the array are ignored.
            final ObjectNode projectJson = (ObjectNode) projectsArr.get(0);
            project = new Project();
            project.setName(projectJson.get("name").textValue());
            project.setAbsolutePath(projectJson.get("path").textValue());
            // Without obsPath the observation root stays unset, and rcp-less requests then have no
            // base directory.
            if (projectJson.has("obsPath")) {
                project.setObsAbsolutePath(projectJson.get("obsPath").textValue());
            }
            project.setActivity(projectJson.get("activity").textValue());
            if (projectJson.get("exclude") != null) {
                addExcluded(project, projectJson);
            }

            if (projectJson.get("connectionsPath") != null) {
                System.out.println("______________________ConnectionsPath=" + projectJson.get("connectionsPath"));
                project.setConnectionsPath(projectJson.get("connectionsPath").textValue());
            } else {
                System.out.println("______________________ConnectionsPath=null");
                System.out.println(baseDir + PROJECTS_FILE_NAME);
            }

        } catch (IOException e) {
            log.debug(e.getMessage());
            log.error(String.format("Can't read file %s %s", baseDir, PROJECTS_FILE_NAME));
        }

    }

    /**
     * Each array element's textValue is added to the project's exclusion substrings. If "exclude"
     * is not an array, the cast fails, the broad catch logs it, and no exclusions are added.
     */
    private void addExcluded(Project project, ObjectNode projectJson) {

        try {
            final ArrayNode excludesJson = (ArrayNode) projectJson.get("exclude");
            final Iterator<JsonNode> iterator = excludesJson.elements();
            while (iterator.hasNext()) {
                final JsonNode exclude = iterator.next();
                // For a non-text element, textValue returns null and that null is added as-is.
                project.getExcludes().add(exclude.textValue());
            }
        } catch (Exception e) {
            log.error("Exclude element has incorrect format");
        }


    }

    public String getThreddsWmsUrl() {
        return threddsWmsUrl;
    }

    public String getThreddsNcssUrl() {
        return threddsNcssUrl;
    }

    /**
     * Builds a fresh array on each call from the already-sorted regions list.
     */
    public JsonNode getAvailableRegionsJson() {
        final ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
        for (RegionIso regionIso : regions) {
            result.add(regionIso.toJson());
        }
        return result;
    }

    /**
     * Stops after the first region whose code matches. An unknown code yields an empty array.
     */
    public JsonNode getCountriesByRegionJson(String regionCode) {
        final ArrayNode result = new ArrayNode(JsonNodeFactory.instance);
        for (RegionIso regionIso : regions) {
            if (!regionIso.getCode().equals(regionCode)) {
                continue;
            }
            for (CountryIso countryIso : regionIso.getCountries()) {
                result.add(countryIso.toJson());
            }
            break;
        }
        return result;
    }

    /**
     * Returns {"countries": [...], "region": code} for the region containing the country code.
     * With no match, the reply is {"countries": []} with no "region" key.
     */
    public JsonNode getRegionByCountryJson(String country) {
        final ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        final ArrayNode countries = result.putArray("countries");
        List<CountryIso> countriesArray = null;
        for (RegionIso regionIso : regions) {
            for (CountryIso countryIso : regionIso.getCountries()) {
                if (countryIso.getCode().equals(country)) {
                    result.put("region", regionIso.getCode());
                    countriesArray = regionIso.getCountries();
                    // The break only leaves the inner loop, so if a code occurs in several
                    // regions, the last match wins for both "region" and the country list.
                    break;
                }
            }
        }
        if (countriesArray != null) {
            for (CountryIso countryIso : countriesArray) {
                countries.add(countryIso.toJson());
            }
        }

        return result;
    }

    /**
     * Lists the distinct ensemble members of one model and rcp. It does this by parsing top-level
     * directory names, after exclusions, as "<model>-regridded-<rcp>-<member>".
     */
    public List<String> getEnsMember(DataStructureRequest request) {
        final List<String> modelIds = getValues("");
        final Set<String> includedModels = getIncludedModels(modelIds);
        final String selectedModelId = request.getModel();
        final String selectedrcp = request.getRcp();
        String currentModelId;
        String currentrcp;
        String ensMember;
        final List<String> uniqueEnsMembers = new ArrayList<>();

        for (String modelId : includedModels) {
            try {
                // Example: "M-regridded-rcp45-r1i1p1" splits into model "M", rcp "rcp45" and
                // member "r1i1p1". A name without "-regridded-" has no element 1, so it throws and
                // is only logged.
                String[] modelComponents = modelId.split("-regridded-");
                currentModelId = modelComponents[0];
                currentrcp = modelComponents[1].split("-")[0];
                // Only the second hyphen-separated token counts. "rcp45-r1-x" gives member "r1".
                ensMember = modelComponents[1].split("-")[1];
                if (currentModelId.equals(selectedModelId)) {
                    if (currentrcp.equals(selectedrcp)) {
                        if (!uniqueEnsMembers.contains(ensMember)) {
                            uniqueEnsMembers.add(ensMember);
                        }
                    }
                }
            } catch (Exception e) {
                log.error(String.format("Can't get ensemble member from the model %s", modelId));
            }
        }
        // The input is a HashSet with no defined order, so this sort is what makes the reply
        // deterministic.
        Collections.sort(uniqueEnsMembers);
        return uniqueEnsMembers;
    }

    /**
     * Plain substring test: the exclusion "CAN" removes every directory name containing "CAN"
     * anywhere.
     */
    private Set<String> getIncludedModels(List<String> modelIds) {
        final Set<String> includedModels = new HashSet<>();
        for (String modelId : modelIds) {
            boolean isIncluded = true;
            for (String exclude : this.project.getExcludes()) {
                if (modelId.contains(exclude)) {
                    isIncluded = false;
                    break;
                }
            }
            if (isIncluded) {
                includedModels.add(modelId);
            }
        }
        return includedModels;
    }


    /**
     * Resolves the layer directory for a selection. For example, model "M", rcp "rcp45", member
     * "e1", variable "tas", statistic "mean" and period "ann" search
     * "M-regridded-rcp45-e1/tas/mean/annual" under the project root. The first subdirectory name
     * in sorted order is returned, or null if there is none.
     */
    public String createLayerName(DataStructureRequest request) {
        final String model = request.getModel();
        final String variable = request.getVariable();
        final String statistic = request.getStatistic();
        final String rcp = request.getRcp();
        final String ensMember = request.getEnsMember();
        String fullModelId;

        // A null rcp marks observation data, whose directory name has no "-regridded-<rcp>" part
        // and which lives under the observation root.
        if (rcp == null) {
            fullModelId = model + "-" + ensMember;
        } else {
            fullModelId = model + "-regridded-" + rcp + "-" + ensMember;
        }


        String aggregationPeriod = this.convertAggPeriod(request.getAggregationPeriod());

        String searchKey = fullModelId +
                PATH_SEPARATOR + variable +
                PATH_SEPARATOR + statistic +
                PATH_SEPARATOR + aggregationPeriod;

        List<String> values;
        if (rcp == null) {
            values = this.getValuesObs(searchKey);
        } else {
            values = this.getValues(searchKey);
        }


        if (!values.isEmpty()) {
            return values.get(0);
        }
        return null;
    }

    /**
     * Maps a request period onto a directory name: null gives "", "ann" gives "annual", and any
     * other value, such as a month abbreviation, gives "monthly".
     */
    private String convertAggPeriod(String aggregationPeriod) {
        String period = "";
        if (aggregationPeriod != null) {
            if ("ann".equals(aggregationPeriod)) {
                period = "annual";
            } else {
                period = "monthly";
            }

        }
        return period;
    }

    /**
     * Example: layer "tas", activity "act", aggregation "ann", model "M", rcp "r1", member "e1",
     * period "p" and extension ".nc" give "tas_act_annual_M-regridded-r1-e1_p.nc". A null rcp, as
     * in createLayerName, leaves out "-regridded-<rcp>".
     */
    private String createFileName(DataStructureRequest request, String layerName, final String extension) {
        return layerName +
                "_" + project.getActivity() +
                "_" + convertAggPeriod(request.getAggregationPeriod()) +
                "_" + request.getModel() +
                (request.getRcp() == null ? "" : "-regridded-" + request.getRcp()) +
                "-" + request.getEnsMember() +
                "_" + request.getPeriod() +
                extension;
    }

    /**
     * The URL path carries the project activity as an extra leading segment, which createFilePath
     * does not include. For example:
     * serviceUrl/act/M-regridded-rcp45-e1/tas/mean/annual/tas/p/fileName.
     */
    private String createUrl(DataStructureRequest threddsRequest, String serviceUrl, String fileName, String layerName) {
        final String modelId = threddsRequest.getModel();
        final String rcp = threddsRequest.getRcp();
        final String ensMember = threddsRequest.getEnsMember();
        String fullModelId = rcp == null ? modelId + "-" + ensMember : modelId + "-regridded-" + rcp + "-" + ensMember;
        final String aggregationPeriod = convertAggPeriod(threddsRequest.getAggregationPeriod());
        return serviceUrl + PATH_SEPARATOR +
                this.project.getActivity() + PATH_SEPARATOR +
                fullModelId + PATH_SEPARATOR +
                threddsRequest.getVariable() + PATH_SEPARATOR +
                threddsRequest.getStatistic() + PATH_SEPARATOR +
                aggregationPeriod + PATH_SEPARATOR +
                layerName + PATH_SEPARATOR +
                threddsRequest.getPeriod() + PATH_SEPARATOR +
                fileName;
    }

    /**
     * Returns the period directory only, without a trailing separator. Callers append the
     * separator and the file name themselves.
     */
    public String createFilePath(DataStructureRequest threddsRequest, String layerName) {
        final String modelId = threddsRequest.getModel();
        final String rcp = threddsRequest.getRcp();
        final String ensMember = threddsRequest.getEnsMember();
        String fullModelId;
        String path;
        if (rcp == null) {
            fullModelId = modelId + "-" + ensMember;
            path = project.getObsAbsolutePath();
        } else {
            fullModelId = modelId + "-regridded-" + rcp + "-" + ensMember;
            path = project.getAbsolutePath();
        }

        final String aggregationPeriod = convertAggPeriod(threddsRequest.getAggregationPeriod());

        return path +
                PATH_SEPARATOR + fullModelId +
                PATH_SEPARATOR + threddsRequest.getVariable() +
                PATH_SEPARATOR + threddsRequest.getStatistic() +
                PATH_SEPARATOR + aggregationPeriod +
                PATH_SEPARATOR + layerName + PATH_SEPARATOR
                + threddsRequest.getPeriod();
    }



    /**
     * Lists period directories under the first layer of a selection. The full model name is always
     * built in regridded form, so a null rcp becomes the literal "null" inside it.
     */
    public JsonNode getPeriod(DataStructureRequest request) {
        ArrayNode jsonArray = new ArrayNode(JsonNodeFactory.instance);

        final String modelId = request.getModel();
        final String baseSeries = request.getVariable();
        final String statistic = request.getStatistic();
        final String rcp = request.getRcp();
        final String ensMember = request.getEnsMember();
        String fullModelId = modelId + "-regridded-" + rcp + "-" + ensMember;

        final String aggregationPeriod = convertAggPeriod(request.getAggregationPeriod());


        String searchKey = fullModelId +
                PATH_SEPARATOR + baseSeries +
                PATH_SEPARATOR + statistic +
                PATH_SEPARATOR + aggregationPeriod;

        // The layer is taken the same way as in createLayerName: the first sorted subdirectory.
        List<String> layerNames = this.getValues(searchKey);
        if (!layerNames.isEmpty()) {
            String layerName = layerNames.get(0);
            searchKey = searchKey +
                    PATH_SEPARATOR + layerName;
            List<String> periods = this.getValues(searchKey);
            periods.forEach(jsonArray::add);
        }
        // An empty reply is still returned; the missing directory is only logged.
        if (jsonArray.size() == 0) {
            final String problemDirectory = project.getAbsolutePath() + searchKey;
            log.error(String.format("Can't list directories in: %s ", problemDirectory));
        }
        return jsonArray;
    }

    /**
     * Returns {} when no layer exists or the file path escapes its root. Otherwise it returns url
     * and layer, plus an extent array that is filled only for WMS service URLs.
     */
    public JsonNode getThreddsUrl(DataStructureRequest request, String serviceUrl) {
        ObjectNode jsonObject = new ObjectNode(JsonNodeFactory.instance);

        final String layerName = createLayerName(request);
        if (layerName != null) {
            final String fileName = createFileName(request, layerName, ".nc");
            final String urlStr = createUrl(request, serviceUrl, fileName, layerName);
            final String filePath = createFilePath(request, layerName) + PATH_SEPARATOR + fileName;
            // The root is chosen by rcp, matching the root createFilePath used, so observation
            // files are checked against the observation root.
            if (!isWithinBase(projectBasePath(request), filePath)) {
                log.error(String.format("Path outside of project directory: %s", filePath));
                return jsonObject;
            }
            jsonObject.put(URL, urlStr);
            jsonObject.put(LAYER, layerName);
            jsonObject.putArray(EXTENT);
            // Substring test on the service URL. Only WMS requests open the NetCDF file to add
            // extent, time and path.
            if (serviceUrl.contains(WMS)) {
                NetcdfAttributes netcdfVariableAttributes = Util.getNetcdfVariableAttributes(filePath, layerName,
                        request.getAggregationPeriod());

                if (netcdfVariableAttributes.getBoundingBox() != null) {
                    ArrayNode extentJson = new ArrayNode(JsonNodeFactory.instance);
                    extentJson.add(netcdfVariableAttributes.getBoundingBox().getLonMin());
                    extentJson.add(netcdfVariableAttributes.getBoundingBox().getLatMin());
                    extentJson.add(netcdfVariableAttributes.getBoundingBox().getLonMax());
                    extentJson.add(netcdfVariableAttributes.getBoundingBox().getLatMax());
                    ((ArrayNode) jsonObject.get(EXTENT)).add(extentJson);
                }
                jsonObject.put(TIME, netcdfVariableAttributes.getTime());
                jsonObject.put(PATH, filePath);
            }



        }
        return jsonObject;
    }



    /**
     * Splits the two-sided diff request into two single requests, resolves each side's layer and
     * file path the same way getThreddsUrl does, and asks Util to write their difference file into
     * statsPath.
     */
    public JsonNode calculateDiff(DataStructureDiffRequest request) {
        final DataStructureRequest threddsRequest1 = new DataStructureRequest();
        threddsRequest1.setAggregationPeriod(request.getAggregationPeriod1());
        threddsRequest1.setPeriod(request.getPeriod1());
        threddsRequest1.setVariable(request.getVariable1());
        threddsRequest1.setStatistic(request.getStatistic1());
        threddsRequest1.setModel(request.getModelId1());
        threddsRequest1.setRcp(request.getRcp1());
        threddsRequest1.setEnsMember(request.getEnsMember1());
        final DataStructureRequest threddsRequest2 = new DataStructureRequest();
        threddsRequest2.setAggregationPeriod(request.getAggregationPeriod2());
        threddsRequest2.setPeriod(request.getPeriod2());
        threddsRequest2.setVariable(request.getVariable2());
        threddsRequest2.setStatistic(request.getStatistic2());
        threddsRequest2.setModel(request.getModelId2());
        threddsRequest2.setRcp(request.getRcp2());
        threddsRequest2.setEnsMember(request.getEnsMember2());

        String layerName2 = createLayerName(threddsRequest2);
        final String fileName2 = createFileName(threddsRequest2, layerName2, ".nc");
        final String filePath2 = createFilePath(threddsRequest2, layerName2) + PATH_SEPARATOR + fileName2;


        ObjectNode jsonObject = new ObjectNode(JsonNodeFactory.instance);
        jsonObject.putArray("originalFiles");
        ArrayNode jsonArray = (ArrayNode) jsonObject.get("originalFiles");
        final String layerName1 = createLayerName(threddsRequest1);
        final String fileName1 = createFileName(threddsRequest1, layerName1, ".nc");
        final String filePath1 = createFilePath(threddsRequest1, layerName1) + PATH_SEPARATOR + fileName1;


        // Both source paths are recorded before the root check, so "originalFiles" appears even in
        // a failure reply.
        jsonArray.add(filePath1);
        jsonArray.add(filePath2);
        if (!isWithinBase(projectBasePath(threddsRequest1), filePath1)
                || !isWithinBase(projectBasePath(threddsRequest2), filePath2)) {
            log.error("Path outside of project directory");
            jsonObject.put("success", false);
            return jsonObject;
        }
        NetcdfAttributes netcdfAttributes = Util.createDifferenceFile(filePath1,
                layerName1,
                request.getAggregationPeriod1(),
                filePath2,
                layerName2,
                request.getAggregationPeriod2(),
                statsPath);

        // A null file name from Util is taken as failure, and the reply then carries only
        // originalFiles and success=false.
        if (netcdfAttributes.getFileName() != null) {
            // Plain concatenation, so threddsStatsWmsUrl must already end with the separator the
            // file name needs.
            jsonObject.put(URL, threddsStatsWmsUrl + netcdfAttributes.getFileName());
            jsonObject.put(LAYER, netcdfAttributes.getLayer());
            jsonObject.put("units", netcdfAttributes.getUnits());
            jsonObject.put(PATH, statsPath + netcdfAttributes.getFileName());

            if (netcdfAttributes.getBoundingBox() != null) {
                jsonObject.putArray(EXTENT);
                ArrayNode extentJson = (ArrayNode) jsonObject.get(EXTENT);
                extentJson.add(netcdfAttributes.getBoundingBox().getLonMin());
                extentJson.add(netcdfAttributes.getBoundingBox().getLatMin());
                extentJson.add(netcdfAttributes.getBoundingBox().getLonMax());
                extentJson.add(netcdfAttributes.getBoundingBox().getLatMax());
            }
            jsonObject.put("success", true);
        } else {
            jsonObject.put("success", false);
        }
        return jsonObject;
    }




    public List<String> getRcp(DataStructureRequest request) {
        List<String> modelIds = getValues("");
        final Set<String> includedModels = getIncludedModels(modelIds);
        final String selectedModelId = request.getModel();

        return getRcpForModel(includedModels, selectedModelId);
    }

    /**
     * Unlike getRcp, this filters by the substring "-<ensMember>" instead of the project
     * exclusions. For example, member "r1" keeps any name containing "-r1", which also matches
     * "-r10".
     */
    public List<String> getRcpForPlots(DataStructureRequest request) {
        List<String> modelIds = getValues("");
        final Set<String> includedModels = new HashSet<>();
        for (String modelId : modelIds) {
            if (modelId.contains("-" + request.getEnsMember())) {
                includedModels.add(modelId);
            }
        }
        final String selectedModelId = request.getModel();

        return getRcpForModel(includedModels, selectedModelId);
    }

    /**
     * Collects the distinct rcp tokens of the selected model and returns them sorted. Names
     * without "-regridded-" are logged and skipped.
     */
    private List<String> getRcpForModel(Set<String> includedModels, String selectedModelId) {
        String currentModelId;
        String rcp;
        final List<String> uniqueRcps = new ArrayList<>();

        for (String modelId : includedModels) {
            try {
                String[] modelComponents = modelId.split("-regridded-");
                currentModelId = modelComponents[0];
                rcp = modelComponents[1].split("-")[0];
                if (currentModelId.equals(selectedModelId)) {
                    if (!uniqueRcps.contains(rcp)) {
                        uniqueRcps.add(rcp);
                    }
                }
            } catch (Exception e) {
                log.error(String.format("Can't get rcp from the model %s", modelId));
            }
        }
        Collections.sort(uniqueRcps);
        return uniqueRcps;
    }



    /**
     * Lists the names of subdirectories under the project root joined with searchKey, sorted. An
     * empty key lists the root itself. A missing or unreadable directory is logged and gives an
     * empty list.
     */
    private List<String> getValues(final String searchKey) {

        final List<String> finalItems = new ArrayList<>();
        final Path dir = FileSystems.getDefault().getPath(project.getAbsolutePath(), searchKey);
        // Rejects keys whose "..", once normalized, would leave the project root. For example,
        // "../x" resolves outside the root and returns an empty list.
        if (!isWithinBase(project.getAbsolutePath(), dir.toString())) {
            log.error(String.format("Path outside of project directory: %s", searchKey));
            return finalItems;
        }
        // The filter keeps directories only, so plain files at that level never appear as choices.
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(dir, path -> path.toFile().isDirectory())) {
            directories.forEach((k) -> {
                finalItems.add(k.toFile().getName());
            });
            Collections.sort(finalItems);
        } catch (IOException e) {
            log.error(e.getMessage());
        }

        return finalItems;
    }

    /**
     * Same as getValues, but rooted at the observation path, for selections without an rcp.
     */
    private List<String> getValuesObs(final String searchKey) {

        final List<String> finalItems = new ArrayList<>();
        final Path dir = FileSystems.getDefault().getPath(project.getObsAbsolutePath(), searchKey);
        if (!isWithinBase(project.getObsAbsolutePath(), dir.toString())) {
            log.error(String.format("Path outside of project directory: %s", searchKey));
            return finalItems;
        }
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(dir, path -> path.toFile().isDirectory())) {
            directories.forEach((k) -> {
                finalItems.add(k.toFile().getName());
            });
            Collections.sort(finalItems);
        } catch (IOException e) {
            log.error(e.getMessage());
        }

        return finalItems;
    }

    /**
     * Lists the statistic directories for a model, rcp, member and variable. The regridded form is
     * always used.
     */
    public List<String> getStatistic(DataStructureRequest request) {

        final String model = request.getModel();
        final String variable = request.getVariable();
        final String rcp = request.getRcp();
        final String ensMember = request.getEnsMember();
        final String fullModel = model + "-regridded-" + rcp + "-" + ensMember;

        String searchKey = fullModel + PATH_SEPARATOR + variable;

        return getValues(searchKey);
    }

    /**
     * Converts the aggregation directories into request codes: "annual" becomes "ann", "monthly"
     * expands to every entry of Util.monthlyAbbv, and other names are dropped. Because the listing
     * is sorted, "ann" precedes the months when both exist.
     */
    public JsonNode getAggregationPeriod(DataStructureRequest request) {
        ArrayNode jsonArray = new ArrayNode(JsonNodeFactory.instance);

        final String modelId = request.getModel();
        final String baseSeries = request.getVariable();
        final String statistic = request.getStatistic();
        final String rcp = request.getRcp();
        final String ensMember = request.getEnsMember();

        String fullModelId = modelId + "-regridded-" + rcp + "-" + ensMember;
        String searchKey = fullModelId + PATH_SEPARATOR + baseSeries + PATH_SEPARATOR + statistic;

        List<String> periods = this.getValues(searchKey);

        List<String> periodUnordered = new ArrayList<>();
        for (String period : periods) {
            if (period.equals("annual")) {
                periodUnordered.add("ann");
            } else if (period.equals("monthly")) {
                periodUnordered.addAll(Util.monthlyAbbv);
            }
        }

        periodUnordered.forEach(jsonArray::add);
        if (jsonArray.size() == 0) {
            log.error(String.format("Can't get aggregation period for %s", searchKey));
        }
        return jsonArray;
    }




    /**
     * Returns the sorted distinct model names: the text before "-regridded-", or the whole name
     * when that marker is absent. Names matching an exclusion are skipped.
     */
    public JsonNode getModel() {
        List<String> modelIds = getValues("");
        final List<String> uniqueModels = new ArrayList<>();

        for (String modelId : modelIds) {
            try {
                boolean isIncluded = true;
                for (String exclude : this.project.getExcludes()) {
                    if (modelId.contains(exclude)) {
                        isIncluded = false;
                        break;
                    }
                }
                String name = modelId.split("-regridded-")[0];
                if ((isIncluded) && (!uniqueModels.contains(name))) {
                    uniqueModels.add(name);
                }
            } catch (Exception e) {
                log.error(String.format("Can't add model %s", modelId));
            }
        }
        Collections.sort(uniqueModels);
        ArrayNode jsonArray = new ArrayNode(JsonNodeFactory.instance);
        uniqueModels.forEach(jsonArray::add);
        return jsonArray;
    }

    /**
     * Passes every request field, rcp included, to the shared parameter check. The first field it
     * rejects ends the check with InvalidRequestException.
     */
    public void verifyRequest(final DataStructureRequest request) throws InvalidRequestException {
        ncar.common.Util.verifyParameter(request.getAggregationPeriod());
        ncar.common.Util.verifyParameter(request.getPeriod());
        ncar.common.Util.verifyParameter(request.getVariable());
        ncar.common.Util.verifyParameter(request.getStatistic());
        ncar.common.Util.verifyParameter(request.getModel());
        ncar.common.Util.verifyParameter(request.getRcp());
        ncar.common.Util.verifyParameter(request.getEnsMember());
    }

    /**
     * Checks both sides of a diff request in the same field order as the single-request version.
     */
    public void verifyRequest(final DataStructureDiffRequest request) throws InvalidRequestException {
        ncar.common.Util.verifyParameter(request.getAggregationPeriod1());
        ncar.common.Util.verifyParameter(request.getPeriod1());
        ncar.common.Util.verifyParameter(request.getVariable1());
        ncar.common.Util.verifyParameter(request.getStatistic1());
        ncar.common.Util.verifyParameter(request.getModelId1());
        ncar.common.Util.verifyParameter(request.getRcp1());
        ncar.common.Util.verifyParameter(request.getEnsMember1());
        ncar.common.Util.verifyParameter(request.getAggregationPeriod2());
        ncar.common.Util.verifyParameter(request.getPeriod2());
        ncar.common.Util.verifyParameter(request.getVariable2());
        ncar.common.Util.verifyParameter(request.getStatistic2());
        ncar.common.Util.verifyParameter(request.getModelId2());
        ncar.common.Util.verifyParameter(request.getRcp2());
        ncar.common.Util.verifyParameter(request.getEnsMember2());
    }

    /**
     * Fixed observation layout joined with "/" regardless of platform. Variable "tas" and period
     * "p" give "<obsRoot>/cru-ts4.04-timeseries/tas/mean/annual/timeseries-tas-annual-mean/p/".
     */
    public String createObsTimeseriesPath(DataStructureRequest dataStructureRequest) {
        return project.getObsAbsolutePath() + "/cru-ts4.04-timeseries/" + dataStructureRequest.getVariable() + "/mean/annual/timeseries-" + dataStructureRequest.getVariable() + "-annual-mean/" + dataStructureRequest.getPeriod() + "/";
    }

    public String getConnectionsPath() {
        return this.project.getConnectionsPath();
    }

    /**
     * The same rcp test used by createLayerName and createFilePath, so the check compares a path
     * against the root it was built from.
     */
    private String projectBasePath(DataStructureRequest request) {
        return request.getRcp() == null ? project.getObsAbsolutePath() : project.getAbsolutePath();
    }

    /**
     * Null for either argument counts as outside. Normalization is lexical, folding "." and ".."
     * before the comparison.
     */
    private static boolean isWithinBase(String base, String target) {
        if (base == null || target == null) {
            return false;
        }
        final Path basePath = Paths.get(base).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/data/proj2/x" is not inside
        // "/data/proj", while "/data/proj/../other" normalizes to "/data/other" and is rejected.
        return Paths.get(target).toAbsolutePath().normalize().startsWith(basePath);
    }
}
