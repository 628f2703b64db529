/*
 * Each lookup is tried first, and any DOMProdTestException it throws leads to creating the missing
 * laboratory, technician, main board or DOM and then looking it up again. A single Statement from
 * DOMProdTestDB is shared by every call and closed only at the end. The laboratory and technician
 * are set up before the loop because creating a DOM needs both.
 */
import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.domprodtest.Technician;

import java.sql.Statement;

/**
 * Example of the DOM production database library: registers a laboratory
 * for this host and a technician for this user (what STF needs to start),
 * then a main board and its DOM for each main board ID given, and prints
 * what the lookups return.
 *
 * java -cp "target/classes:target/lib/*" example/DatabaseExample.java ID...
 */
public class DatabaseExample
{
    public static void main(String[] args)
        throws Exception
    {
        Statement stmt = new DOMProdTestDB().getStatement();

        Laboratory lab;
        try {
            lab = new Laboratory(stmt);
        } catch (DOMProdTestException dpte) {
            // The new laboratory's ID is used both to register this host as one of its machines
            // and to load it back.
            final int labId = Laboratory.create(stmt, "Example Lab", 'E', 1000,
                                                100000);
            Laboratory.addMachine(stmt, labId, Laboratory.getHostName());
            lab = new Laboratory(stmt, labId);
        }
        System.out.println("Laboratory #" + lab.getId() + " " + lab.getName() +
                           " (IDs " + lab.getMinimumId() + "-" +
                           lab.getMaximumId() + ") for host " +
                           Laboratory.getHostName());

        Technician tech;
        try {
            tech = new Technician(stmt, lab);
        } catch (DOMProdTestException dpte) {
            // The technician is created under this user's name and then loaded again, so tech
            // holds the stored row and its ID.
            Technician.create(stmt, lab, Technician.getUserName());
            tech = new Technician(stmt, lab);
        }
        System.out.println("Technician #" + tech.getId() + " " + tech.getName());

        for (int i = 0; i < args.length; i++) {
            final String mbId = args[i];
            // Failures are caught per main board ID, so one bad ID prints its message and the loop
            // moves on to the next.
            try {
                try {
                    Product.getMainBoardId(stmt, mbId);
                } catch (DOMProdTestException notFound) {
                    Product.createMinimalMainBoard(stmt, lab, mbId);
                }
                try {
                    Product.getDOMId(stmt, mbId);
                } catch (DOMProdTestException notFound) {
                    // The suffix is always four digits, which isDOMSerial requires: hashCode
                    // -12345 gives -12345 % 9000 = -3345, abs 3345, plus 1000 = 4345, so
                    // "EX401P4345".
                    Product.createMinimalDOM(stmt, lab, tech,
                                             Product.getMainBoardId(stmt, mbId),
                                             "EX401P" + (1000 + Math.abs(
                                                 mbId.hashCode() % 9000)));
                }

                System.out.println("Main board " + mbId + ": #" +
                                   Product.getMainBoardId(stmt, mbId) +
                                   " tag " +
                                   Product.getMainBoardTagSerial(stmt, mbId) +
                                   ", in DOM #" + Product.getDOMId(stmt, mbId) +
                                   " tag " +
                                   Product.getDOMTagSerial(stmt, mbId));
            } catch (DOMProdTestException dpte) {
                System.out.println("Main board " + mbId + ": " +
                                   dpte.getMessage());
            }
        }

        stmt.close();
    }
}
