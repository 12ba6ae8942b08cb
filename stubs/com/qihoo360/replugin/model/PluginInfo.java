/*
 * Stand-in for the plug-in host framework's record of an installed plug-in: the members the plug-in reads.
 */
package com.qihoo360.replugin.model;

public class PluginInfo {
    private final String mName;
    private final int mVersion;
    private final String mPath;
    private final boolean mNeedUpdate;

    public PluginInfo(String name, int version, String path, boolean needUpdate) {
        mName = name;
        mVersion = version;
        mPath = path;
        mNeedUpdate = needUpdate;
    }

    public String getName() {
        return mName;
    }

    public int getVersion() {
        return mVersion;
    }

    /** True when this version replaced a loaded one and waits for the plug-in's restart. */
    public boolean isNeedUpdate() {
        return mNeedUpdate;
    }

    @Override
    public String toString() {
        return mName + " " + mVersion + " (" + mPath + ")";
    }
}
