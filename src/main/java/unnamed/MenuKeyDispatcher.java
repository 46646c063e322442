package unnamed;

/**
 * The menu key's dispatcher, as the menus and web video tabs name it: the one KeyEventDispatcher.
 */
public final class MenuKeyDispatcher extends KeyEventDispatcher {
    private MenuKeyDispatcher() {
    }
}
