/*
 * Keeps one shared registry, created on first getInstance, that maps DOMSet names to DOMSet
 * objects. Hashtable synchronizes each single call, but a containsDOMSet followed by getDOMSet is
 * not atomic.
 */
package icecube.daq.domhub.core;

import icecube.daq.domhub.common.DOMSet;

import java.util.Hashtable;
import java.util.Set;

/**
 * This is a singleton that can be used by servers to keep track of
 * DOMSets for a specific runset
 *
 */
public class DOMSetTable
  {
    private static DOMSetTable ourInstance;
    private Hashtable dSetTable = new Hashtable(64);

    public synchronized static DOMSetTable getInstance()
      {
        if (ourInstance == null)
          {
            ourInstance = new DOMSetTable();
          }
        return ourInstance;
      }

    private DOMSetTable()
      {
      }

    public void addDOMSet(String domSetName, DOMSet dSet)
      {
        // Replaces any set stored under the same name; a null name or set throws
        // NullPointerException.
        dSetTable.put(domSetName, dSet);
      }

    public void removeDOMSet(String dSetName)
      {
        dSetTable.remove(dSetName);
      }

    public DOMSet getDOMSet(String dSetName)
      {
        return (DOMSet) dSetTable.get(dSetName);
      }

    public boolean containsDOMSet(String dSetName)
      {
        return dSetTable.containsKey(dSetName);
      }

    public Set getDOMSetNames()
      {
        // A live view: later adds and removes show through it.
        return dSetTable.keySet();
      }
  }
