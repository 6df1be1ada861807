// Stand-in for the Gson type that the repackaged com.quavito interfaces name.
package com.quavito.repackaged.com.google.gson;

public class FieldAttributes {
}
