/*
 * Plain mutable holder for a package name and a display label; both fields stay null until their
 * setters are called.
 */
package valnorex.android.speedlimit2;

/**
 * An installed application as SelectAppDialogFragment lists it: package name and label.
 */
public class AppInfo {
    private String packageName;
    private String name;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
