package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.domprodtest.Technician;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * STF tests run by this user in the laboratory of this host, and their
 * stored results.
 */
public class STFRun
    extends DOMProdTestDB
{
    /** Parameter type of a whole number. */
    public static final int TYPE_INTEGER = 1;
    /** Parameter type of a real number. */
    public static final int TYPE_REAL = 2;
    /** Parameter type of text. */
    public static final int TYPE_TEXT = 3;
    /** Parameter type of a data set of whole numbers. */
    public static final int TYPE_DATA_SET = 4;

    private Laboratory lab;
    private Technician tech;

    /**
     * Start a run with the database settings file.
     *
     * @throws DOMProdTestException if the laboratory or technician is unknown
     * @throws IOException if the settings cannot be read
     * @throws SQLException if there is a database problem
     */
    public STFRun()
        throws DOMProdTestException, IOException, SQLException
    {
        super();
        load();
    }

    /**
     * Start a run with the given database settings.
     *
     * @param props database settings
     *
     * @throws DOMProdTestException if the laboratory or technician is unknown
     * @throws IOException if the settings cannot be read
     * @throws SQLException if there is a database problem
     */
    public STFRun(Properties props)
        throws DOMProdTestException, IOException, SQLException
    {
        super(props);
        load();
    }

    private void load()
        throws DOMProdTestException, SQLException
    {
        Statement stmt = getStatement();
        try {
            lab = new Laboratory(stmt);
            tech = new Technician(stmt, lab);
        } finally {
            stmt.close();
        }
    }

    /**
     * Get the laboratory of this run.
     *
     * @return laboratory
     */
    public Laboratory getLaboratory()
    {
        return lab;
    }

    /**
     * Get the technician of this run.
     *
     * @return technician
     */
    public Technician getTechnician()
    {
        return tech;
    }

    /**
     * Store an STF result: the test, the DOM (or its main board), this
     * run's laboratory and technician, the temperature, pass or fail and
     * the value of every input and output parameter.
     *
     * @param xml result (an <tt>stf:result</tt> document)
     * @param integratedDom <tt>true</tt> to store it against the DOM,
     *                      <tt>false</tt> against its main board
     * @param temperature temperature of the test
     *
     * @throws DOMProdTestException if the result cannot be read or stored
     */
    public void save(String xml, boolean integratedDom, float temperature)
        throws DOMProdTestException
    {
        Element result;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(
                new InputSource(new StringReader(xml)));
            result = (Element) doc.getElementsByTagName("stf:result").item(0);
        } catch (Exception ex) {
            throw new DOMProdTestException(ex);
        }

        if (result == null) {
            throw new DOMProdTestException("No stf:result in " + xml);
        }

        final Element test = element(result.getFirstChild());
        final Element params = (test == null ? null :
            (Element) test.getElementsByTagName("parameters").item(0));
        if (params == null) {
            throw new DOMProdTestException("No test parameters in " + xml);
        }

        final String mbId = result.getAttribute("mainboardId");
        try {
            Statement stmt = getStatement();
            try {
                final int prodId = (integratedDom ?
                                    Product.getDOMId(stmt, mbId) :
                                    Product.getMainBoardId(stmt, mbId));
                final int resultId =
                    addResult(getTestId(test.getTagName()), prodId,
                              temperature,
                              "true".equals(result.getAttribute("passed")));

                PreparedStatement ins = getConnection().prepareStatement(
                    "insert into STFResultParameter(stf_result_id," +
                    "stf_param_id,value)values(?,?,?)");
                try {
                    for (Element e = element(params.getFirstChild()); e != null;
                         e = element(e.getNextSibling()))
                    {
                        STFParameter param = new STFParameter(
                            "true".equals(e.getAttribute("output")));
                        param.setName(e.getTagName());
                        param.setType(getType(e.getTextContent()));

                        ins.setInt(1, resultId);
                        ins.setInt(2, param.getId(stmt, lab));
                        ins.setString(3, e.getTextContent());
                        ins.executeUpdate();
                    }
                } finally {
                    ins.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }
    }

    /**
     * Insert an STFResult row.
     *
     * @return ID of the new row
     */
    private int addResult(int testId, int prodId, float temperature,
                          boolean passed)
        throws SQLException
    {
        PreparedStatement ins = getConnection().prepareStatement(
            "insert into STFResult(stf_test_id,prod_id,lab_id,tech_id," +
            "temperature,passed,datetime)values(?,?,?,?,?,?,now())",
            Statement.RETURN_GENERATED_KEYS);
        try {
            ins.setInt(1, testId);
            ins.setInt(2, prodId);
            ins.setInt(3, lab.getId());
            ins.setInt(4, tech.getId());
            ins.setFloat(5, temperature);
            ins.setBoolean(6, passed);
            ins.executeUpdate();

            ResultSet rs = ins.getGeneratedKeys();
            try {
                if (!rs.next()) {
                    throw new SQLException("No STFResult ID was returned");
                }
                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            ins.close();
        }
    }

    /**
     * Get the ID of an STF test, adding it if it is not there yet.
     */
    private int getTestId(String name)
        throws SQLException
    {
        Connection conn = getConnection();
        PreparedStatement sel = conn.prepareStatement(
            "select stf_test_id from STFTest where name=?");
        try {
            sel.setString(1, name);
            for (int pass = 0; true; pass++) {
                ResultSet rs = sel.executeQuery();
                try {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                } finally {
                    rs.close();
                }

                if (pass > 0) {
                    throw new SQLException("Cannot add STF test " + name);
                }

                PreparedStatement ins =
                    conn.prepareStatement("insert into STFTest(name)values(?)");
                try {
                    ins.setString(1, name);
                    ins.executeUpdate();
                } finally {
                    ins.close();
                }
            }
        } finally {
            sel.close();
        }
    }

    /**
     * Get the parameter type of a value.
     */
    private static int getType(String val)
    {
        final String trimmed = val.trim();
        if (trimmed.matches("-?[0-9]+")) {
            return TYPE_INTEGER;
        } else if (trimmed.matches("-?[0-9]+(\\s+-?[0-9]+)+")) {
            return TYPE_DATA_SET;
        }

        try {
            Double.parseDouble(trimmed);
            return TYPE_REAL;
        } catch (NumberFormatException nfe) {
            return TYPE_TEXT;
        }
    }

    /**
     * Get the first element at or after a node among its siblings.
     */
    private static Element element(Node node)
    {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }

        return (Element) node;
    }
}
