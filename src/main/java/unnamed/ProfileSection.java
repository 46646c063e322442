/*
 * Two profile sections, each carrying the lowercase label returned by getLabel.
 */
package unnamed;

public enum ProfileSection {
    EVENTS("events"),
    PEOPLE("people");

    private final String label;

    ProfileSection(String l) {
        label = l;
    }

    public String getLabel() {
        return label;
    }
}
