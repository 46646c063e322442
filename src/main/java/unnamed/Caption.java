/*
 * One subtitle cue: text, style, and start and end times.
 */
package unnamed;

public class Caption {
    public String text;
    public CaptionStyle meta;

    public TimeCode start;
    public TimeCode end;

    public Caption() {
        this.text = "";
    }

}
