package com.altarel.IMP.configuration;

/**
 * The configuration of a basic build: like the simple one, stories are edited in place rather
 * than as copies.
 */
public class BasicConfiguration extends AppConfiguration {
}
