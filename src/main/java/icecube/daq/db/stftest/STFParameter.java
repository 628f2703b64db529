package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * An input or output parameter of an STF test, as stored in the
 * STFParameter table.
 */
public class STFParameter
{
    private boolean isOutput;
    private String name;
    private String description;
    private int type = -1;
    private String defaultValue;
    private String minValue;
    private String maxValue;

    /**
     * Create a parameter.
     *
     * @param isOutput <tt>true</tt> for an output parameter
     */
    public STFParameter(boolean isOutput)
    {
        this.isOutput = isOutput;
    }

    /**
     * Get the database ID of this parameter, adding it to the database if
     * it is not there yet.
     *
     * @param stmt SQL statement
     * @param lab laboratory whose ID range a new parameter takes
     *
     * @return parameter ID
     *
     * @throws DOMProdTestException if the name or type is not set
     * @throws SQLException if there is a database problem
     */
    public int getId(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("STF parameter name is not set");
        }

        if (type == -1) {
            throw new DOMProdTestException("Type of STF parameter '" + name +
                                           "' is not set");
        }

        final String outVal = (isOutput ? "1" : "0");

        final String qStr = "select stf_param_id from STFParameter where" +
            " name=" + DOMProdTestUtil.quoteString(name) +
            " and stf_paramtype_id=" + type +
            " and is_output=" + outVal +
            " and default_value" + matchValue(defaultValue) +
            " and min_value" + matchValue(minValue) +
            " and max_value" + matchValue(maxValue);

        final int id = DOMProdTestUtil.getId(stmt, qStr);
        if (id != -1) {
            return id;
        }

        String[] cols = new String[] { "name", "description",
                                       "stf_paramtype_id", "is_output",
                                       "default_value", "min_value",
                                       "max_value" };
        Object[] vals = new Object[] { name, description, new Integer(type),
                                       new Integer(outVal), defaultValue,
                                       minValue, maxValue };

        return DOMProdTestUtil.addId(stmt, "STFParameter", "stf_param_id",
                                     cols, vals, lab.getMinimumId(),
                                     lab.getMaximumId());
    }

    /**
     * SQL condition matching a column value.
     */
    private static String matchValue(String val)
    {
        if (val == null) {
            return " is null";
        }

        return "=" + DOMProdTestUtil.quoteString(val);
    }

    /**
     * Get the default value.
     *
     * @return default value
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Get the description.
     *
     * @return description, or an empty string if there is none
     */
    public String getDescription()
    {
        return (description == null ? "" : description);
    }

    /**
     * Get the maximum value.
     *
     * @return maximum value
     */
    public String getMaxValue()
    {
        return maxValue;
    }

    /**
     * Get the minimum value.
     *
     * @return minimum value
     */
    public String getMinValue()
    {
        return minValue;
    }

    /**
     * Get the name.
     *
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the parameter type ID.
     *
     * @return type ID (-1 if not set)
     */
    public int getType()
    {
        return type;
    }

    /**
     * Is this an output parameter?
     *
     * @return <tt>true</tt> if it is
     */
    public boolean isOutput()
    {
        return isOutput;
    }

    /**
     * Set the default value.
     *
     * @param val default value
     */
    public void setDefaultValue(String val)
    {
        defaultValue = val;
    }

    /**
     * Set the description.
     *
     * @param val description
     */
    public void setDescription(String val)
    {
        description = val;
    }

    /**
     * Set the maximum value.
     *
     * @param val maximum value
     */
    public void setMaxValue(String val)
    {
        maxValue = val;
    }

    /**
     * Set the minimum value.
     *
     * @param val minimum value
     */
    public void setMinValue(String val)
    {
        minValue = val;
    }

    /**
     * Set the name.
     *
     * @param val name
     */
    public void setName(String val)
    {
        name = val;
    }

    /**
     * Set the parameter type ID.
     *
     * @param val type ID
     */
    public void setType(int val)
    {
        type = val;
    }
}
