package unnamed;

public interface DeleteListener
{
    /**
     * option is 0 on cancel; chosen is the chosen device list for item deletes and null otherwise.
     */
    void onDeleteResult(int option, Object chosen);
}
