/*
 * Sizing policy for the video: fit inside the surface, cover it, or use a free zoom scale.
 */
package unnamed;

enum ScaleMode {
    FitToScreen,
    ZoomLevel,
    FillScreen,
};
