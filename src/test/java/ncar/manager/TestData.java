/*
 * Builds the whole test world on disk before the Spring context reads it. layOut writes
 * projects.json and the country list under config, a netCDF grid for each model, rcp, member and
 * statistic through grid(), and the CSV files behind the plot and connection jobs through text().
 * nc() is the single rule for map-file paths, shared by grid() and by the tests that compare
 * paths.
 */
package ncar.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Lays out settings and data under a root folder, as ../shared/jobs.md describes: model M1 with
 * rcp45 and rcp85, excluded model BAD, observations, a connection file. Grid: latitude 0, 1 and
 * longitude 10, 11, 12; cell c = 3 * lat index + lon index; value = base + 10 * step + c, or
 * base + 10 * step + 2 * c in the files with a fill value.
 */
public final class TestData {

    /**
     * Every folder and file name includes this period.
     */
    public static final String PERIOD = "2040-2069";
    /**
     * This value is written both as the _FillValue attribute and into cell 5 of the files that use
     * a fill value.
     */
    public static final float FILL = -9999f;

    private TestData() {
    }

    public static void layOut(File root) throws Exception {
        String r = root.getAbsolutePath() + "/";
        // statsPath is where diff files land, activity act appears in the file names, and BAD is
        // excluded from the model list.
        text(r + "config/projects.json", "{\"threddsWmsUrl\": \"http://localhost:8081/wms/\","
                + " \"threddsNcssUrl\": \"http://localhost:8081/ncss/\","
                + " \"threddsStatsWmsUrl\": \"http://localhost:8081/stats/\", \"statsPath\": \"" + r + "stats/\","
                + " \"projects\": [{\"name\": \"p\", \"path\": \"" + r + "models\", \"obsPath\": \"" + r + "obs\","
                + " \"activity\": \"act\", \"exclude\": [\"BAD\"], \"connectionsPath\": \"" + r + "connections/\"}]}");
        // Three countries fall into two regions, and Ghana is the only one in WAF.
        text(r + "config/countryISOcodes.json", "[" + country("Kenya", "KEN", "EAF") + ","
                + country("Ghana", "GHA", "WAF") + "," + country("Ethiopia", "ETH", "EAF") + "]");
        // This is the folder named by statsPath, created empty.
        new File(r + "stats").mkdirs();
        // the fill value sits at lat index 1, lon index 2 of rcp45
        grid(r, "M1", "rcp45", "r1i1p1", "mean", "tas_avg", "monthly", 12, 100, true);
        // The bases are picked so cell 4 reads apart: min 50, median 60, mean 100 and max 200 give
        // 54, 64, 108 and 204.
        grid(r, "M1", "rcp45", "r1i1p1", "mean", "tas_avg", "annual", 1, 100, true);
        grid(r, "M1", "rcp45", "r1i1p1", "min", "tas_min", "annual", 1, 50, false);
        grid(r, "M1", "rcp45", "r1i1p1", "median", "tas_med", "annual", 1, 60, false);
        grid(r, "M1", "rcp45", "r1i1p1", "max", "tas_max", "annual", 1, 200, false);
        // Base 40 gives 40 + c, the subtrahend used in the diff tests.
        grid(r, "M1", "rcp85", "r1i1p1", "mean", "tas_avg", "annual", 1, 40, false);
        // A second member and a second model give the listing jobs more than one entry to return.
        grid(r, "M1", "rcp45", "r2i1p1", "mean", "tas_avg", "annual", 1, 0, false);
        grid(r, "M2", "rcp26", "r1i1p1", "mean", "tas_avg", "annual", 1, 0, false);
        grid(r, "BAD", "rcp45", "r1i1p1", "mean", "tas_avg", "annual", 1, 0, false);
        // With a null rcp, nc() puts this grid under obs with the observation id.
        grid(r, "cru-ts4.04", null, "climatology", "mean", "tas_clim", "monthly", 12, 0, false);

        // The headers put the unit after an underscore, as in _degC.
        String months = "id,Jan_degC,Feb_degC,Mar_degC,Apr_degC,May_degC,Jun_degC,Jul_degC,Aug_degC,Sep_degC,"
                + "Oct_degC,Nov_degC,Dec_degC\n";
        String m = "/tas/mean/monthly/tas_avg/" + PERIOD + "/seasonal_ADM0.csv";
        // The GHA row comes before KEN, so the row has to be found by its id, and -999 stands in
        // December.
        text(r + "models/M1-regridded-rcp45-r1i1p1" + m, months + "GHA,9,9,9,9,9,9,9,9,9,9,9,9\n"
                + "KEN,1,2,3,4,5,6,7,8,9,10,11,-999\n");
        text(r + "models/M1-regridded-rcp85-r1i1p1" + m, months + "KEN,2,3,4,5,6,7,8,9,10,11,12,13\n");
        for (String rcp : Arrays.asList("rcp45", "rcp85")) {
            String b = r + "models/M1-regridded-" + rcp + "-";
            // The shift tells the rcp85 rows apart: the box min and the first timeseries year are
            // 1 instead of 0.
            int shift = rcp.equals("rcp45") ? 0 : 1;
            text(b + "boxplot/tas/mean/annual/tas_box/" + PERIOD + "/box_ADM0.csv",
                    "id,min_degC,q1_degC,median_degC,q3_degC,max_degC\nKEN," + shift + ",1,2,3,4\n");
            for (String stat : Arrays.asList("mean", "max")) {
                // The second year holds the length of the statistic name, mean 4 and max 3, so
                // each series can be told apart.
                text(b + "timeseries/tas/" + stat + "/annual/tas_ts/" + PERIOD + "/ts_ADM0.csv",
                        "id,2000_degC,2001_degC\nKEN," + shift + "," + stat.length() + "\n");
            }
        }
        String obs = r + "obs/cru-ts4.04-";
        String header = "id,2000_degC,2001_degC\n";
        text(obs + "timeseries/tas/mean/annual/tas_ts/" + PERIOD + "/smooth_tas_ADM0.csv", header + "KEN,1.5,2.5\n");
        text(obs + "timeseries/tas/mean/annual/tas_ts/" + PERIOD + "/tas_ADM0.csv", header + "KEN,1,3\n");
        // months.substring(3) drops "id,", so the header becomes id,start,end,Jan_degC and so on;
        // KEN has two decades and a non-numeric Dec.
        text(obs + "heatplot/tas/mean/monthly/tas_hp/" + PERIOD + "/hp_ADM0.csv",
                "id,start,end," + months.substring(3) + "KEN,1991,2000,1,2,3,4,5,6,7,8,9,10,11,x\n"
                        + "GHA,1991,2000,0,0,0,0,0,0,0,0,0,0,0,0\nKEN,2001,2010,2,2,2,2,2,2,2,2,2,2,2,2\n");
        text(obs + "climatology/tas/mean/monthly/tas_clim/" + PERIOD + "/clim_ADM0.csv",
                months + "KEN,20,21,22,23,24,25,26,27,28,29,30,-999\n");
        // The first line is a comment, and the column names carry their units in brackets.
        text(r + "connections/C1.csv", "# a comment\nx,count[n],fraction_domestic[1]\n2000,5,0.5\n2001,7,0.25\n");
    }

    /** The path of a map file, as getDataUrl builds it; with no rcp, one of the observations. */
    public static String nc(File root, String model, String rcp, String member, String stat, String layer,
                            String agg) {
        // Model ids have the form model-regridded-rcp-member, and observation ids have the form
        // model-member.
        String id = rcp == null ? model + "-" + member : model + "-regridded-" + rcp + "-" + member;
        return root.getAbsolutePath() + (rcp == null ? "/obs/" : "/models/") + id + "/tas/" + stat + "/" + agg + "/"
                + layer + "/" + PERIOD + "/" + layer + "_act_" + agg + "_" + id + "_" + PERIOD + ".nc";
    }

    private static String country(String name, String code, String region) {
        return "{\"country_name\": \"" + name + "\", \"country_code\": \"" + code + "\", \"region_code\": \""
                + region + "\", \"region_name\": \"Region " + region + "\"}";
    }

    private static void text(String path, String content) throws IOException {
        // Files.write does not create folders, so the parent folders are made first.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void grid(String r, String model, String rcp, String member, String stat, String layer,
                             String agg, int steps, float base, boolean withFill) throws Exception {
        String path = nc(new File(r), model, rcp, member, stat, layer, agg);
        new File(path).getParentFile().mkdirs();
        // Writes a classic NetCDF-3 file.
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path);
        Dimension t = w.addDimension(null, "time", steps);
        Dimension y = w.addDimension(null, "latitude", 2);
        Dimension x = w.addDimension(null, "longitude", 3);
        Variable time = w.addVariable(null, "time", DataType.DOUBLE, "time");
        time.addAttribute(new Attribute("units", "days since 2000-01-01"));
        time.addAttribute(new Attribute("calendar", "standard"));
        Variable lat = w.addVariable(null, "latitude", DataType.FLOAT, "latitude");
        lat.addAttribute(new Attribute("units", "degrees_north"));
        Variable lon = w.addVariable(null, "longitude", DataType.FLOAT, "longitude");
        lon.addAttribute(new Attribute("units", "degrees_east"));
        // The dimension order time, latitude, longitude makes the flat index s * 6 + 3 * lat index
        // + lon index.
        Variable v = w.addVariable(null, layer, DataType.FLOAT, Arrays.asList(t, y, x));
        v.addAttribute(new Attribute("units", "degC"));
        v.addAttribute(new Attribute("_FillValue", FILL));
        v.addAttribute(new Attribute("valid_min", -1000f));
        v.addAttribute(new Attribute("valid_max", 1000f));
        v.addAttribute(new Attribute("VarName", "tas"));
        // create() ends define mode; data can be written only after it.
        w.create();
        double[] days = new double[steps];
        float[] values = new float[steps * 6];
        for (int s = 0; s < steps; s++) {
            // mid-month days of the year 2000: 15 (Jan 16), 45 (Feb 15), 75 (Mar 16) ...
            days[s] = 15 + 30 * s;
            for (int c = 0; c < 6; c++) {
                // For example, in a fill file step 2, cell 4 is 100 + 20 + 8 = 128, and cell 5 is
                // FILL at every step.
                values[s * 6 + c] = withFill && c == 5 ? FILL : base + 10 * s + (withFill ? 2 * c : c);
            }
        }
        w.write(time, Array.factory(days));
        w.write(lat, Array.factory(new float[] {0, 1}));
        w.write(lon, Array.factory(new float[] {10, 11, 12}));
        // The flat values are reshaped to steps by 2 by 3 in the same order they were filled in.
        w.write(v, Array.factory(DataType.FLOAT, new int[] {steps, 2, 3}, values));
        w.close();
    }
}
