package unnamed;

/**
 * One storage plan offering as CloudPlanClient reads it from the server: label is the plan id,
 * start and end the effective and expiry dates, updated the storage it allows, value the offering
 * code and extra its name.
 */
public class CloudMetadata {
    public String label;
    public long start;
    public long end;
    public long updated;
    public String value;
    public String extra;

    @Override
    public String toString() {
        return "CloudMetadata{label=" + label + ", start=" + start + ", end=" + end + ", storage=" + updated
                + ", code=" + value + ", name=" + extra + "}";
    }
}
