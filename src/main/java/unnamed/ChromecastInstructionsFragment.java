package unnamed;

/**
 * The dialog that shows how to cast. MediaContentFragment, waiting for the dialogs over it to
 * hide before it shows the cast instructions, does not count this one's own hide.
 */
public class ChromecastInstructionsFragment extends BaseDialog
{
}
