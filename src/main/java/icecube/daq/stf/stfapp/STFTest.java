/*
 * Holds a test's name, a modified name and a path; the constructor sets all three, and the class
 * itself only reads them back through getters.
 */
package icecube.daq.stf.stfapp;

public class STFTest {
    private String name;
    private String modifiedName;
    private String path;
    
    /**
     * No argument is checked, so nulls are stored and returned as given.
     */
    public STFTest(String name, String modifiedName, String path) {
        this.name = name;
        this.modifiedName = modifiedName;
        this.path = path;
    }
    
    public String getName() {
        return name;
    }
    
    public String getModifiedName() {
        return modifiedName;
    }
    
    public String getPath() {
        return path;
    }
}
