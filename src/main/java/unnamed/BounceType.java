package unnamed;

// used for bounce
enum BounceType {
    /**
     * Set by setZoomLevel and reset to BounceNone by BounceZoomResetTask.
     */
    BounceNone,
    BounceOnZoomDown,
    BounceOnZoomUp
}
