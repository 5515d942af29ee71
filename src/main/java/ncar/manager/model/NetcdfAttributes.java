/*
 * Metadata gathered for one map layer: its geographic extent, valid value range, title, units,
 * time, the file it comes from and the variable name.
 */
package ncar.manager.model;

import ucar.unidata.geoloc.LatLonRect;

public class NetcdfAttributes {
    /**
     * A latitude/longitude rectangle from the NetCDF library, giving the area the layer covers.
     */
    private LatLonRect boundingBox;
    /**
     * The types are boxed Float rather than float, so null can stand for a range the file does not
     * give.
     */
    private Float validMin;
    private Float validMax;
    private String title;
    private String units;
    /**
     * The time is kept as text, not as a date object.
     */
    private String time;
    private String fileName;
    private String layer;

    public LatLonRect getBoundingBox() {
        return boundingBox;
    }
    public void setBoundingBox(LatLonRect boundingBox) {
        this.boundingBox = boundingBox;
    }
    public void setValidMin(Float validMin) {
        this.validMin = validMin;
    }
    public void setValidMax(Float validMax) {
        this.validMax = validMax;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getUnits() {
        return units;
    }
    public void setUnits(String units) {
        this.units = units;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getLayer() {
        return layer;
    }
    public void setLayer(String layer) {
        this.layer = layer;
    }
}
