/*
 * Pairs a PAT with a PMT as one set of program tables.
 */
package unnamed;

class ProgramTables {

    public PatTable pat;
    public PmtTable pmt;

}
