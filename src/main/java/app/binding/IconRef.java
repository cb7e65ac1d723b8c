/*
 * Holds an icon and the URL it may come from. Two holders are compared by URL when both have one,
 * and by icon otherwise.
 */
package app.binding;

import java.net.URL;

import javax.swing.Icon;

public class IconRef {

    private Icon icon;
    private URL url;

    public IconRef(Icon icon, URL url) {
        this.icon = icon;
        this.url = url;
    }

    public Icon getIcon() {
        return icon;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEmpty() {
        return url == null && icon == null;
    }

    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        final IconRef iconRef = (IconRef)o;

        // When both URLs are set, the icons are ignored. For example, two holders with equal URLs
        // but different icons are equal.
        if ( url != null && iconRef.url != null ) {
            return url.equals(iconRef.url);
        } else if ( icon != null ? !icon.equals(iconRef.icon) : iconRef.icon != null ) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Equality may rest on either the URL or the icon alone, so no field can feed the hash.
        return 31;
    }
}
