// Stand-in for Baidu Location (not served on Maven Central): receives the client's fixes.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
