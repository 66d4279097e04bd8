/*
 * An immutable holder set once in the constructor and read through getters. Nothing is checked, so
 * any field may be null.
 */
package unnamed;

/**
 * One promoted app of the promo config: name, icon and banner URLs, package and description. The
 * last four constructor values are fields the config does not fill; they are not kept.
 */
public class AppInfo {
    private final String name;
    private final String icon;
    private final String banner;
    private final String pkg;
    private final String desc;

    public AppInfo(String name, String icon, String banner, String pkg, String desc,
                   String extra1, String extra2, String extra3, String extra4) {
        this.name = name;
        this.icon = icon;
        this.banner = banner;
        this.pkg = pkg;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }

    public String getPkg() {
        return pkg;
    }

    public String getDesc() {
        return desc;
    }
}
