/*
 * Holds fixed integer resource identifiers, with name identifiers grouped in a nested class.
 */
package app.resources;

public final class ResourceIds {
    public static final class NameIds {
        public static final int aar_name = 2131230741;
    }
}
