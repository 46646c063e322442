package unnamed;

public interface DeleteListener
{
    /**
     * i is 0 on cancel; obj is the chosen device list for item deletes and null otherwise.
     */
    void onDeleteResult(int i, Object obj);
}
