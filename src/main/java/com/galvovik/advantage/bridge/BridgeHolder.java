/*
 * Package-visible box around one AdBridge reference, which starts null.
 */
package com.galvovik.advantage.bridge;

public class BridgeHolder {
   protected AdBridge bridge = null;
}
