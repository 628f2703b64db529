/*
 * Reads DOMHub settings from a temporary properties file and checks typed values, switches and
 * defaults, and that the config is one shared instance. It also checks that the DOMSetTable
 * singleton adds, lists and removes a DOMSet by name.
 */
package icecube.daq.domhub.core;

import icecube.daq.domhub.common.DOMSet;

import java.io.File;
import java.io.FileWriter;

import junit.framework.TestCase;

/**
 * DOMHub settings from a properties file, and the DOMSet registry.
 */
public class DHConfigTest
    extends TestCase
{
    public DHConfigTest(String name)
    {
        super(name);
    }

    public void testPropertiesFile()
        throws Exception
    {
        File file = File.createTempFile("dhconfig", ".properties");
        FileWriter out = new FileWriter(file);
        out.write("mode=sim\nstartServerPort=6000\nuseDomServ=yes\n" +
                  "useDOMReservation=true\n");
        out.close();

        DHConfig config = DHConfig.getInstance(file.getPath());
        assertEquals("sim", config.getMode());
        assertEquals(6000, config.getStartServerPort());
        // The file sets useDomServ to "yes", which is not "true", so the switch stays off.
        assertFalse("Only \"true\" turns a switch on", config.getUseDomServ());
        assertTrue(config.isUseDOMReservation());
        // tcalibPeriod is not in the file, so it keeps its default of 10.
        assertEquals("Unset values keep their defaults", 10,
                     config.getTcalibPeriod());
        // The no-argument getInstance returns the instance that was already loaded from the file.
        assertSame(config, DHConfig.getInstance());
    }

    public void testDOMSetTable()
    {
        DOMSetTable table = DOMSetTable.getInstance();
        DOMSet set = new DOMSet();
        table.addDOMSet("run1", set);
        assertSame(set, table.getDOMSet("run1"));
        assertTrue(table.getDOMSetNames().contains("run1"));
        // After removal, both containsDOMSet and getDOMSet must report the name as absent.
        table.removeDOMSet("run1");
        assertFalse(table.containsDOMSet("run1"));
        assertNull(table.getDOMSet("run1"));
    }
}
