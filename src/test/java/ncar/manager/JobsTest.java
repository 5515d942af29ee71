/*
 * Sends a request to each job endpoint through MockMvc against the files TestData writes, and
 * checks each answer against values worked out from TestData's formulas. Map-file tests mostly
 * read lat 1, lon 11, where the monthly rcp45 file holds 108 + 10 * step, and they rebuild
 * expected paths with TestData.nc. The helpers build the request bodies: the MONTHLY fields, a
 * country plot body, and two-sided diff bodies, which RulesTest reuses along with assertDiffFile.
 */
package ncar.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * One test for each of the 24 jobs. Cell (lat 1, lon 11) is c = 4; see TestData for the values.
 */
public class JobsTest extends EndpointTest {

    /**
     * Together with request(), these fields pick out the March step of the mean rcp45 r1i1p1 tree,
     * which is the monthly file that monthlyFile() names.
     */
    private static final String MONTHLY = "'statistic': 'mean', 'rcp': 'rcp45', 'aggregationPeriod': 'mar'";

    private String monthlyFile() {
        // This must match the path that grid() wrote, so it goes through the same TestData.nc.
        return TestData.nc(root, "M1", "rcp45", "r1i1p1", "mean", "tas_avg", "monthly");
    }

    private String annualFile(String rcp) {
        return TestData.nc(root, "M1", rcp, "r1i1p1", "mean", "tas_avg", "annual");
    }

    private static String plot(String more) {
        // spaceId KEN picks the KEN row, and spatialId ADM0 picks the files named *_ADM0.csv.
        return "{'model': 'M1', 'variable': 'tas', 'period': '" + TestData.PERIOD
                + "', 'spaceId': 'KEN', 'spatialId': 'ADM0'" + more + "}";
    }

    @Test
    public void getModelListsModelNamesWithoutExcluded() throws Exception {
        // BAD is on the project's exclude list and the observations sit under a different path, so
        // only M1 and M2 come back, in name order.
        assertEquals("[\"M1\",\"M2\"]", post("/getModel", "{}").toString());
    }

    @Test
    public void getRcp() throws Exception {
        assertEquals("[\"rcp45\",\"rcp85\"]", post("/getRcp", "{'model': 'M1'}").toString());
    }

    @Test
    public void getEnsMember() throws Exception {
        // Each folder suffix after M1-regridded-rcp45- is listed as a member, so boxplot and
        // timeseries show up next to the two real members, in sorted order.
        assertEquals("[\"boxplot\",\"r1i1p1\",\"r2i1p1\",\"timeseries\"]",
                post("/getEnsMember", "{'model': 'M1', 'rcp': 'rcp45'}").toString());
    }

    @Test
    public void getStatistic() throws Exception {
        // These are the four statistic folders of the r1i1p1 tas tree, sorted by name.
        assertEquals("[\"max\",\"mean\",\"median\",\"min\"]", post("/getStatistic", request("'rcp': 'rcp45'")).toString());
    }

    @Test
    public void getAggregationPeriodGivesAnnThenMonths() throws Exception {
        JsonNode periods = post("/getAggregationPeriod", request("'rcp': 'rcp45', 'statistic': 'mean'"));
        // The list is ann followed by twelve months, so index 3 is mar, after ann, jan and feb.
        assertEquals(13, periods.size());
        assertEquals("ann", periods.get(0).asText());
        assertEquals("mar", periods.get(3).asText());
    }

    @Test
    public void getPeriod() throws Exception {
        assertEquals("[\"2040-2069\"]", post("/getPeriod", request(MONTHLY)).toString());
    }

    @Test
    public void getDataUrlOfMonthlyFileGivesTheMonthsDate() throws Exception {
        JsonNode answer = post("/getDataUrl", request(MONTHLY));
        String url = answer.get("url").asText();
        // The url starts with the WMS base and ends with the activity act followed by the file's
        // path below the models folder.
        assertTrue(url, url.startsWith("http://localhost:8081/wms/"));
        assertTrue(url, url.endsWith("/act/M1-regridded-rcp45-r1i1p1/tas/mean/monthly/tas_avg/2040-2069/"
                + "tas_avg_act_monthly_M1-regridded-rcp45-r1i1p1_2040-2069.nc"));
        assertEquals("tas_avg", answer.get("layer").asText());
        // There is one box per layer, given as min lon, min lat, max lon, max lat of the 10..12 by
        // 0..1 grid.
        assertEquals("[[10.0,0.0,12.0,1.0]]", answer.get("extent").toString());
        // March is day 75 after 2000-01-01: 31 days of January and 29 of leap-year February reach
        // March 1 at day 60, so day 75 is March 16.
        assertEquals("2000-03-16", answer.get("time").asText());
        assertEquals(monthlyFile(), answer.get("path").asText());
        // an observation layer has no rcp
        answer = post("/getDataUrl", "{'model': 'cru-ts4.04', 'ensMember': 'climatology', 'variable': 'tas', "
                + "'statistic': 'mean', 'aggregationPeriod': 'mar', 'period': '" + TestData.PERIOD + "'}");
        // Observation ids leave out -regridded- and the rcp, and the file is read from the obs
        // path.
        assertTrue(answer.get("url").asText().endsWith("/cru-ts4.04-climatology/tas/mean/monthly/tas_clim/2040-2069/"
                + "tas_clim_act_monthly_cru-ts4.04-climatology_2040-2069.nc"));
        assertEquals(TestData.nc(root, "cru-ts4.04", null, "climatology", "mean", "tas_clim", "monthly"),
                answer.get("path").asText());
        assertEquals("2000-03-16", answer.get("time").asText());
    }

    @Test
    public void downloadDataUrlPointsAtNcss() throws Exception {
        JsonNode answer = post("/downloadDataUrl", request(MONTHLY));
        assertTrue(answer.get("url").asText().startsWith("http://localhost:8081/ncss/"));
        assertEquals("tas_avg", answer.get("layer").asText());
        // A download answer is expected to carry an empty extent.
        assertEquals(0, answer.get("extent").size());
    }

    @Test
    public void calculateDiffWritesTheDifferenceWithNaNForFillCells() throws Exception {
        // March of the monthly rcp45 file (120 + 2c, fill at c = 5) minus annual rcp85 (40 + c)
        JsonNode answer = post("/calculateDiff", diffRequest("rcp45", "mar", "rcp85", "ann"));
        assertTrue(answer.get("success").asBoolean());
        assertEquals(monthlyFile(), answer.get("originalFiles").get(0).asText());
        assertEquals("tas_diff", answer.get("layer").asText());
        assertEquals("&deg;C", answer.get("units").asText());
        assertEquals("[10.0,0.0,12.0,1.0]", answer.get("extent").toString());
        String path = answer.get("path").asText();
        // Diff files are written under statsPath, and the url ends with the same file name.
        assertTrue(path.startsWith(root.getAbsolutePath() + "/stats/"));
        assertTrue(answer.get("url").asText().endsWith(path.substring(path.lastIndexOf('/') + 1)));
        // For cells 0..4, (120 + 2c) - (40 + c) = 80 + c; for example, cell 4 gives 128 - 44 = 84,
        // so the valid range is 80..84.
        assertDiffFile(path, 80, 84, new float[] {80, 81, 82, 83, 84, Float.NaN});
        try (NetcdfFile file = NetcdfFile.open(path)) {
            // the March step of the first file
            Array time = file.findVariable("time").read();
            assertEquals(1, time.getSize());
            // 15 + 30 * 2 = 75.
            assertEquals(75, time.getDouble(0), 0);
        }
    }

    static String diffRequest(String rcp1, String agg1, String rcp2, String agg2) {
        // Side 1 fields end in 1 and side 2 fields end in 2; each side names M1, r1i1p1, mean tas
        // and PERIOD.
        return "{" + side("1", rcp1, agg1) + ", " + side("2", rcp2, agg2) + "}";
    }

    private static String side(String n, String rcp, String agg) {
        // %1$s is the side number, %2$s the rcp and %3$s the aggregation period, so side("1",
        // "rcp45", "mar") gives 'modelId1': 'M1', 'rcp1': 'rcp45', and so on up to
        // 'aggregationPeriod1': 'mar'.
        return String.format("'modelId%1$s': 'M1', 'rcp%1$s': '%2$s', 'ensMember%1$s': 'r1i1p1', 'variable%1$s': 'tas', "
                + "'statistic%1$s': 'mean', 'aggregationPeriod%1$s': '%3$s', 'period%1$s': '" + TestData.PERIOD + "'",
                n, rcp, agg);
    }

    static void assertDiffFile(String path, float min, float max, float[] cells) throws Exception {
        try (NetcdfFile file = NetcdfFile.open(path)) {
            Variable diff = file.findVariable("tas_diff");
            // The valid_min and valid_max attributes must hold the range of the non-NaN cells.
            assertEquals(min, diff.findAttribute("valid_min").getNumericValue().floatValue(), 0);
            assertEquals(max, diff.findAttribute("valid_max").getNumericValue().floatValue(), 0);
            Array values = diff.read();
            // The diff has one time step, so flat index c runs over the six cells in
            // latitude-major order, as 3 * lat index + lon index.
            for (int c = 0; c < cells.length; c++) {
                assertEquals(cells[c], values.getFloat(c), 0);
            }
        }
    }

    @Test
    public void getAvailableRegionsSortedByName() throws Exception {
        // Regions come from the region codes in the country list, each named "Region " + code.
        assertEquals("[{\"name\":\"Region EAF\",\"code\":\"EAF\"},{\"name\":\"Region WAF\",\"code\":\"WAF\"}]",
                post("/getAvailableRegions", "").toString());
    }

    @Test
    public void getCountriesByRegionSortedByName() throws Exception {
        assertEquals("[{\"name\":\"Ethiopia\",\"code\":\"ETH\"},{\"name\":\"Kenya\",\"code\":\"KEN\"}]",
                post("/getCountriesByRegion?region=EAF", "").toString());
        // An unknown region gives an empty list rather than an error.
        assertEquals("[]", post("/getCountriesByRegion?region=XXX", "").toString());
    }

    @Test
    public void getRegionByCountry() throws Exception {
        JsonNode answer = post("/getRegionByCountry?country=KEN", "");
        assertEquals("EAF", answer.get("region").asText());
        // The answer lists every country in KEN's region, KEN included, sorted, so Ethiopia comes
        // first.
        assertEquals("Ethiopia", answer.get("countries").get(0).get("name").asText());
        assertEquals(2, answer.get("countries").size());
    }

    @Test
    public void getFeatureInfoReadsTheMonthsStepAndNAOutsideTheGrid() throws Exception {
        String body = "{'filePath': '" + monthlyFile() + "', 'lon': '11', 'layer': 'tas_avg', 'addPeriod': 'mar', ";
        // The March step at cell 4 is 100 + 10 * 2 + 2 * 4 = 128, and lat 50 lies outside the 0..1
        // grid.
        assertEquals(128, post("/getFeatureInfo", body + "'lat': '1'}").get("value").floatValue(), 0);
        assertEquals("N/A", post("/getFeatureInfo", body + "'lat': '50'}").get("value").asText());
        // a layer the file lacks
        String pr = body.replace("'layer': 'tas_avg'", "'layer': 'pr'");
        assertEquals("N/A", post("/getFeatureInfo", pr + "'lat': '1'}").get("value").asText());
    }

    @Test
    public void viewChartGivesOneValuePerTimeStep() throws Exception {
        JsonNode answer = post("/viewChart", "{'filePath': '" + monthlyFile()
                + "', 'lat': '1', 'lon': '11', 'layer': 'tas_avg', 'title': 'Mean tas'}");
        JsonNode series = answer.get("data").get(0);
        assertEquals("Mean tas", series.get("label").asText());
        // There are 12 monthly steps at cell 4, from 108 in January up to 100 + 110 + 8 = 218 in
        // December.
        assertEquals(12, series.get("data").size());
        assertEquals(108, series.get("data").get(0).get("y").floatValue(), 0);
        assertEquals(218, series.get("data").get(11).get("y").floatValue(), 0);
        assertTrue(answer.get("success").asBoolean());
    }

    @Test
    public void viewRadarReadsMinMedianMeanMax() throws Exception {
        JsonNode answer = post("/viewRadar", "{'filePath': '" + annualFile("rcp45")
                + "', 'lat': '1', 'lon': '11', 'layer': 'tas_avg', 'title': 'Radar', 'time': 'jan'}");
        // Cell 4 of the min (base 50), median (60), mean (100 + 2c) and max (200) annual files
        // gives 54, 64, 108 and 204, in that order.
        assertEquals("[54.0,64.0,108.0,204.0]", answer.get("data").get(0).get("data").findValuesAsText("y").toString()
                .replace(" ", ""));
    }

    @Test
    public void viewDifferenceSubtractsTheSecondFile() throws Exception {
        JsonNode answer = post("/viewDifference", "{'originalFiles': ['" + annualFile("rcp45") + "', '"
                + annualFile("rcp85") + "'], 'lat': '0', 'lon': '11', 'layer': 'tas_avg_diff', 'title': 'Diff'}");
        // lat 0, lon 11 is cell 1, so the difference is (100 + 2) - (40 + 1) = 61.
        assertEquals(61, answer.get("data").get(0).get("data").get(0).get("y").floatValue(), 0);
        // a monthly file minus an annual one: each month minus the single step
        answer = post("/viewDifference", "{'originalFiles': ['" + monthlyFile() + "', '" + annualFile("rcp85")
                + "'], 'lat': '1', 'lon': '11', 'layer': 'tas_avg_diff', 'title': 'Diff'}");
        JsonNode data = answer.get("data").get(0).get("data");
        assertEquals(12, data.size());
        // March is index 2: 128 - 44 = 84.
        assertEquals(84, data.get(2).get("y").floatValue(), 0);
    }

    @Test
    public void downloadCsvGivesOneRowPerLayer() throws Exception {
        // This job takes query parameters on a GET instead of a JSON body.
        MockHttpServletResponse response = mvc.perform(get("/downloadCsv").param("filePath", monthlyFile())
                .param("layer", "tas_avg").param("lat", "1").param("lon", "11")).andReturn().getResponse();
        assertEquals("attachment; filename=\"data.csv\"", response.getHeader("Content-Disposition"));
        // A single CSV line: the layer name, then the twelve steps at cell 4.
        assertEquals("tas_avg,108.0,118.0,128.0,138.0,148.0,158.0,168.0,178.0,188.0,198.0,208.0,218.0\n",
                response.getContentAsString());
    }

    @Test
    public void getSeasonalChangeGivesASeriesPerRcpAndMember() throws Exception {
        JsonNode answer = post("/getSeasonalChange", plot(", 'statistic': 'mean'"));
        JsonNode series = answer.get("seasonalChange");
        // Only the two r1i1p1 seasonal files exist, one for each rcp.
        assertEquals(2, series.size());
        assertEquals("M1-regridded-rcp45-r1i1p1", series.get(0).get("model").asText());
        // The rcp45 KEN row starts at 1, and the GHA row above it is skipped.
        assertEquals(1, series.get(0).get("data").get(0).floatValue(), 0);
        // -999 is a missing value
        assertTrue(series.get(0).get("data").get(11).isNull());
        // In the rcp85 row, December is 13.
        assertEquals(13, series.get(1).get("data").get(11).floatValue(), 0);
        assertEquals(12, answer.get("labels").size());
        // The unit comes from the _degC suffix of the month headers.
        assertEquals("degC", answer.get("unit").asText());
        assertEquals("mean", answer.get("statistic").asText());
        // with no statistic, mean is taken
        assertEquals(answer, post("/getSeasonalChange", plot("")));
    }

    @Test
    public void getBoxPlotDataGivesASeriesPerRcp() throws Exception {
        JsonNode answer = post("/getBoxPlotData", plot(""));
        assertEquals("[\"rcp45\",\"rcp85\"]", answer.get("labels").toString());
        // Index 1 is the rcp85 row, which has shift 1 followed by 1, 2, 3, 4.
        assertEquals("[1.0,1.0,2.0,3.0,4.0]", answer.get("boxPlot").get(1).get("data").toString());
    }

    @Test
    public void getTimeSeriesDataGivesASeriesPerRcpAndStatistic() throws Exception {
        JsonNode answer = post("/getTimeSeriesData", plot(""));
        // There are two rcps, each with a mean and a max timeseries file.
        assertEquals(4, answer.get("timeSeries").size());
        assertEquals("max", answer.get("timeSeries").get(0).get("statistic").asText());
        // Index 3 is rcp85 mean, with the shift 1 and then "mean".length() = 4.
        assertEquals("[1.0,4.0]", answer.get("timeSeries").get(3).get("data").toString());
        // The labels are the years that come before _degC in the header.
        assertEquals("[\"2000\",\"2001\"]", answer.get("labels").toString());
    }

    @Test
    public void getObsTimeSeriesDataGivesSmoothedAndNonSmoothed() throws Exception {
        JsonNode answer = post("/getObsTimeSeriesData", plot(""));
        JsonNode series = answer.get("obsTimeSeries");
        assertEquals(2, series.size());
        for (JsonNode s : series) {
            // The order of the two series is not fixed here, so each one is matched by its type.
            assertEquals(s.get("type").asText().equals("smoothed") ? "[1.5,2.5]" : "[1.0,3.0]", s.get("data").toString());
        }
        assertEquals("[\"2000\",\"2001\"]", answer.get("labels").toString());
    }

    @Test
    public void getMonthlyDecennialDataGivesEveryMatchingRow() throws Exception {
        JsonNode answer = post("/getMonthlyDecennialData", plot(""));
        JsonNode rows = answer.get("monthlyDecennial");
        // There are two KEN rows; the GHA row is left out.
        assertEquals(2, rows.size());
        assertEquals("{\"Mar\":3.0}", rows.get(0).get("1991-2000").get(2).toString());
        // The unparseable x in December's column becomes N/A.
        assertEquals("N/A", rows.get(0).get("1991-2000").get(11).get("Dec").asText());
        assertEquals(2, rows.get(1).get("2001-2010").get(0).get("Jan").floatValue(), 0);
        assertEquals("degC", answer.get("unit").asText());
    }

    @Test
    public void getSeasonalCycleObsDefaultsToMean() throws Exception {
        JsonNode answer = post("/getSeasonalCycleObs", plot(""));
        JsonNode values = answer.get("seasonalCycleObs");
        // The KEN climatology starts at 20 in January, and its December value of -999 becomes
        // null.
        assertEquals(20, values.get(0).floatValue(), 0);
        assertTrue(values.get(11).isNull());
        assertEquals("mean", answer.get("statistic").asText());
    }

    @Test
    public void getConnectionDataGivesATracePerColumn() throws Exception {
        JsonNode traces = post("/getConnectionData", "{'connectionId': 'C1'}").get("plot_data");
        // The comment line is skipped, the bracketed units are removed from the names, the x
        // column supplies the x values, and the count trace is placed on axis y2.
        assertEquals("{\"x\":[2000,2001],\"y\":[5.0,7.0],\"type\":\"scatter\",\"name\":\"count\",\"yaxis\":\"y2\"}",
                traces.get(0).toString());
        assertEquals("fraction_domestic", traces.get(1).get("name").asText());
        // No C9.csv exists, so the answer reports no success.
        assertFalse(post("/getConnectionData", "{'connectionId': 'C9'}").get("success").asBoolean());
    }
}
