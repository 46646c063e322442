package com.altarel.IMP.configuration;

/**
 * The configuration of the Verizon Plus build: a Verizon build whose purchases are billed by
 * Verizon as well.
 */
public class VerizonPlusAppConfig extends VerizonConfiguration {
}
