/*
 * Builds a DOMProdTestDB from fixed Properties, so tests get an instance without real connection
 * settings.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.IOException;
import java.util.Properties;

/**
 * DOMProdTestDB with settings that reach no database.
 */
public class MockDOMProdTestDB
    extends DOMProdTestDB
{
    public MockDOMProdTestDB()
        throws DOMProdTestException, IOException
    {
        super(fakeProperties());
    }

    /**
     * Settings naming no real driver or database.
     */
    public static Properties fakeProperties()
    {
        // Keys are db.driver, db.url, db.user and db.password; the driver class name and JDBC URL
        // are made up.
        Properties props = new Properties();
        props.setProperty("db.driver", "no.such.Driver");
        props.setProperty("db.url", "jdbc:none:test");
        props.setProperty("db.user", "test");
        props.setProperty("db.password", "");
        return props;
    }
}
