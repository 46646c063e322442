/*
 * Holds either a string option value with flag left false, or a boolean flag with a null value.
 */
package unnamed;

class OptionValue {
    public boolean flag = false;
    public String value;

    public OptionValue(String value) {
        this.value = value;
    }

    public OptionValue(boolean flag) {
        this.flag = flag;
        this.value = null;
    }
}
