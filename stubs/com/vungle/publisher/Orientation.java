// Stand-in for the Vungle ad SDK (not served by any registry).
package com.vungle.publisher;

public enum Orientation {
    autoRotate, matchVideo
}
