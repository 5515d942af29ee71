/*
 * Reads gridded NetCDF files through netCDF-Java to describe a variable, to subtract two variables
 * into a new file, and to sample values at a latitude and longitude. Month abbreviations select
 * time steps in different ways. For files with several steps, the difference and point-sampling
 * code use the month's position (0 for "jan") directly as the time index. The attribute reader
 * instead decodes each time value and picks the first step that falls in that month.
 * createDifferenceFile checks and subtracts two grids, passes the result to createNetcdfFile to
 * write a one-step file, and takes the bounding box from the first input.
 */
package ncar.manager.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ncar.manager.model.NetcdfAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.Index3D;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.dt.GridCoordSystem;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.time.Calendar;
import ucar.nc2.time.CalendarDate;
import ucar.nc2.time.CalendarDateFormatter;
import ucar.nc2.time.CalendarDateUnit;
import ucar.nc2.time.CalendarPeriod;

/**
 * Apart from getDataUsingLatLon, all members are static; the only shared state is the constant
 * lists and the logger.
 */
public class Util {

    public static final String TITLE = "title";

    public static final String UNITS = "units";

    /**
     * A month's position here is its number minus one; indexOf gives -1 for null or unknown text,
     * and several methods use the position directly as a time index.
     */
    public static final List<String> monthlyAbbv = Arrays.asList("jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec");


    /**
     * Capitalised labels in the same order as monthlyAbbv.
     */
    public static final String[] MONTHS_TITLES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"};

    private static final String VALID_MIN = "valid_min";

    private static final String VALID_MAX = "valid_max";

    private static final String LATITUDE = "latitude";

    private static final String LONGITUDE = "longitude";

    private static final String CANT_FIND_VARIABLE_S_IN_FILE_S = "Can't find Variable %s in file %s";

    private final static String FILL_VALUE = "_FillValue";

    private static final String TIME = "time";

    private static final Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * Opens the file twice: as a NetcdfFile for attributes and time values, and as a GridDataset
     * only for its bounding box. An unknown layer is logged, but the time is still resolved and
     * the partly filled object is returned.
     */
    public static NetcdfAttributes getNetcdfVariableAttributes(String filename, String layerName, String aggregationPeriod) {
        NetcdfFile ncfile = null;
        GridDataset gds = null;
        NetcdfAttributes netcdfVariableAttributes = new NetcdfAttributes();
        try {
            ncfile = NetcdfFile.open(filename);
            gds = GridDataset.open(filename);
            netcdfVariableAttributes.setBoundingBox(gds.getBoundingBox());
            Variable variable = ncfile.findVariable(layerName);
            if (variable == null) {
                log.error(String.format(CANT_FIND_VARIABLE_S_IN_FILE_S, layerName, filename));
            } else {
                List<Attribute> attributes = variable.getAttributes();
                Iterator<Attribute> iterator = attributes.iterator();
                Attribute validMinAttr = null;
                Attribute validMaxAttr = null;
                Attribute titleAttr = null;
                Attribute unitsAttr = null;
                // Names are matched by substring, so "valid_min_x" also counts, and a later match
                // of the same kind overwrites an earlier one; the else-if order gives valid_min
                // priority over valid_max, title and units.
                while (iterator.hasNext()) {
                    Attribute attribute = iterator.next();
                    if (attribute.getFullName().contains(VALID_MIN)) {
                        validMinAttr = attribute;
                    } else if (attribute.getFullName().contains(VALID_MAX)) {
                        validMaxAttr = attribute;
                    } else if (attribute.getFullName().contains(TITLE) || attribute.getFullName().contains("long_name")) {
                        titleAttr = attribute;
                    } else if (attribute.getFullName().contains(UNITS)) {
                        unitsAttr = attribute;
                    }
                }
                // The cast requires the attribute to hold a float value.
                if (validMinAttr != null) {
                    netcdfVariableAttributes.setValidMin((Float) validMinAttr.getNumericValue());
                }
                if (validMaxAttr != null) {
                    netcdfVariableAttributes.setValidMax((Float) validMaxAttr.getNumericValue());
                }
                if (titleAttr != null) {
                    netcdfVariableAttributes.setTitle(titleAttr.getStringValue());
                }
                if (unitsAttr != null) {
                    netcdfVariableAttributes.setUnits(unitsAttr.getStringValue());
                }
            }
            // Time metadata: a units string such as "days since ..." and a CF calendar name;
            // without a calendar attribute the 365_day (noleap) calendar is used.
            Variable time = ncfile.findVariable(Util.TIME);

            List<Attribute> attributes = time.getAttributes();
            String units = "";
            String calendar = "365_day";
            Iterator<Attribute> iterator = attributes.iterator();
            while (iterator.hasNext()) {
                Attribute attribute = iterator.next();
                if (attribute.getFullName().contains(UNITS)) {
                    units = attribute.getStringValue();
                }
                if (attribute.getFullName().contains("calendar")) {
                    calendar = attribute.getStringValue();
                }
            }
            // Both CF spellings of each calendar map to the same netCDF-Java calendar; any
            // unlisted name falls back to Calendar.none.
            Calendar cal;
            switch (calendar) {
                case "365_day":
                case "noleap":
                    cal = Calendar.noleap;
                    break;
                case "gregorian":
                case "standard":
                    cal = Calendar.gregorian;
                    break;
                case "julian":
                    cal = Calendar.julian;
                    break;
                case "all_leap":
                case "366_day":
                    cal = Calendar.all_leap;
                    break;
                case "uniform30day":
                case "360_day":
                    cal = Calendar.uniform30day;
                    break;
                default:
                    cal = Calendar.none;
            }
            CalendarDateUnit cdu = CalendarDateUnit.withCalendar(cal, units);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // The index is -1 for a null or unrecognised period; then no decoded month can match,
            // and the time stays unset for multi-step files.
            int aggPeriodIndex = monthlyAbbv.indexOf(aggregationPeriod);
            Array data = time.read();
            int size = time.getDimension(0).getLength();
            // With one step, the period is ignored. Otherwise each value is decoded and its
            // two-digit month is turned into a 0-based index: a step in March formats as "03",
            // gives 2, and matches "mar". The first matching step wins.
            if (size != 1) {
                for (int i = 0; i < size; i++) {
                    CalendarDate calendarDate = cdu.makeCalendarDate(data.getFloat(i));
                    int month = Integer.parseInt(new CalendarDateFormatter("MM").toString(calendarDate)) - 1;
                    if (month == aggPeriodIndex) {
                        // The conversion uses UTC, so the date does not shift with the JVM's
                        // default zone.
                        LocalDate localDate = Instant.ofEpochMilli(calendarDate.getMillis()).atZone(ZoneId.of("UTC")).toLocalDate();
                        netcdfVariableAttributes.setTime(localDate.format(formatter));
                        break;
                    }
                }
            } else {
                CalendarDate calendarDate = cdu.makeCalendarDate(data.getFloat(0));
                LocalDate localDate = Instant.ofEpochMilli(calendarDate.getMillis()).atZone(ZoneId.of("UTC")).toLocalDate();
                netcdfVariableAttributes.setTime(localDate.format(formatter));
            }
        } catch (IOException ioe) {
            // Only IOException is caught; the attributes gathered so far are still returned.
            log.error(String.format("Error reading file %s", filename));
        } finally {
            // Each handle is closed in its own try, so a failure closing one does not stop the
            // other from closing.
            if (null != ncfile) {
                try {
                    ncfile.close();
                } catch (IOException ioe) {
                    log.error(ioe.getMessage());
                }
            }
            if (null != gds) {
                try {
                    gds.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
        return netcdfVariableAttributes;
    }

    /**
     * This calculates the difference between two netcdf files Variables and
     * writes the results into a new netcdf file. Both Variables must have
     * matching latitude and longitude dimensions.
     *
     * @param filePath1   path to the first FILE
     * @param layerName1  layer name for the first originalVar
     * @param aggPeriod1  month abbreviation selecting the time step when the
     *                    first file has more than one time step
     * @param filePath2   path to the second FILE
     * @param layerName2  layer name for the second originalVar
     * @param aggPeriod2  month abbreviation selecting the time step when the
     *                    second file has more than one time step
     * @param filePath    path where the new NetCDF file will be stored
     * @return NetCDFAttributes
     */
    public static NetcdfAttributes createDifferenceFile(String filePath1, String layerName1, String aggPeriod1, String filePath2,
                                                        String layerName2, String aggPeriod2, String filePath) {
        // Start of the elapsed-time measurement logged at the end.
        Instant start = Instant.now();
        // If any step below throws, this empty object is returned, with no file name and no
        // bounds.
        NetcdfAttributes netcdfAttributes = new NetcdfAttributes();
        NetcdfFile dataFile1 = null, dataFile2 = null;
        GridDataset gds = null;
        try {
            // open both files
            dataFile1 = NetcdfFile.open(filePath1, null);
            dataFile2 = NetcdfFile.open(filePath2, null);

            // get original Variables and their dimensions
            Variable varFromFile1 = dataFile1.findVariable(layerName1);
            if (varFromFile1 == null) {
                throw new Exception("Can't read originalVar " + layerName1 + " from file " + filePath1);
            }
            Variable varFromFile2 = dataFile2.findVariable(layerName2);
            if (varFromFile2 == null) {
                throw new Exception("Can't read originalVar " + layerName2 + " from file " + filePath2);
            }

            // Each lookup gives NaN when the attribute is absent. A NaN fill or missing value
            // still works with Float.compare, which treats NaN as equal to NaN, so NaN cells count
            // as invalid; a NaN bound turns that bound check off.
            float fillVal1 = getNumericAttribute(varFromFile1, FILL_VALUE);
            float fillVal2 = getNumericAttribute(varFromFile2, FILL_VALUE);
            
            float missingVal1 = getNumericAttribute(varFromFile1, "missing_value");
            float missingVal2 = getNumericAttribute(varFromFile2, "missing_value");

            float validMax1 = getNumericAttribute(varFromFile1, VALID_MAX);
            float validMax2 = getNumericAttribute(varFromFile2, VALID_MAX);
            float validMin1 = getNumericAttribute(varFromFile1, VALID_MIN);
            float validMin2 = getNumericAttribute(varFromFile2, VALID_MIN);

            // read the entire arrays and then compute time index in case we
            // have more than 1 time value
            ArrayFloat.D3 var1Values = (ArrayFloat.D3) varFromFile1.read();
            // The casts require both variables to be three-dimensional float arrays, each read
            // whole into memory; cells are later addressed as (time, lat, lon).
            ArrayFloat.D3 var2Values = (ArrayFloat.D3) varFromFile2.read();

            List<Dimension> var1Dimensions = varFromFile1.getDimensions();
            List<Dimension> var2Dimensions = varFromFile2.getDimensions();
            // Only the number of dimensions is compared here; the sizes are matched by name below.
            if (var1Dimensions.size() != var2Dimensions.size()) {
                throw new Exception("Variables " + layerName1 + " and " + layerName2 + " have different dimensions");
            }

            // find the latitude and longitude sizes by dimension name
            int latLength1 = -1, lonLength1 = -1;
            int latLength2 = -1, lonLength2 = -1;
            // resultArr is indexed [lat][lon].
            for (Dimension dimension : var1Dimensions) {
                if (dimension.getShortName().equals(LATITUDE)) {
                    latLength1 = dimension.getLength();
                } else if (dimension.getShortName().equals(LONGITUDE)) {
                    lonLength1 = dimension.getLength();
                }
            }
            for (Dimension dimension : var2Dimensions) {
                if (dimension.getShortName().equals(LATITUDE)) {
                    latLength2 = dimension.getLength();
                } else if (dimension.getShortName().equals(LONGITUDE)) {
                    lonLength2 = dimension.getLength();
                }
            }

            // Lengths stay -1 when no dimension is named "latitude" or "longitude". This test
            // therefore requires both names in both files and equal grid shapes, for example
            // 180x360 against 180x360.
            boolean isInitialised = (latLength1 > 0 && lonLength1 > 0 && latLength2 > 0 && lonLength2 > 0);
            if (!isInitialised || (latLength1 != latLength2 || lonLength1 != lonLength2)) {
                throw new Exception("Variables " + layerName1 + " and " + layerName2 + " don't have correct dimensions");
            }

            float[][] resultArr = new float[latLength1][lonLength1];

            // get the time index in case the time dimension has more than 1
            // value
            int index1;
            // Dimension 0 is taken as time. A single-step variable uses step 0 whatever the period
            // says; otherwise the month position is the step, so "mar" reads step 2.
            if (var1Dimensions.get(0).getLength() == 1) {
                index1 = 0;
            } else {
                index1 = monthlyAbbv.indexOf(aggPeriod1);
            }
            int index2;
            if (var2Dimensions.get(0).getLength() == 1) {
                index2 = 0;
            } else {
                index2 = monthlyAbbv.indexOf(aggPeriod2);
            }

            // Worked cell: values 5.0 and 3.0, both unequal to their fill and missing values and
            // within any bounds, give 2.0; if either value equals its fill value, the cell becomes
            // NaN.
            for (int i = 0; i < latLength1; i++) {
                for (int j = 0; j < lonLength1; j++) {
                    // The checks short-circuit in this order: fill value, missing value, lower
                    // bound, upper bound.
                    boolean isValid1 = Float.compare(var1Values.get(index1, i, j), fillVal1) != 0 &&
                            Float.compare(var1Values.get(index1, i, j), missingVal1) != 0 &&
                            (Float.isNaN(validMin1) || Float.compare(var1Values.get(index1, i, j), validMin1) >= 0) &&
                            (Float.isNaN(validMax1) || Float.compare(var1Values.get(index1, i, j), validMax1) <= 0);
                    boolean isValid2 = Float.compare(var2Values.get(index2, i, j), fillVal2) != 0 &&
                            Float.compare(var2Values.get(index2, i, j), missingVal2) != 0 &&
                            (Float.isNaN(validMin2) || Float.compare(var2Values.get(index2, i, j), validMin2) >= 0) &&
                            (Float.isNaN(validMax2) || Float.compare(var2Values.get(index2, i, j), validMax2) <= 0);
                    if (isValid1 && isValid2) {
                        resultArr[i][j] = var1Values.get(index1, i, j) - var2Values.get(index2, i, j);
                    } else {
                        resultArr[i][j] = Float.NaN;
                    }
                }
            }

            // The output copies time, latitude and longitude from the first file only; time is cut
            // to the one step that was used.
            Variable timeVar1 = dataFile1.findVariable(TIME).section(new Section(new int[]{index1}, new int[]{1}));
            // The returned object replaces the empty one; its file name is null when writing
            // failed.
            netcdfAttributes = createNetcdfFile(varFromFile1, timeVar1, dataFile1.findVariable(LATITUDE), dataFile1.findVariable(LONGITUDE), resultArr, filePath);

            // Bounds come from the first input, whose latitude and longitude the output copies.
            gds = GridDataset.open(filePath1);

            netcdfAttributes.setBoundingBox(gds.getBoundingBox());
            Instant end = Instant.now();
            Duration timeElapsed = Duration.between(start, end);
            String message = "Calculate Difference time ( milliseconds ):" + timeElapsed.toMillis();
            log.info(message);
        } catch (Exception e) {
            // Any failure, including the dimension checks above, is logged, and the method returns
            // whatever netcdfAttributes holds at that point.
            log.error(e.toString());
        } finally {
            if (dataFile1 != null) {
                try {
                    dataFile1.close();
                } catch (IOException ioe) {
                    log.error(ioe.toString());
                }
            }
            if (dataFile2 != null) {
                try {
                    dataFile2.close();
                } catch (IOException ioe) {
                    log.error(ioe.toString());
                }
            }
            if (gds != null) {
                try {
                    gds.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
            }
        }
        return netcdfAttributes;
    }

    /**
     * Returns the first attribute whose name contains the given name, as a float, or NaN when none
     * matches. A matching attribute with no numeric value makes floatValue throw
     * NullPointerException; that exception is logged and the result stays NaN.
     */
    private static float getNumericAttribute(Variable variable, String name) {
        float value = Float.NaN;
        try {
            List<Attribute> attributes = variable.getAttributes();
            for (Attribute attribute : attributes) {
                if (attribute.getFullName().contains(name)) {
                    value = attribute.getNumericValue().floatValue();
                    break;
                }
            }
        } catch (NullPointerException ne) {
            log.error(ne.getMessage());
        }
        return value;
    }

    /**
     * Produces display text with the HTML degree entity. replaceAll takes a regex, but these
     * patterns have no special characters, so they match literally.
     */
    private static String formatUnitHtml(String unit) {
        String htmlFormattedUnit = unit;
        // "degrees" is tested before "deg", so "degrees_C" becomes "&deg;_C" and not
        // "&deg;rees_C". Any unit starting with "days", such as "days since 1900-01-01", becomes
        // just "days".
        if (unit.contains("degrees")) {
            htmlFormattedUnit = htmlFormattedUnit.replaceAll("degrees", "&deg;");
        } else if (htmlFormattedUnit.contains("deg")) {
            htmlFormattedUnit = htmlFormattedUnit.replaceAll("deg", "&deg;");
        } else if (htmlFormattedUnit.startsWith("days")) {
            htmlFormattedUnit = "days";
        }
        return htmlFormattedUnit;
    }

    /**
     * This writes a new netcdf file with the result at one time from
     * calculating the difference
     *
     * @param originalVar originalVar
     * @param timeVar     time variable, holding the one time step to write
     * @param latVar      latitude variable
     * @param lonVar      longitude variable
     * @param resultArr   result array
     * @param filePath    directory prefix for the new file
     * @return NetCDFAttributes
     */
    private static NetcdfAttributes createNetcdfFile(
            Variable originalVar,
            Variable timeVar,
            Variable latVar,
            Variable lonVar,
            float[][] resultArr,
            String filePath) {

        NetcdfFileWriter dataFile = null;
        NetcdfAttributes netcdfAttributes = new NetcdfAttributes();
        netcdfAttributes.setValidMax(Float.NaN);
        netcdfAttributes.setValidMin(Float.NaN);
        // The name is the current time in milliseconds plus ".nc". It is appended to filePath with
        // no separator, so "out/" gives "out/<millis>.nc".
        netcdfAttributes.setFileName(System.currentTimeMillis() + ".nc");
        // The layer name is the source's VarName attribute plus "_diff", so "tas" becomes
        // "tas_diff". This runs before the try, so a missing VarName throws to the caller.
        netcdfAttributes.setLayer(originalVar.findAttribute("VarName").getStringValue() + "_diff");
        try {
            // The NetCDF-3 writer starts in define mode: every dimension, variable and attribute
            // must be added before create(), and data can only be written after it.
            dataFile = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, filePath + netcdfAttributes.getFileName());
            // Time is unlimited, so the single step is simply written at time index 0.
            Dimension timeDim = dataFile.addUnlimitedDimension(TIME);
            Dimension latDim = null;
            Dimension lonDim = null;
            List<Dimension> dims = new ArrayList<>();
            dims.add(timeDim);
            // Latitude and longitude sizes are copied by name from the source variable; if either
            // is absent, the later getLength calls throw NullPointerException, which the catch
            // turns into a null file name.
            for (Dimension dimension : originalVar.getDimensions()) {
                if (dimension.getShortName().equals(LATITUDE)) {
                    latDim = dataFile.addDimension(null, LATITUDE, dimension.getLength());
                } else if (dimension.getShortName().equals(LONGITUDE)) {
                    lonDim = dataFile.addDimension(null, LONGITUDE, dimension.getLength());
                }
            }
            // The order time, latitude, longitude matches the (1, lat, lon) data array built
            // below.
            dims.add(latDim);
            dims.add(lonDim);
            // Each coordinate variable uses its own dimension, given by name.
            Variable vlat = dataFile.addVariable(null, LATITUDE, DataType.FLOAT, LATITUDE);
            Variable vlon = dataFile.addVariable(null, LONGITUDE, DataType.FLOAT, LONGITUDE);
            vlat.addAttribute(latVar.findAttribute(UNITS));
            vlon.addAttribute(lonVar.findAttribute(UNITS));
            int[] iDim = new int[]{1, latDim.getLength(), lonDim.getLength()};
            Array data = Array.factory(DataType.FLOAT, iDim);
            Index3D idx = new Index3D(iDim);

            // Min and max skip NaN cells; if every cell is NaN, both stay NaN and are written that
            // way as valid_min and valid_max.
            float max = Float.NaN;
            float min = Float.NaN;
            for (int i = 0; i < latDim.getLength(); i++) {
                for (int j = 0; j < lonDim.getLength(); j++) {
                    idx.set(0, i, j);
                    if (!Float.isNaN(resultArr[i][j])) {
                        if (Float.isNaN(min) || resultArr[i][j] < min) {
                            min = resultArr[i][j];
                        }
                        if (Float.isNaN(max) || resultArr[i][j] > max) {
                            max = resultArr[i][j];
                        }
                    }
                    // NaN cells are still written, so invalid cells stay NaN in the file.
                    data.setFloat(idx, resultArr[i][j]);
                }
            }

            // All source attributes are copied onto the new variable first, and then valid_min and
            // valid_max computed from this result are added.
            List<Attribute> attrs = originalVar.getAttributes();
            Variable vtime = dataFile.addVariable(null, TIME, timeVar.getDataType(), TIME);
            Variable var = dataFile.addVariable(null, netcdfAttributes.getLayer(), DataType.FLOAT, dims);
            attrs.forEach(var::addAttribute);
            attrs = timeVar.getAttributes();
            attrs.forEach(vtime::addAttribute);
            var.addAttribute(new Attribute(VALID_MIN, min));
            var.addAttribute(new Attribute(VALID_MAX, max));
            // Origin (0,0,0) puts the one-step block at the first time index.
            int[] origin = new int[3];
            // Ends define mode; all data writes must come after this call.
            dataFile.create();
            // Coordinate values are read from the first input's variables, which are still open
            // because the caller closes its files only after this method returns.
            dataFile.write(vlat, latVar.read());
            dataFile.write(vlon, lonVar.read());
            dataFile.write(vtime, timeVar.read());
            dataFile.write(var, origin, data);
            // Units come from the attribute copied from the source, turned into display text.
            netcdfAttributes.setUnits(formatUnitHtml(var.findAttribute(UNITS).getStringValue()));
            netcdfAttributes.setValidMax(max);
            netcdfAttributes.setValidMin(min);
        } catch (InvalidRangeException | IOException | NullPointerException e) {
            // A null file name is how callers can tell that writing failed.
            netcdfAttributes.setFileName(null);
            log.error(e.getMessage());
        } finally {
            if (null != dataFile) {
                try {
                    dataFile.close();
                } catch (IOException ioe) {
                    log.error(ioe.toString());
                }
            }
        }
        return netcdfAttributes;
    }

    /**
     * Sample run: reads one field at a point with aggPeriod null, so every time step is sampled,
     * then opens the same file for its bounding box.
     */
    public static void main(String[] args) {
        List<String> field = new ArrayList<>();
        field.add("Rime_Factor_isobaric");
        getDataForFieldsFromFile(field, "/Users/example/Downloads/2015102712.grb", 40f, -100f, null);
        GridDataset gds = null;
        try {
            gds = GridDataset.open("/Users/example/Downloads/2015102712.grb");
            gds.getBoundingBox();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Samples each field at the grid cell that contains the point. The result maps a field name to
     * one value per time step when aggPeriod is null, or to one value for that month otherwise.
     * Fields that are not found, and points outside the grid, are left out. Being static
     * synchronized, calls are serialised on the class.
     */
    public static synchronized Map<String, List<Float>> getDataForFieldsFromFile(List<String> fields, String path, Float lat, Float lon, String aggPeriod) {
        GridDataset gds = null;
        Map<String, List<Float>> result = new HashMap<>();
        try {
            gds = GridDataset.open(path);
            for (String field : fields) {
                GridDatatype grid = gds.findGridDatatype(field);
                if (grid == null) {
                    // As a fallback, the dataset name up to its first underscore is tried as the
                    // grid name; that name, not the requested one, becomes the map key.
                    field = gds.getName().split("_")[0];
                    grid = gds.findGridDatatype(field);
                }
                // A field found under neither name is left out of the result.
                if (grid == null) {
                    continue;
                }
                GridCoordSystem gcs = grid.getCoordinateSystem();
                // Returns x then y; each is -1 when the point falls outside the grid along that
                // axis.
                int[] xy = gcs.findXYindexFromLatLon(lat, lon, null);
                // Check if the Cell is in the bounding box
                if (xy[0] >= 0 && xy[1] >= 0) {
                    List<Float> data = new ArrayList<>();
                    if (aggPeriod != null) {
                        int index;
                        // With a single time step, that step is read whatever aggPeriod says.
                        if (grid.getDimension(0).getLength() == 1) {
                            index = 0;
                        } else {
                            // The month position is the time index, so "dec" reads step 11.
                            index = Util.monthlyAbbv.indexOf(aggPeriod);
                        }
                        // readDataSlice takes time, level, y, x, hence xy[1] before xy[0]; level 0
                        // is always read, and the slice holds one value.
                        data.add(grid.readDataSlice(index, 0, xy[1], xy[0]).getFloat(0));
                    } else {
                        for (int i = 0; i < grid.getDimension(0).getLength(); i++) {
                            data.add(grid.readDataSlice(i, 0, xy[1], xy[0]).getFloat(0));
                        }
                    }
                    // A later field that resolves to the same name overwrites the earlier entry.
                    result.put(field, data);
                }
            }
        } catch (IOException e) {
            log.error(e.toString());
        } finally {
            if (gds != null) {
                try {
                    gds.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
            }
        }
        return result;
    }

    /**
     * A null list gives an empty array; null elements are added as JSON nulls.
     */
    public static JsonNode convertListToJsonArray(List<String> stringList) {
        ArrayNode jsonArray = new ArrayNode(JsonNodeFactory.instance);
        if (stringList != null) {
            stringList.forEach(jsonArray::add);
        }
        return jsonArray;
    }

    /**
     * Always reads time 0 and level 0. Returns null when the layer is missing, the point is outside
     * the grid or the file cannot be read.
     */
    public Float getDataUsingLatLon(String filePath, String layerName, Float lat, Float lon) {
        Float result = null;
        GridDataset gds = null;
        try {
            gds = GridDataset.open(filePath);
            GridDatatype grid = gds.findGridDatatype(layerName);
            if (grid == null) {
                // Returning from inside the try still runs the finally block, so the dataset is
                // closed.
                return null;
            }
            GridCoordSystem gcs = grid.getCoordinateSystem();
            int[] xy = gcs.findXYindexFromLatLon(lat, lon, null);

            // Check if the Cell is in the bounding box
            if (xy[0] >= 0 && xy[1] >= 0) {
                // Arguments are time, level, y, x, so y (xy[1]) comes before x (xy[0]).
                Array data = grid.readDataSlice(0, 0, xy[1], xy[0]);
                result = data.getFloat(0);
            }
        } catch (IOException e) {
            log.error(e.toString());
        } finally {
            if (gds != null) {
                try {
                    gds.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
            }
        }
        return result;
    }
}
