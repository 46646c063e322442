package com.altarel.IMP.configuration;

/**
 * The configuration of the free edition: premium story options stay locked until bought.
 */
public class FreeConfiguration extends AppConfiguration {
}
