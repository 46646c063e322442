package com.altarel.IMP.configuration;

/**
 * The configuration of a build sold through a mobile carrier: its purchases are the carrier's.
 */
public class CarrierConfiguration extends AppConfiguration {
}
