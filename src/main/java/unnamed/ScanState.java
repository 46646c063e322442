/*
 * Carries partial tag matches and the last edts position between segments.
 */
package unnamed;

class ScanState {
    int edtsMatched = 0;
    int mdatMatched = 0;
    long offset = 0;
}
