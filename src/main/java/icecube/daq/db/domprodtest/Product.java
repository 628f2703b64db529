/*
 * Holds the database id shared by DOM and main board products, and offers static shortcuts that
 * create or look up products by delegating to DOMProduct and MainBoardProduct. The id starts at
 * -1, and a subclass sets it once its row has been found or inserted. Overloads that take an int
 * laboratory id first load the Laboratory, which throws if no row has that id.
 */
package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manage component information in IceCube database.
 */
public class Product
{
    /**
     * Database prod_id; it stays -1 until a subclass assigns it.
     */
    private int id;

    /**
     * Package-private, so only classes in this package can extend Product.
     */
    Product()
    {
        id = -1;
    }

    /**
     * The created DOM object is discarded; a caller that needs its id must look it up afterwards,
     * for example through getDOMId with the main board's hardware serial.
     */
    public static final void createMinimalDOM(Statement stmt, int labId,
                                              int techId, int mainBdId,
                                              String tagSerial)
        throws DOMProdTestException, SQLException
    {
        DOMProduct.create(stmt, new Laboratory(stmt, labId),
                          new Technician(stmt, techId), mainBdId, tagSerial);
    }

    public static final void createMinimalDOM(Statement stmt, Laboratory lab,
                                              Technician tech, int mainBdId,
                                              String tagSerial)
        throws DOMProdTestException, SQLException
    {
        DOMProduct.create(stmt, lab, tech, mainBdId, tagSerial);
    }

    /**
     * Creates the main board without a tag serial, after the laboratory has been loaded by its id.
     */
    public static final void createMinimalMainBoard(Statement stmt, int labId,
                                                    String hardSerial)
        throws DOMProdTestException, SQLException
    {
        MainBoardProduct.create(stmt, new Laboratory(stmt, labId), hardSerial);
    }

    public static final void createMinimalMainBoard(Statement stmt, Laboratory lab,
                                                    String hardSerial)
        throws DOMProdTestException, SQLException
    {
        MainBoardProduct.create(stmt, lab, hardSerial);
    }

    public static final void createMinimalMainBoard(Statement stmt, int labId,
                                                    String hardSerial,
                                                    String tagSerial)
        throws DOMProdTestException, SQLException
    {
        MainBoardProduct.create(stmt, new Laboratory(stmt, labId), hardSerial,
                                tagSerial);
    }

    public static final void createMinimalMainBoard(Statement stmt, Laboratory lab,
                                                    String hardSerial,
                                                    String tagSerial)
        throws DOMProdTestException, SQLException
    {
        MainBoardProduct.create(stmt, lab, hardSerial, tagSerial);
    }

    /**
     * Resolves the main board first and then the DOM, so this fails if either one is missing.
     */
    public static final int getDOMId(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        return DOMProduct.getId(stmt, mainBdHardSerial);
    }

    public static final String getDOMTagSerial(Statement stmt,
                                               String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        return DOMProduct.getTagSerial(stmt, mainBdHardSerial);
    }

    public static final int getMainBoardId(Statement stmt, String hardSerial)
        throws DOMProdTestException, SQLException
    {
        return MainBoardProduct.getId(stmt, hardSerial);
    }

    public static final String getMainBoardTagSerial(Statement stmt, String hardSerial)
        throws DOMProdTestException, SQLException
    {
        return MainBoardProduct.getTagSerial(stmt, hardSerial);
    }

    public int getId()
    {
        return id;
    }

    /**
     * Package-private, so only classes in this package can assign the id.
     */
    void setId(int id)
    {
        this.id = id;
    }
}
