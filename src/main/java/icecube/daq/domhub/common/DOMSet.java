package icecube.daq.domhub.common;

/**
 * A set of DOMs, kept by name in the DOMSetTable.
 */
public class DOMSet
{
}
