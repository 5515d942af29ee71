/*
 * Sends bodies that break the rules (characters outside Util's allowed set, an excluded model,
 * paths that climb out of the tree, periods with no files) and bodies that depend on defaults or
 * filters. It then checks for the empty, failed or filtered answers the endpoints are expected to
 * give. The same AppConfig context and TestData files as JobsTest are used, and the diff helpers
 * are borrowed from JobsTest.
 */
package ncar.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/**
 * The rules and error paths the jobs rest on.
 */
public class RulesTest extends EndpointTest {

    /**
     * The period is a parameter so a test can name one that has no files.
     */
    private static String plot(String period, String more) {
        return "{'model': 'M1', 'variable': 'tas', 'period': '" + period + "', 'spaceId': 'KEN', 'spatialId': 'ADM0'"
                + more + "}";
    }

    @Test
    public void rejectedParametersGiveAnEmptyAnswer() throws Exception {
        // "<" and ">" are outside the allowed set, so a list job answers with an empty list and an
        // object job with an empty object.
        assertEquals("[]", post("/getRcp", "{'model': 'M1', 'variable': '<b>'}").toString());
        // %22 decodes to a double quote.
        assertEquals("[]", post("/getRegionByCountry?country=KEN%22", "").toString());
        assertEquals("{}", post("/getFeatureInfo", "{'filePath': '/a.nc', 'lat': '1', 'lon': '11', 'layer': 'x;y'}")
                .toString());
        // Every character of /etc/passwd is in the allowed set, yet the request is still expected
        // to be refused.
        assertEquals("{}", post("/getFeatureInfo", "{'filePath': '/etc/passwd', 'lat': '1', 'lon': '11'}").toString());
        // "north" also passes the character set but is not a number, and it is expected to be
        // refused.
        assertEquals("{}", post("/getFeatureInfo", "{'filePath': '/a.nc', 'lat': 'north', 'lon': '11'}").toString());
        assertEquals("{}", post("/viewChart", "{'filePath': '/a.nc', 'lat': '1', 'lon': '11', 'title': 'a|b'}")
                .toString());
        // "$" and "&" fall outside the set, including when the "&" sits inside an rcp list.
        assertEquals("{}", post("/getSeasonalChange", plot(TestData.PERIOD, ", 'spaceId': '$KEN'")).toString());
        assertEquals("{}", post("/getBoxPlotData", plot(TestData.PERIOD, ", 'rcp': ['rcp85&']")).toString());
    }

    @Test
    public void excludedModelsAreLeftOut() throws Exception {
        // BAD exists on disk but is on the project's exclude list.
        assertEquals("[]", post("/getRcp", "{'model': 'BAD'}").toString());
        assertEquals("[]", post("/getEnsMember", "{'model': 'BAD', 'rcp': 'rcp45'}").toString());
    }

    @Test
    public void pathsThatClimbOutOfTheTreeGetAnEmptyAnswer() throws Exception {
        // Eight ".." steps take the place of PERIOD so the path climbs above the models folder.
        String climb = "../../../../../../../../r1i1p1";
        assertEquals("{}", post("/getDataUrl", request("'rcp': 'rcp45', 'statistic': 'mean', "
                + "'aggregationPeriod': 'ann'").replace(TestData.PERIOD, climb)).toString());
        JsonNode diff = post("/calculateDiff", JobsTest.diffRequest("rcp45", "ann", "rcp85", "ann")
                .replaceFirst(TestData.PERIOD, climb));
        assertFalse(diff.get("success").asBoolean());
        assertEquals(2, diff.get("originalFiles").size());
    }

    @Test
    public void calculateDiffIsNaNWhereTheSecondFileHasItsFillValue() throws Exception {
        JsonNode answer = post("/calculateDiff", JobsTest.diffRequest("rcp85", "ann", "rcp45", "mar"));
        // Annual rcp85 (40 + c) minus rcp45 March (120 + 2c) gives -80 - c, so the range is
        // -84..-80, and cell 5, the fill of the second file, becomes NaN.
        JobsTest.assertDiffFile(answer.get("path").asText(), -84, -80, new float[] {-80, -81, -82, -83, -84, Float.NaN});
    }

    @Test
    public void plotRequestsWithNoMatchingFileAnswerNoSuccess() throws Exception {
        for (String url : new String[] {"/getSeasonalChange", "/getBoxPlotData", "/getTimeSeriesData",
                "/getObsTimeSeriesData", "/getMonthlyDecennialData", "/getSeasonalCycleObs"}) {
            // No file exists for the period 1900-1901.
            assertEquals(url, "{\"success\":false}", post(url, plot("1900-1901", ", 'statistic': 'mean'")).toString());
        }
    }

    @Test
    public void requestedRcpsAndStatisticsAreHonoured() throws Exception {
        JsonNode box = post("/getBoxPlotData", plot(TestData.PERIOD, ", 'rcp': ['rcp85']"));
        assertEquals("[\"rcp85\"]", box.get("labels").toString());
        assertEquals(1, box.get("boxPlot").size());
        JsonNode series = post("/getTimeSeriesData", plot(TestData.PERIOD, ", 'rcp': ['rcp45'], 'statistics': ['max']"))
                .get("timeSeries");
        assertEquals(1, series.size());
        // A timeseries series is named by its folder id, in which timeseries takes the place of
        // the member.
        assertEquals("M1-regridded-rcp45-timeseries", series.get(0).get("model").asText());
        assertEquals("max", series.get(0).get("statistic").asText());
    }

    @Test
    public void aChartRequestWithNullOriginalFilesIsAnswered() throws Exception {
        JsonNode answer = post("/viewChart", "{'filePath': '" + TestData.nc(root, "M1", "rcp45", "r1i1p1", "mean",
                "tas_avg", "annual") + "', 'lat': '1', 'lon': '11', 'layer': 'tas_avg', 'originalFiles': null}");
        assertTrue(answer.get("success").asBoolean());
    }
}
