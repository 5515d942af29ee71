/*
 * Mutable bean for a project: its data path, obs path, name, activity, connections path and a list
 * of excludes. Fields start null except excludes, which starts empty.
 */
package ncar.manager.model;

import java.util.ArrayList;
import java.util.List;

public class Project {
    public Project() {
    }

    private String absolutePath;
    private String obsAbsolutePath;
    private String name;
    private String activity;
    /**
     * Final and without a setter, so entries are changed by mutating the list that getExcludes()
     * returns.
     */
    private final List<String> excludes = new ArrayList<String>();
    private String connectionsPath;

    public String getAbsolutePath() {
        return absolutePath;
    }
    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
    public String getObsAbsolutePath() {
        return obsAbsolutePath;
    }
    public void setObsAbsolutePath(String obsAbsolutePath) {
        this.obsAbsolutePath = obsAbsolutePath;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getActivity() {
        return activity;
    }
    public void setActivity(String activity) {
        this.activity = activity;
    }
    public List<String> getExcludes() {
        return excludes;
    }
    public String getConnectionsPath() {
        return connectionsPath;
    }
    public void setConnectionsPath(String connectionsPath) {
        this.connectionsPath = connectionsPath;
    }
}
