/*
 * A string-keyed map of arbitrary values that adds nothing to HashMap.
 */
package com.altarel.IMP.device.nimbus;

import java.util.HashMap;

public class NimbusEntry extends HashMap <String, Object>{
}
