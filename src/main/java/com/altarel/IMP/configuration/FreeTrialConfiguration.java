package com.altarel.IMP.configuration;

/**
 * The configuration of the free trial edition: treated as the free edition once a story is saved.
 */
public class FreeTrialConfiguration extends AppConfiguration {
}
