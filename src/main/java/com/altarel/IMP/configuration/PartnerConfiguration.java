package com.altarel.IMP.configuration;

/**
 * The configuration of a build made for a partner (an SDK caller or a co-branded app) rather than
 * sold through a carrier.
 */
public class PartnerConfiguration extends AppConfiguration {
}
