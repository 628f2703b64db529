/*
 * Prepares the shared test environment. It creates a file-based database reached through
 * standin.db.LockingDriver, loads the schema and fills it with a laboratory, a technician and two
 * main boards with their DOMs. It points DOMProdTestDB.PROPERTIES_FILE at the settings so that
 * code that reads that file uses this database. It also starts one DOMStandIn thread per main
 * board on consecutive ports and counts rows.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.domprodtest.Technician;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import standin.dom.DOMStandIn;

/**
 * Database and DOM stand-ins for the STF job tests.
 */
public class StandIns
{
    /** Main boards of the stand-in DOMs. */
    public static final String[] MAINBOARDS = { "0123456789ab", "0a1b2c3d4e5f" };
    /** Sample tests of the DOM stand-in. */
    public static final String TESTS = "stubs/stf-tests";

    /**
     * The start port comes from the clock so that separate runs are less likely to collide. Each
     * startDOMs call moves it on by one block of ports.
     */
    private static int nextPort = 20000 + (int) (System.nanoTime() % 5000);

    /**
     * Creates the schema in a new database stand-in with this host's
     * laboratory, this user's technician and the main boards with their
     * DOMs, and points the settings file at it.
     */
    public static DOMProdTestDB createDatabase()
        throws Exception
    {
        File dir = File.createTempFile("stfdb", "");
        dir.delete();
        dir.mkdir();

        Properties props = new Properties();
        props.setProperty("db.driver", "standin.db.LockingDriver");
        // The URL is passed to HSQLDB with its MySQL syntax mode on and write delay off, so each
        // write reaches the files at once.
        props.setProperty("db.url", "jdbc:standin:file:" + dir + "/db;" +
                          "sql.syntax_mys=true;hsqldb.write_delay=false");
        props.setProperty("db.user", "SA");
        File propFile = new File(dir, "domprodtest.properties");
        FileOutputStream out = new FileOutputStream(propFile);
        props.store(out, null);
        out.close();
        System.setProperty(DOMProdTestDB.PROPERTIES_FILE, propFile.getPath());

        DOMProdTestDB db = new DOMProdTestDB(props);
        Statement stmt = db.getStatement();
        InputStream in =
            StandIns.class.getResourceAsStream("/icecube/daq/db/domprodtest.sql");
        // The "\\A" delimiter reads the whole script as one token. "--" comments are removed up to
        // the end of the line, then the text is split at semicolons, and blank pieces are skipped.
        String[] sql = new Scanner(in).useDelimiter("\\A").next().
            replaceAll("--[^\n]*", "").split(";");
        for (int i = 0; i < sql.length; i++) {
            if (sql[i].trim().length() > 0) {
                stmt.execute(sql[i]);
            }
        }

        final int labId = Laboratory.create(stmt, "Test Lab", 'T', 1000, 9000);
        Laboratory.addMachine(stmt, labId, Laboratory.getHostName());
        Laboratory lab = new Laboratory(stmt, labId);
        Technician.create(stmt, lab, Technician.getUserName());
        Technician tech = new Technician(stmt, lab);
        for (int i = 0; i < MAINBOARDS.length; i++) {
            Product.createMinimalMainBoard(stmt, lab, MAINBOARDS[i]);
            // The DOMs get tag serials "TS401P000" followed by the index, giving TS401P0000 and
            // TS401P0001, which the 'TS%' queries in the tests match.
            Product.createMinimalDOM(stmt, lab, tech,
                                     Product.getMainBoardId(stmt, MAINBOARDS[i]),
                                     "TS401P000" + i);
        }
        stmt.close();
        return db;
    }

    /**
     * Starts a stand-in DOM for each main board, on consecutive ports.
     *
     * @return first port
     */
    public static int startDOMs(int state)
        throws IOException
    {
        while (true) {
            final int base = nextPort;
            // The port block is reserved before any thread is started, so a retry after a failure
            // tries the next block.
            nextPort += MAINBOARDS.length;
            try {
                for (int i = 0; i < MAINBOARDS.length; i++) {
                    Thread thread = new Thread(new DOMStandIn(MAINBOARDS[i],
                                                              base + i, state));
                    thread.setDaemon(true);
                    thread.start();
                }
                // An IOException from a DOMStandIn constructor, taken here as a port already in
                // use, skips this return and the loop moves on to the next block.
                return base;
            } catch (IOException portInUse) {
                // try the next ports
            }
        }
    }

    /**
     * Runs a <tt>select count(*)</tt> query.
     */
    public static int count(DOMProdTestDB db, String query)
        throws Exception
    {
        Statement stmt = db.getStatement();
        ResultSet rs = stmt.executeQuery(query);
        // A count(*) query always yields exactly one row, so the first column of that row is the
        // count.
        rs.next();
        final int num = rs.getInt(1);
        stmt.close();
        return num;
    }
}
