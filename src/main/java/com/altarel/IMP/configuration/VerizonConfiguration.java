package com.altarel.IMP.configuration;

/**
 * The configuration of the Verizon build: purchases are billed by Verizon.
 */
public class VerizonConfiguration extends CarrierConfiguration {
}
