/*
 * Checked exception raised when the configuration content directory cannot be found.
 */
package ncar.manager.util;

public class MissingConfigDir extends Exception {
    
    public MissingConfigDir() {
        super("Can't find configuration content directory.");
    }
}
