/*
 * Four restart states kept as an enum, starting with None.
 */
package unnamed;

enum RestartState {
    None,
    DoRestart,
    DoRestartWithResume,
    RestartedOnce
}
