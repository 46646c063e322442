/*
 * One PAT entry pairing a program number with a 13-bit PID.
 */
package unnamed;

class ProgramEntry {

    public int pid;
    public int index;
    public int programNumber;

    public boolean isProgramEntry() {
        return programNumber != 0;
    }

}
