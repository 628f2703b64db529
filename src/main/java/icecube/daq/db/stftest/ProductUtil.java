package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Product;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Main board and DOM lookups and entries for the STF application, done in
 * the laboratory and by the technician of an STF run.
 */
public class ProductUtil
{
    private STFRun run;

    /**
     * Create the utility for a run.
     *
     * @param run STF run
     */
    public ProductUtil(STFRun run)
    {
        this.run = run;
    }

    /**
     * Add a DOM holding a known main board.
     *
     * @param mbHardSerial main board hardware serial number
     * @param domTagSerial DOM tag serial number
     *
     * @throws DOMProdTestException if the main board is unknown, the DOM
     *                              exists or the tag serial is bad
     * @throws SQLException if there is a database problem
     */
    public void addDOM(String mbHardSerial, String domTagSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            MainBoardProduct mbProd = new MainBoardProduct(stmt, mbHardSerial);

            boolean exists;
            try {
                new DOMProduct(stmt, mbProd);
                exists = true;
            } catch (DOMProdTestException dpte) {
                exists = false;
            }

            if (exists) {
                throw new DOMProdTestException("DOM " + domTagSerial +
                                               " already exists in database");
            }

            Product.createMinimalDOM(stmt, run.getLaboratory(),
                                     run.getTechnician(), mbProd.getId(),
                                     domTagSerial);
        } finally {
            stmt.close();
        }
    }

    /**
     * Add a main board.
     *
     * @param mbHardSerial main board hardware serial number
     * @param mbTagSerial main board tag serial number
     *
     * @throws DOMProdTestException if the main board exists or the hardware
     *                              serial is bad
     * @throws SQLException if there is a database problem
     */
    public void addMainboard(String mbHardSerial, String mbTagSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            if (isMainboard(stmt, mbHardSerial)) {
                throw new DOMProdTestException("Mainboard " + mbHardSerial +
                                               " already exists in database");
            }

            Product.createMinimalMainBoard(stmt, run.getLaboratory(),
                                           mbHardSerial, mbTagSerial);
        } finally {
            stmt.close();
        }
    }

    /**
     * Get the tag serial number of the DOM holding a main board.
     *
     * @param mbHardSerial main board hardware serial number
     *
     * @return DOM tag serial, or the hardware serial if there is no DOM
     */
    public String getDOMTagSerial(String mbHardSerial)
    {
        try {
            Statement stmt = run.getStatement();
            try {
                return DOMProduct.getTagSerial(stmt, mbHardSerial);
            } finally {
                stmt.close();
            }
        } catch (Exception ex) {
            return mbHardSerial;
        }
    }

    /**
     * Get the tag serial number of a main board.
     *
     * @param mbHardSerial main board hardware serial number
     *
     * @return tag serial, or the hardware serial if the board is unknown
     */
    public String getMainboardTagSerial(String mbHardSerial)
    {
        try {
            Statement stmt = run.getStatement();
            try {
                return MainBoardProduct.getTagSerial(stmt, mbHardSerial);
            } finally {
                stmt.close();
            }
        } catch (Exception ex) {
            return mbHardSerial;
        }
    }

    /**
     * Is there a DOM holding this main board?
     *
     * @param mbHardSerial main board hardware serial number
     *
     * @return <tt>true</tt> if there is
     *
     * @throws SQLException if there is a database problem
     */
    public boolean verifyDOMId(String mbHardSerial)
        throws SQLException
    {
        Statement stmt = run.getStatement();
        try {
            new DOMProduct(stmt, mbHardSerial);
            return true;
        } catch (DOMProdTestException dpte) {
            return false;
        } finally {
            stmt.close();
        }
    }

    /**
     * Is this main board in the database?
     *
     * @param mbHardSerial main board hardware serial number
     *
     * @return <tt>true</tt> if it is
     *
     * @throws SQLException if there is a database problem
     */
    public boolean verifyMainboardId(String mbHardSerial)
        throws SQLException
    {
        Statement stmt = run.getStatement();
        try {
            return isMainboard(stmt, mbHardSerial);
        } finally {
            stmt.close();
        }
    }

    private static boolean isMainboard(Statement stmt, String mbHardSerial)
        throws SQLException
    {
        try {
            new MainBoardProduct(stmt, mbHardSerial);
            return true;
        } catch (DOMProdTestException dpte) {
            return false;
        }
    }
}
