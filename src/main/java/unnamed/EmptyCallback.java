package unnamed;

// doesn't do anything, ignores the arguments given to it
class EmptyCallback implements StateChangeListener {

    /**
     * owner is stored only; onStateChanged ignores it and its argument.
     */
    final UploadDoneRunnable owner;

    EmptyCallback(final UploadDoneRunnable aOwner) {
        this.owner = aOwner;
    }

    @Override
    public void onStateChanged(boolean value) {}

}
