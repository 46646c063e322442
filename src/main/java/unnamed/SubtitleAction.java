/*
 * Kinds of subtitle command, stored in MediaTextCommand.type.
 */
package unnamed;

public enum SubtitleAction {
    LOAD, SHOW, UNLOAD
}
