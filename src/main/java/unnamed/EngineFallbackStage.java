/*
 * Stages of engine choice; EngineSelection maps only MainEngineSelection to the main index.
 */
package unnamed;

enum EngineFallbackStage {
    MainEngineSelection,
    AlternateEngineFallback,
    CloudFallback
}
