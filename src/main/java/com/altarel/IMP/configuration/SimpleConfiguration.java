package com.altarel.IMP.configuration;

/**
 * The configuration of a simple build: stories are edited in place rather than as copies.
 */
public class SimpleConfiguration extends AppConfiguration {
}
